/*
 * Gives the inherited entry activity its app id and secret on creation.
 */
package com.lannenia.lannenia.wxapi;

import android.os.Bundle;

import com.share.share.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

    private static String logTag = "MicroMsg.WXEntryActivity";

    @Override
    public void onCreate(Bundle bundle) {
        // Set before super.onCreate so the base creation logic sees them.
        appId = "YOUR_WECHAT_APP_ID";
        appSecret = "YOUR_WECHAT_APP_SECRET";
        super.onCreate(bundle);
    }
}
