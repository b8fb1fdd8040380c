package cn.m4399.recharge.model.order.user;

/**
 * The base user knows only the uid; token, uname and server throw unless a subclass overrides
 * them.
 */
public abstract class User {

    protected String uid;

    /**
     * Create a user for console game. Console has its own user system.
     *
     * @param uid User of console.
     * @return console oriented User.
     */
    public static ConsoleUser createConsoleUser(String uid) {
        return new ConsoleUser(uid);
    }

    /**
     * Create a user of online game.
     *
     * @param token Token.
     * @param uname The name of user.
     * @param uid user id.
     * @param server the server which user plays in.
     * @return Online user.
     */
    public static OnlineUser createOnlineUser(String token, String uname, String uid,
            String server) {
        return new OnlineUser(token, uname, uid, server);
    }

    /**
     * Placeholder uid; subclasses may overwrite it.
     */
    public User() {
        uid = "(uid)";
    }

    /**
     * Stores uid as given, including null.
     */
    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Only OnlineUser overrides these getters, so calling them on a console user throws.
     */
    public String getToken() {
        throw new UnsupportedOperationException("getToken() has not implemented yet.");
    }

    public String getUname() {
        throw new UnsupportedOperationException("getUname() has not implemented yet.");
    }

    public String getServer() {
        throw new UnsupportedOperationException("getServer() has not implemented yet.");
    }
}
