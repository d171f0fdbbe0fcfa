/*
 * Reports account and payment milestones to the analytics SDK through static helpers, and each
 * helper does nothing when the activity is null. Registration and login also sign the user id in
 * as the game profile. startPay stores the order in the four static fields, and finishPay reads
 * them back. finishPay therefore needs an earlier startPay: until one runs, userID is null and
 * nothing is sent. Only the latest order is held, so a second startPay before finishPay replaces
 * the first.
 */
package com.zalvidor.shentu;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.zalvidor.shentu.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class UmengDelegate {
    /**
     * Set only by startPay, and finishPay sends nothing while it is null or empty.
     */
    public static String userID;
    public static String orderNo;
    public static String itemName;
    public static String price;

    public static void reg(Activity activity, String userId) {
        if (null != activity) {
            Tools.log("umeng reg userid = " + userId);
            Map<String, String> regMap = new HashMap<>();
            regMap.put("userid", userId);
            MobclickAgent.onEvent(activity, "__register", regMap);
            UMGameAgent.onProfileSignIn(userId);
        }
    }

    public static void login(Activity activity, String userId) {
        if (null != activity) {
            Tools.log("umeng login user id = " + userId);
            Map<String, String> loginMap = new HashMap<>();
            loginMap.put("userid", userId);
            MobclickAgent.onEvent(activity, "__login", loginMap);
            UMGameAgent.onProfileSignIn(userId);
        }
    }

    public static void createRole(Activity activity, String userId) {
        if (null != activity) {
            Tools.log("umeng create userid = " + userId);
            Map<String, String> createRoleMap = new HashMap<>();
            createRoleMap.put("userid", userId);
            MobclickAgent.onEvent(activity, "__create_role", createRoleMap);
        }
    }

    public static void startPay(Activity activity, String userId, String orderID, String itemName, String price) {
        if (null != activity) {
            Tools.log("umeng startPay userid = " + userId);
            Tools.log("umeng startPay orderID = " + orderID);
            Tools.log("umeng startPay item = " + itemName);
            Tools.log("umeng startPay amount = " + price);

            Map<String, String> beginPayMap = new HashMap<>();
            beginPayMap.put("userid", userId);
            beginPayMap.put("orderid", orderID);
            beginPayMap.put("item", itemName);
            beginPayMap.put("amount", price);
            MobclickAgent.onEvent(activity, "__submit_payment", beginPayMap);

            // The order is kept here because finishPay receives only the activity and a source
            // code, yet must report the same order.
            UmengDelegate.userID = userId;
            UmengDelegate.orderNo = orderID;
            UmengDelegate.itemName = itemName;
            UmengDelegate.price = price;
        }
    }

    public static void finishPay(Activity activity, int source) {
        // The activity is checked first, so a null activity skips the report even when an order is
        // stored.
        if (null != activity && null != userID && !userID.isEmpty()) {
            Tools.log("umeng finishPay userID = " + userID);

            Map<String, String> successPayMap = new HashMap<>();
            successPayMap.put("userid", userID);
            successPayMap.put("orderid", orderNo);
            successPayMap.put("item", itemName);
            successPayMap.put("amount", price);
            MobclickAgent.onEvent(activity, "__finish_payment", successPayMap);

            try {
                // The price must be a whole-number string: "6" gives price 6 and coin 600. "6.00"
                // or null throws and is only logged, after the finish event has already been sent.
                int price = Integer.parseInt(UmengDelegate.price);
                int coin = price * 100;
                UMGameAgent.pay(price, coin, source);
            } catch (Exception e) {
                Tools.printExceptionInfo(e);
            }
        }
    }
}
