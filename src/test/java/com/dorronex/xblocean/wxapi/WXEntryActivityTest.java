/*
 * Robolectric tests that WXEntryActivity, started with an intent built like the one WeChat sends
 * back, passes login, share and subscribe results to Unity, shows toasts for cancels and failures,
 * and finishes. It must also ignore intents whose checksum does not verify. fromWeChat builds and
 * launches that intent, and unity() reads back what the UnityPlayer stub logged, which accumulates
 * within a test.
 */
package com.dorronex.xblocean.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Opens the entry with the intent the WeChat app sends back with message (a response or a request). */
    private static WXEntryActivity fromWeChat(Object message, boolean rightChecksum) throws Exception {
        Bundle extras = new Bundle();
        // Uses the SDK's own serialization, so the activity's handler rebuilds the same message
        // type.
        if (message instanceof BaseResp) ((BaseResp) message).toBundle(extras);
        else ((BaseReq) message).toBundle(extras);
        String content = "weixin://sendresp?appid=wx0", appPackage = "com.tencent.mm";
        int sdkVersion = 0x28000000;
        // MD5 of the eight characters after the first of content, decimal version, package and a
        // fixed suffix joined; the activity's check must reach the same value.
        String sum = new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                (content + sdkVersion + appPackage + "mMcShCsTr").substring(1, 9).getBytes())).toString(16);
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a yields 31 hex
        // digits, padded back to 32 here.
        sum = String.format("%32s", sum).replace(' ', '0');
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.APP_PACKAGE, appPackage)
                .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.CHECK_SUM, (rightChecksum ? sum : "0" + sum).getBytes());
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // Runs work posted to the main looper, such as toasts, before the asserts read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) sent.add(item.msg);
        return sent;
    }

    @Test
    public void loginSendsCodeToUnityAndCloses() throws Exception {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "q1";
        assertTrue(fromWeChat(login, true).isFinishing());
        // Format is object.method(message) from the stub; login sends 30, a dollar sign, then the
        // code.
        assertEquals(List.of("Main Camera.NativeSendMessage(30$q1)"), unity());
    }

    @Test
    public void shareSubscribeAndFailuresGiveTheirMessagesAndToasts() throws Exception {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(fromWeChat(share, true).isFinishing());
        // Share sends 32 with the raw error code, here -2 for a user cancel.
        assertEquals(List.of("Main Camera.NativeSendMessage(32$-2)"), unity());
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());

        // WeChat returns a subscribe result inside a ShowMessageFromWX request; the SDK makes it a SubscribeMessage.Resp.
        ShowMessageFromWX.Req subscribe = new ShowMessageFromWX.Req();
        subscribe.message = new WXMediaMessage();
        subscribe.message.messageExt = "wx://subscribe?wx_internal_resptype=subscribemessage&ret=0"
                + "&openid=o7&template_id=T1&scene=1000&action=confirm&reserved=r";
        assertTrue(fromWeChat(subscribe, true).isFinishing());
        // Index 1 because the share message from earlier in this test is still logged; the fields
        // are action, openid, template_id, scene and reserved joined by ^, and ret is not sent.
        assertEquals("Main Camera.NativeSendMessage(33$confirm^o7^T1^1000^r)", unity().get(1));

        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertTrue(fromWeChat(denied, true).isFinishing());
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp failed = new SendAuth.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        assertTrue(fromWeChat(failed, true).isFinishing());
        assertEquals("返回", ShadowToast.getTextOfLatestToast());
        // Only share and subscribe sent messages; the denied and failed logins gave toasts alone.
        assertEquals(2, unity().size());
    }

    @Test
    public void intentNotFromWeChatSendsNothing() throws Exception {
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "forged";
        fromWeChat(login, false);
        assertTrue(unity().isEmpty());
        // Null means no toast was shown at all during this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
