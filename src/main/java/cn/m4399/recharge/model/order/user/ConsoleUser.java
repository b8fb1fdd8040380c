/*
 * User with only a uid; token, uname and server fall back to the base class getters, which throw.
 */
package cn.m4399.recharge.model.order.user;

public final class ConsoleUser extends User {

    public ConsoleUser() {
        super();
        uid = "";
    }

    public ConsoleUser(String uid) {
        super(uid);
    }

    @Override
    public String toString() {
        return "ConsoleUser: [ " + uid + "(consoleUid)]";
    }
}
