package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

    @Test
    public void launcherLoadsHomePageWithUserAgent() {
        // Fixing ANDROID_ID makes the deviceId part of the user agent predictable: device-7.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        startMain();
        assertEquals(HOME, loadedUrl());
        // The check uses endsWith, so it accepts whatever the agent string begins with.
        assertTrue(fragment.webView.getSettings().getUserAgentString()
                .endsWith(" kuaizhuanapp_android 1.5 deviceId/device-7 version/1.0.0"));
        // The first start also stores the home URL under homeurl.
        assertEquals(HOME, PrefsHelper.getString(context, "homeurl", ""));
    }

    @Test
    public void savedHomeUrlIsLoaded() {
        PrefsHelper.put(context, "homeurl", "http://portal.example/index/home/v/200");
        startMain();
        assertEquals("http://portal.example/index/home/v/200", loadedUrl());
    }

    @Test
    public void openUrlOpensAfterHomePage() {
        String page = "http://portal.example/index.php?mod=index&act=detail&id=5";
        startMain(new Intent(context, MainActivity.class).setData(Uri.parse("share://open?openUrl=" + Uri.encode(page))));
        assertEquals(HOME, loadedUrl());
        // The linked page loads after the home page, following a delay, so the main looper is
        // moved 400 ms forward before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(page, loadedUrl());

        // A link to a host other than the portal is not followed: after the same wait, HOME is
        // still the last URL loaded.
        startMain(new Intent(context, MainActivity.class).setData(Uri.parse("share://open?openUrl=" + Uri.encode("http://other.example/x"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("a page of another site stays closed", HOME, loadedUrl());
    }

    @Test
    public void backGoesBackInPageThenLeaves() {
        startMain();
        // At HOME with no history (the shadow's canGoBack is false unless set), back finishes the
        // activity.
        pageStarted(HOME);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());

        startMain();
        // With history and a page other than home, back calls goBack exactly once and the activity
        // stays open.
        shadowOf(fragment.webView).setCanGoBack(true);
        pageStarted("http://portal.example/list");
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(fragment.webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void stateIsRestoredOnlyWithin30Minutes() {
        startMain();
        // Pushing a history entry makes the shadow WebView report that URL as current, so the
        // saved state holds it.
        shadowOf(fragment.webView).pushEntryToHistory("http://portal.example/list");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // setup(state) hands the bundle to the new activity as its savedInstanceState.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        MainActivityFragment again = (MainActivityFragment) restored.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("http://portal.example/list", again.webView.getUrl());

        // savetime is moved 31 × 60 × 1000 = 1,860,000 ms into the past, just beyond 30 minutes,
        // so the same bundle is no longer used.
        PrefsHelper.put(context, "savetime", System.currentTimeMillis() - 31 * 60 * 1000);
        restored = Robolectric.buildActivity(MainActivity.class).setup(state);
        again = (MainActivityFragment) restored.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("an old state gives the home page", HOME, again.webView.getUrl());
    }

    @Test
    public void pageStartAndEndAreReported() throws ReflectiveOperationException {
        Map<?, ?> pagesShown = analyticsPagesShown();
        // Clearing first keeps entries left by earlier tests from passing the containsKey check.
        pagesShown.clear();
        startMain();
        // Pages are keyed by the fragment's fully qualified class name.
        String page = MainActivityFragment.class.getName();
        assertTrue(pagesShown.containsKey(page));
        // Pausing the activity sends the end report, which removes the entry again.
        controller.pause();
        assertFalse("the page's end is reported", pagesShown.containsKey(page));
    }

    /** The analytics SDK's page tracker holds each page from its start to its end, by name. */
    private static Map<?, ?> analyticsPagesShown() throws ReflectiveOperationException {
        Object agent = MobclickAgent.getAgent();
        // getDeclaredField looks only at fields declared in that exact class, not in its
        // superclasses. It throws NoSuchFieldException when the name is absent, and that exception
        // surfaces as the declared ReflectiveOperationException.
        Field trackerField = agent.getClass().getDeclaredField("d");
        trackerField.setAccessible(true);
        Object tracker = trackerField.get(agent);
        Field pagesField = tracker.getClass().getDeclaredField("a");
        pagesField.setAccessible(true);
        // Field.get returns a reference to the SDK's own map, not a copy, so the test's clear()
        // acts on the live tracker.
        return (Map<?, ?>) pagesField.get(tracker);
    }
}
