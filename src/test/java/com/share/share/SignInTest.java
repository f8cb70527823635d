/*
 * Drives WeChat sign-in end to end under Robolectric, checking both the request the app sends and
 * the reply it gets back. When a withdraw page starts loading in the app's WebView, the app sends
 * a sign-in intent to WeChat. answerFromWeChat then plays WeChat's reply into WXEntryActivity. A
 * successful reply makes the app exchange the code CODE1 for a token over HTTP and store the
 * openid and token in preferences. A refusal, or an error body from the token endpoint, shows the
 * failure toast and stores nothing. context, controller, requests and the answer and wait helpers
 * are inherited from Harness.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.lannenia.lannenia.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Harness {

    /** WeChat's answer to a sign-in request, as WeChat hands it to the app's WXEntryActivity. */
    private WXEntryActivity answerFromWeChat(int errCode) {
        // The reply is written into a Bundle through toBundle, so WXEntryActivity gets its fields
        // packed the same way the SDK packs them.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "CODE1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The checksum extra is computed from the same content string, version number and package
        // as the three extras before it, so a change to any of them must be made in both places.
        Intent intent = new Intent(context, WXEntryActivity.class).putExtras(bundle)
                .putExtra("_mmessage_content", "weixin://sendresp?appid=YOUR_WECHAT_APP_ID")
                .putExtra("_mmessage_sdkVersion", 0x27000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(
                        "weixin://sendresp?appid=YOUR_WECHAT_APP_ID", 0x27000000, "com.tencent.mm"));
        // setup() creates, starts and resumes the activity, so the reply has been handled before
        // the caller checks isFinishing.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void withdrawPageSignsInWithWeChatOncePer30Seconds() throws Exception {
        installWeChat();
        startMain();
        pageStarted("http://portal.example/index.php/withdraw/yijian");
        // getNextStartedActivity removes the oldest recorded started intent. A scope of
        // snsapi_userinfo shows that it is the sign-in request.
        Intent sent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
        pageStarted("http://portal.example/index.php/withdraw/yijian");
        // Starting the same page again straight away starts no second intent.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // The token answer has to be set before the reply arrives, because handling the reply is
        // what sends the token request.
        answer("/sns/oauth2/access_token", "{\"access_token\":\"TOKEN\",\"openid\":\"OPENID\"}");
        assertTrue(answerFromWeChat(0).isFinishing());
        // The exchange finishes asynchronously, so the test polls until the openid has been
        // stored.
        waitFor(() -> "OPENID".equals(PrefsHelper.getString(context, "openid", null)));
        // The token request carries CODE1 from the reply, together with the app id, the secret and
        // grant_type.
        assertTrue(requests.contains("http://api.weixin.qq.com/sns/oauth2/access_token?"
                + "appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=CODE1&grant_type=authorization_code"));
        assertEquals("TOKEN", PrefsHelper.getString(context, "access_token", null));
    }

    @Test
    public void failedSignInSavesNothing() throws Exception {
        // A denied reply finishes the activity and shows the toast at once, without any HTTP call.
        assertTrue(answerFromWeChat(SendAuth.Resp.ErrCode.ERR_AUTH_DENIED).isFinishing());
        assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());

        // Here the reply itself succeeds, but the token endpoint answers with an errcode body
        // instead of a token.
        answer("/sns/oauth2/access_token", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        // Resetting drops the earlier toast, so the wait below passes only on a new one.
        ShadowToast.reset();
        answerFromWeChat(0);
        waitFor(() -> "微信登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PrefsHelper.getString(context, "openid", null));
    }
}
