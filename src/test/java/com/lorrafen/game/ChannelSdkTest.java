/*
 * Drives the shell's channel-SDK commands through the page bridge, then checks what reaches the
 * SDK's user and pay plugins and what the shell hands back to the page through callXwalkJS. Each
 * test starts the shell through the base class (launch or started), sends JSON commands with call,
 * and then runs the main looper past the delay that the SDK calls wait for, because their answers
 * come as delayed handler messages. Results are read from the last evaluated JavaScript, from
 * toasts and dialogs, and from the last parameters the plugins recorded.
 */
package com.lorrafen.game;

import android.app.Dialog;

import com.lorrafen.constant.ServerConfig;
import com.sun.net.httpserver.HttpServer;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelSdkTest extends AppTest {

    /** Runs the handler's delayed messages (the page's SDK calls wait up to 1 s). */
    private static void later() {
        // The first idle moves the looper clock on by 1.1 s, so messages delayed by up to 1 s
        // become due; the second idle runs whatever those messages posted in turn.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sdkParametersChooseTheChannel() throws Exception {
        // prepare set ysdk to 0 and LoginVersion to 12551, so the 1 and 12552 asserted below show
        // that the shell replaces them once this SDK parameter is present; stopApp clears the
        // parameters again for the next test.
        U8SDK.getInstance().getSDKParams().setProperty("GAME_CLIENT_KEY", "80551");
        launch(null, 1);
        call("{\"type\":\"GET_DEVICES_INFO\"}");
        JSONObject info = ShellTest.jsonOf(js(), 1);
        assertEquals("80551", info.getString("ClientKey"));
        assertEquals("1", info.getString("ysdk"));
        assertEquals("12552", info.getString("LoginVersion"));
        assertEquals("0", info.getString("ifpps"));
    }

    @Test
    public void afterSdkInitTheGameWaitsForTheInitResult() {
        U8SDK.getInstance().getSDKParams().setProperty("GAME_AFTER_SDK_INIT", "1");
        // Built and created directly instead of through launch, so no login server runs and only
        // onCreate has been called.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        File home = new File(app().getFilesDir(), "www");
        // The game home is still missing right after create and exists after one idle, so the
        // unpack is posted to the main looper instead of being done inside create.
        assertFalse(home.exists());
        ShadowLooper.idleMainLooper();
        assertTrue(home.exists());
    }

    @Test
    public void signInHandsTheTokenToThePage() throws Exception {
        started();
        // SDK_LOGIN goes out twice on purpose: the count below expects a single login() log entry,
        // so the second request must not start a second sign-in.
        call("{\"type\":\"SDK_LOGIN\"}");
        call("{\"type\":\"SDK_LOGIN\"}");
        later();
        await(() -> js().startsWith("javascript:callXwalkJS(5,"));
        JSONObject token = ShellTest.jsonOf(js(), 5);
        assertEquals("4", token.getString("pid"));
        assertTrue(token.getString("u8PUid").length() > 0);
        assertTrue(token.getString("u8token").length() > 0);
        int logins = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAME_TAG")) {
            logins += "login()".equals(item.msg) ? 1 : 0;
        }
        assertEquals(1, logins);
        // No dialog opened during sign-in may still be showing once the token has reached the
        // page.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // GET_DEVICES_INFO replaces the last evaluated JavaScript, so a tag-5 answer read after
        // SDK_CHECK_TOKEN can only come from the token check, and it must repeat the same token
        // object.
        call("{\"type\":\"GET_DEVICES_INFO\"}");
        call("{\"type\":\"SDK_CHECK_TOKEN\"}");
        later();
        assertEquals(token.toString(), ShellTest.jsonOf(js(), 5).toString());
    }

    @Test
    public void accountSwitchLogsOutToThePage() throws Exception {
        started();
        call("{\"type\":\"SDK_SWITCH\",\"param\":{}}");
        later();
        assertEquals("个人中心退出帐号成功", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:callXwalkJS(6,{});", js());

        // Two identical SDK_SWITCH calls differ only in If_pps: with it at 0, as prepare left it,
        // the page got tag 6, and with it at 1 it gets tag 9.
        ServerConfig.If_pps = "1";
        call("{\"type\":\"SDK_SWITCH\",\"param\":{}}");
        later();
        assertEquals("javascript:callXwalkJS(9,{});", js());
    }

    @Test
    public void payGetsAnOrderAndAnswersUnpaid() throws Exception {
        // A local order server answers /pay with state 1, a fixed order ID and an extension; its
        // URL goes into the app's U8_ORDER_URL meta-data, written before started() so the shell
        // sees it from its first start.
        HttpServer orders = serve(Collections.singletonMap("/pay",
                "{\"state\":1,\"data\":{\"orderID\":\"O-77\",\"extension\":\"ext-1\"}}".getBytes()), null, null);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData
                .putString("U8_ORDER_URL", "http://127.0.0.1:" + orders.getAddress().getPort() + "/pay");
        started();
        String pay = "{\"type\":\"SDK_PAY\",\"param\":{\"Cash\":\"6.00\",\"CashType\":\"gold60\",\"ServerId\":\"s1\","
                + "\"UserId\":\"u1\",\"UserNickname\":\"nick\",\"UserLv\":\"9\",\"UserVipLv\":\"2\",\"UserCoin\":\"100\","
                + "\"OrderId\":\"cp1\",\"NotifyUrl\":\"http://127.0.0.1/notify\",\"ProductName\":\"金币60\"}}";
        call(pay);
        later();
        // The pay flow ends with tag 8 and an empty object, and the toast checked below is the
        // cancel message, so the page is told the pay did not go through.
        await(() -> "javascript:callXwalkJS(8,{});".equals(js()));
        PayParams params = U8Pay.getInstance().getLastPayParams();
        assertEquals("O-77", params.getOrderID());
        assertEquals("ext-1", params.getExtension());
        // Cash 6.00 arrives as price 6 and UserCoin 100 as coin number 100; ProductDesc has no
        // page field, so the value asserted for it is supplied by the shell.
        assertEquals(6, params.getPrice());
        assertEquals(100, params.getCoinNum());
        assertEquals("gold60|s1|u1|nick|2|金币60|金币|http://127.0.0.1/notify", params.getProductId() + "|" + params.getServerId() + "|"
                + params.getRoleId() + "|" + params.getRoleName() + "|" + params.getVip() + "|" + params.getProductName() + "|"
                + params.getProductDesc() + "|" + params.getPayNotifyUrl());
        assertEquals("充值取消", ShadowToast.getTextOfLatestToast());

        // The same request without UserCoin must give coin number 0; awaiting a different
        // PayParams object tells this second pay apart from the first.
        call(pay.replace("\"UserCoin\":\"100\",", ""));
        later();
        await(() -> U8Pay.getInstance().getLastPayParams() != params);
        PayParams noCoin = U8Pay.getInstance().getLastPayParams();
        assertEquals(0, noCoin.getCoinNum());

        // With the order server stopped, the order request fails: the page still gets tag 8 and
        // the failure toast shows, but no new pay reaches the SDK, so the last PayParams stays the
        // no-coin one.
        orders.stop(0);
        // Resets the last JavaScript first, so the tag-8 wait cannot match the answer left by the
        // previous pay.
        call("{\"type\":\"GET_DEVICES_INFO\"}");
        call(pay);
        later();
        await(() -> "javascript:callXwalkJS(8,{});".equals(js()));
        assertTrue(ShadowToast.showedToast("获取订单号失败"));
        assertSame(noCoin, U8Pay.getInstance().getLastPayParams());
    }

    @Test
    public void roleDataReachesTheSdkForSubmitT1And2() throws Exception {
        started();
        String role = "{\"type\":\"SDK_SUBMIT_DATA\",\"param\":{\"submitT\":%d,\"UserId\":\"u1\",\"UserLv\":\"12\","
                + "\"ServerName\":\"一服\",\"ServerID\":3,\"NickName\":\"nick\",\"UserCreateTime\":1700000000}}";
        // Three submitT values are sent, but only two records reach the SDK, in order with data
        // types 3 and 4.
        for (int type = 1; type <= 3; type++) {
            call(String.format(role, type));
            later();
        }
        List<UserExtraData> data = U8User.getInstance().getSubmittedData();
        assertEquals(2, data.size());
        assertEquals(3, data.get(0).getDataType());
        UserExtraData second = data.get(1);
        assertEquals(4, second.getDataType());
        // ServerID goes in as the number 3 and UserCreateTime as 1700000000, and both come back
        // unchanged; UserId becomes the role ID and NickName the role name.
        assertEquals("u1|12|一服|3|nick|1700000000", second.getRoleID() + "|" + second.getRoleLevel() + "|"
                + second.getServerName() + "|" + second.getServerID() + "|" + second.getRoleName() + "|" + second.getRoleCreateTime());
    }
}
