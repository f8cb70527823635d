/*
 * Handles answers that WeChat sends back through its SDK. The launching intent, or a later one, is
 * passed to the SDK's handler, which calls onReq or onResp, and the screen finishes after either
 * call. A successful sign-in answer carries a one-time code, which is traded over HTTP for an
 * openid and an access token that are stored in the shared preferences. A refused sign-in, a
 * failed request or an answer without those fields shows a failure toast. appId and appSecret must
 * be set before onCreate, since both the API object and the token URL are built from them.
 */
package com.share.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.hdl.myhttputils.MyHttpUtils;
import com.hdl.myhttputils.callback.HttpCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives WeChat's answers; a subclass fills appId and appSecret before onCreate runs. */
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    protected String appId;
    protected String appSecret;
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is kept so that onNewIntent can reuse it; it exists only once onCreate
        // has run.
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent that is being handled.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any other answer, such as a share result, only closes the screen.
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                requestToken(((SendAuth.Resp) resp).code);
            } else {
                signInFailed(this);
            }
        }
        finish();
    }

    private void requestToken(String code) {
        // The application context is used because finish runs right after this request is sent, so
        // the callbacks may fire after the activity is gone.
        final Context context = getApplicationContext();
        new MyHttpUtils()
                .url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret=" + appSecret
                        + "&code=" + code + "&grant_type=authorization_code")
                .doGet(new HttpCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        try {
                            // getString throws when openid or access_token is absent, and that
                            // case lands in the catch.
                            JSONObject jsonObject = new JSONObject((String) o);
                            PrefsHelper.put(context, "openid", jsonObject.getString("openid"));
                            PrefsHelper.put(context, "access_token", jsonObject.getString("access_token"));
                        } catch (JSONException e) {
                            // an errcode answer holds no openid
                            signInFailed(context);
                        }
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        signInFailed(context);
                    }
                });
    }

    private static void signInFailed(Context context) {
        Toast.makeText(context, "微信登录失败", Toast.LENGTH_LONG).show();
    }
}
