/*
 * User with a token, name and server in addition to the uid, overriding the base getters that
 * would otherwise throw UnsupportedOperationException.
 */
package cn.m4399.recharge.model.order.user;

public final class OnlineUser extends User {

    private String token;
    private String uname;
    private String server;

    /**
     * Every field gets a parenthesized placeholder instead of null, so toString and the getters
     * never yield null.
     */
    public OnlineUser() {
        super();

        token = "(token)";
        uname = "(uname)";
        uid = "(uid)";
        server = "(server)";
    }

    public OnlineUser(String token, String uname, String uid, String server) {
        super(uid);
        this.token = token;
        this.uname = uname;
        this.server = server;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUname() {
        return uname;
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public String toString() {
        // the token is masked so it never reaches the logs
        return "OnlineUser: [" + "******" + ", " + uname + ", " + uid + ", " + server + "]";
    }
}
