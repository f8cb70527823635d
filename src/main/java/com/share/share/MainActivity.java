package com.share.share;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class MainActivity extends AppCompatActivity implements MainActivityFragment.OnFragmentInteractionListener {

    private WebView webView;
    private boolean canBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment())
                    .commit();
        }
    }

    @Override
    public void onWebViewStateChanged(WebView view, boolean canBack) {
        webView = view;
        this.canBack = canBack;
    }

    @Override
    public void onBackPressed() {
        if (canBack) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
