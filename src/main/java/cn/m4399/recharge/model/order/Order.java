/*
 * Holds a recharge's parameters: a User, an OrderSigner, and mark, money, subject and extra
 * strings. getInstance lazily creates one shared instance, and parseParams fills it from a string
 * map, picking an online or console user and signer from the game setting. Callers then sign it
 * per pay type or derive HistoryOrder and RechargeOrder values from it. copy and clone make
 * separate orders, and CardOrder and NetBankOrder copy the base fields directly.
 */
package cn.m4399.recharge.model.order;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.strategy.sign.ConsoleOrderSigner;
import cn.m4399.recharge.control.strategy.sign.OnlineOrderSigner;
import cn.m4399.recharge.control.strategy.sign.OrderSigner;
import cn.m4399.recharge.model.order.user.User;
import cn.m4399.recharge.provider.AppEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base class of a recharge order include basic params.
 */
public class Order {

    protected User user;
    protected OrderSigner signer;

    protected String mark;
    protected String money;
    protected String subject;
    protected String extra;
    private static Order instance;

    /**
     * Leaves user and signer null, so sign() returns null and getUid() returns an empty string
     * until parseParams runs.
     */
    protected Order() {
        mark = "";
        money = "(money)";
        subject = "(subject)";
    }

    protected Order(User user, OrderSigner signer, String mark, String money, String subject,
            String extra) {
        super();
        this.user = user;
        this.signer = signer;
        this.extra = extra;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
    }

    public HistoryOrder createHistoryOrder(String payCode, String payOrder) {
        String gname = RechargeSettings.getSettings().getGameName();
        String gunion = RechargeSettings.getSettings().getGameUnion();
        // The new record starts as PROCESSING with uname and server empty; game name and union
        // come from the global settings.
        return new HistoryOrder(user.getUid(), "", gname, gunion, "", payCode, mark, money, subject,
                payOrder, OrderState.PROCESSING.getId());
    }

    public HistoryOrder createHistoryOrder(int payCode, String payOrder) {
        return createHistoryOrder(String.valueOf(payCode), payOrder);
    }

    public static Order getInstance() {
        if (instance == null) {
            instance = new Order();
        }
        return instance;
    }

    /**
     * Fills and returns the shared instance rather than this object. Online data needs a
     * non-console game and all of token, uname, uid and server; a console game needs only uid;
     * anything else throws IllegalArgumentException. For example, a console game given only uid
     * gets a ConsoleUser and a signer-made mark, with money read from the je key.
     */
    public Order parseParams(HashMap<String, String> params) {
        if (instance == null) {
            instance = new Order();
        }
        boolean isConsole = RechargeSettings.getSettings().isConsoleGame();
        String token = params.get("token");
        String uname = params.get("uname");
        String uid = params.get("uid");
        String server = params.get("server");

        if (!isConsole && token != null && uname != null && uid != null && server != null) {
            // online user
            instance.user = User.createOnlineUser(token, uname, uid, server);
            instance.signer = new OnlineOrderSigner();
            instance.mark = params.get("mark");
        } else if (isConsole && uid != null) {
            // console user
            instance.user = User.createConsoleUser(uid);
            instance.signer = new ConsoleOrderSigner();
            // Uses this object's signer field, which is the signer set just above when parseParams
            // runs on the shared instance itself.
            instance.mark = signer.createMark(uid, getDeviceUuid());
        } else {

            // Something wrong.
            throw new IllegalArgumentException(
                    "Sorry, you must provide 'uid' to create User at least.");
        }

        instance.money = params.get("je");
        instance.subject = params.get("subject");
        instance.extra = params.get("extra");

        return instance;
    }

    public RechargeOrder createRechargeOrder() {
        return new RechargeOrder(null, null, getMoney(), getSubject());
    }

    public RechargeOrder createRechargeOrder(int payCode, String orderId) {
        return new RechargeOrder(String.valueOf(payCode), orderId, getMoney(), getSubject());
    }

    /**
     * With no signer it logs and returns null; otherwise the signer receives this order and the
     * pay code.
     */
    public String sign(String payCode) {
        if (signer == null) {
            FtnnLog.e("Order signer is null!");
            return null;
        }
        FtnnLog.v("Sign order: " + payCode + ", " + this);
        return signer.sign(payCode, this);
    }

    public Order copy() {
        // User, money, subject and extra come from this object, while signer and mark are read
        // from the shared instance.
        return new Order(this.user, instance.signer, instance.mark, this.money, this.subject,
                this.extra);
    }

    /**
     * Delegates to the user; the base User throws UnsupportedOperationException here, so for a
     * console user this, getUname and getServer all throw.
     */
    public String getToken() {
        return user.getToken();
    }

    public String getUname() {
        return user.getUname();
    }

    public String getUid() {
        if (user != null) {
            return user.getUid();
        }
        return "";
    }

    public void setUid(String uid) {
        user.setUid(uid);
    }

    public String getServer() {
        return user.getServer();
    }

    public String getMark() {
        return mark;
    }

    public String getMoney() {
        return money;
    }

    public int getMoneyInt() {
        return StringUtils.str2Int(money, -1);
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * @return UUID string to identify device.
     */
    private String getDeviceUuid() {
        Context ctx = AppEnvironment.getContext();
        TelephonyManager tm =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        // Concatenating with "" turns a null id into the text null, so hashCode is never called on
        // a null reference.
        String tmDevice = "" + tm.getDeviceId();
        String androidId =
                "" + Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        String tmSerial = "" + tm.getSimSerialNumber();
        // The android id hash forms the high 64 bits. The low 64 bits hold the device id hash
        // above the SIM serial hash, which is masked so that a negative hash such as -1,
        // sign-extended to all ones, cannot wipe out the upper half.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xFFFFFFFFL));
        return deviceUuid.toString();
    }

    @Override
    public String toString() {
        return "Order: [" + user + ", " + mark + ", " + money + ", " + subject + "]";
    }

    /**
     * Returns copy() rather than calling Object.clone, so no CloneNotSupportedException occurs
     * even though Order does not implement Cloneable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return copy();
    }
}
