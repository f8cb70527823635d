/*
 * Hosts the web page fragment and adds it only on a first start, because a recreated activity gets
 * the fragment back from the fragment manager. It reports sessions to the analytics agent on
 * resume and pause. Back steps through the web view's history for as long as the fragment reports
 * that it can go back.
 */
package com.share.share;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

public class MainActivity extends AppCompatActivity implements MainActivityFragment.OnFragmentInteractionListener {

    private WebView webView;
    private boolean canBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment reports its own page, so the activity reports only the session.
        MobclickAgent.openActivityDurationTrack(false);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onWebViewStateChanged(WebView view, boolean canBack) {
        webView = view;
        this.canBack = canBack;
    }

    @Override
    public void onBackPressed() {
        // canBack starts false and is set only together with webView, so webView is never read
        // before the fragment's first report.
        if (canBack) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
