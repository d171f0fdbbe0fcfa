/*
 * Checks what UmengDelegate sends to the Umeng stubs by reading, in order, the messages they log
 * under the tag "Umeng". reg and login send an event and then sign in, startPay sends an event and
 * keeps the order, finishPay sends the latest kept order and calls pay, and a null activity sends
 * nothing.
 */
package com.zalvidor.shentu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmengDelegateTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static, so it is reset to keep the tests independent of their order.
        UmengDelegate.userID = null;
    }

    private static void assertSent(String... calls) {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Umeng")) {
            sent.add(item.msg);
        }
        assertEquals(Arrays.asList(calls), sent);
    }

    @Test
    public void regSendsRegisterThenSignsIn() {
        UmengDelegate.reg(activity, "u1");
        assertSent("onEvent __register {userid=u1}", "onProfileSignIn u1");
    }

    @Test
    public void loginSendsLoginThenSignsIn() {
        UmengDelegate.login(activity, "u1");
        assertSent("onEvent __login {userid=u1}", "onProfileSignIn u1");
    }

    @Test
    public void createRoleSendsCreateRole() {
        UmengDelegate.createRole(activity, "u1");
        assertSent("onEvent __create_role {userid=u1}");
    }

    @Test
    public void startPaySendsTheOrder() {
        UmengDelegate.startPay(activity, "u1", "o1", "gem", "6");
        // The stub prints the values sorted by key, so this order is fixed.
        assertSent("onEvent __submit_payment {amount=6, item=gem, orderid=o1, userid=u1}");
    }

    @Test
    public void finishPaySendsTheLatestKeptOrderAndPays() {
        UmengDelegate.startPay(activity, "u1", "o1", "gem", "6");
        UmengDelegate.startPay(activity, "u2", "o2", "coin", "30");
        // Drops the startPay messages so only finishPay's remain.
        ShadowLog.clear();
        UmengDelegate.finishPay(activity, 2);
        // Only o2 is sent; a price of 30 gives money 30 and coin 3000, with source 2 passed
        // through.
        assertSent("onEvent __finish_payment {amount=30, item=coin, orderid=o2, userid=u2}", "pay 30 3000 2");
    }

    @Test
    public void nothingIsSentWithoutActivityOrKeptOrder() {
        UmengDelegate.reg(null, "u1");
        UmengDelegate.login(null, "u1");
        UmengDelegate.createRole(null, "u1");
        UmengDelegate.startPay(null, "u1", "o1", "gem", "6");
        // The null-activity startPay kept no order, so finishPay sends nothing even with an
        // activity.
        UmengDelegate.finishPay(activity, 2);
        assertSent();
    }

    @Test
    public void fractionalPriceSendsFinishButNoPay() {
        UmengDelegate.startPay(activity, "u1", "o1", "gem", "6.5");
        ShadowLog.clear();
        UmengDelegate.finishPay(activity, 2);
        // A price of "6.5" still gives the finish event, but no pay call.
        assertSent("onEvent __finish_payment {amount=6.5, item=gem, orderid=o1, userid=u1}");
    }
}
