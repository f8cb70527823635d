/*
 * Checks how the main screen uses the portal's config API and the web view's file features. A
 * config answer replaces the home page and stores several values in preferences and fields, and a
 * later unreadable answer on the periodic refresh leaves all of them in place. A higher version
 * code offers an update dialog: its positive button starts a download, its negative button on a
 * forced update closes the app, and an answer that arrives after the screen is gone shows nothing.
 * Long-pressed images and data URLs are saved under Download, and a file chooser's result reaches
 * the page's callback.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends Harness {

    /**
     * This differs from the default HOME, so seeing it loaded shows that the config answer took
     * effect.
     */
    private static final String NEW_HOME = "http://portal.example/index/home/v/101";

    @Test
    public void configSwitchesHomeAndKeepsValuesThenRefreshes() throws Exception {
        answer("/api.php", "{\"homeurl\":\"" + NEW_HOME + "\",\"newapp\":\"n\",\"quanapp\":\"q\",\"tiaoapp\":\"t\","
                + "\"sharetype\":200,\"needapp\":{\"id\":1},\"shareapp\":{\"id\":2},\"uc\":\"u\",\"url\":\"http://download.example/a.apk\","
                + "\"versioncode\":\"100\",\"versionname\":\"1.0.0\",\"updatedesc\":\"-\",\"updatetype\":0}");
        startMain();
        waitFor(() -> NEW_HOME.equals(loadedUrl()));
        // The config request goes out over https with version 1.0.0 in its query, and the https
        // handler logs it under the address it was asked for.
        assertTrue(requests.stream().anyMatch(url -> url.startsWith("https://203.0.113.10/api.php?version=1.0.0")));
        assertEquals(NEW_HOME, PrefsHelper.getString(context, "homeurl", ""));
        assertEquals("n", PrefsHelper.getString(context, "fakePlatformInfo", ""));
        assertEquals("q", PrefsHelper.getString(context, "quanFakePlatformInfo", ""));
        assertEquals("t", PrefsHelper.getString(context, "tiaoAppInfo", ""));
        assertEquals(200, fragment.shareType);
        assertEquals(1, fragment.needAppInfo.getInt("id"));
        assertEquals("u", fragment.ucInfo);
        // The answered versioncode 100 raises no dialog, while the 101 in answerUpdate does.
        assertNull("same version: no update dialog", ShadowDialog.getLatestDialog());

        // The next answer is unreadable, to show that a failed refresh keeps the earlier values.
        answer("/api.php", "not json");
        int before = requests.size();
        // Moving the main looper's clock forward 30 minutes fires the scheduled refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        waitFor(() -> requests.size() > before);
        // The URL is logged before the answer is handled, so a short sleep and then an idle let
        // the background callback post its work and run it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEW_HOME, loadedUrl());
        assertEquals(200, fragment.shareType);
    }

    private static void answerUpdate(int updateType) {
        // Version code 101 with the given updatetype; 1 is the forced case used by
        // forcedUpdateNoClosesApp.
        answer("/api.php", "{\"url\":\"http://download.example/new.apk\",\"versioncode\":\"101\",\"versionname\":\"1.0.1\","
                + "\"updatedesc\":\"fixes\",\"updatetype\":" + updateType + "}");
    }

    private AlertDialog updateOffered(int updateType) throws Exception {
        answerUpdate(updateType);
        startMain();
        // The server answers from its own thread, so the dialog shows up only after some idling.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).startsWith("最新版本：1.0.1"));
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's body text through the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateYesStartsDownload() throws Exception {
        click(updateOffered(0), DialogInterface.BUTTON_POSITIVE);
        assertEquals("已经开始下载，通知栏查看进度", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("http://download.example/new.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // Starting a download leaves the app running.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void forcedUpdateNoClosesApp() throws Exception {
        AlertDialog dialog = updateOffered(1);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void updateAnswerAfterLeavingShowsNothing() throws Exception {
        startMain();
        // The screen is torn down before the answer exists, so the refresh below checks that a
        // late update answer opens no dialog on a destroyed screen.
        controller.pause().stop().destroy();
        answerUpdate(0);
        int before = requests.size();
        fragment.refreshTask.run(); // as a request still out when the screen closed
        waitFor(() -> requests.size() > before);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressSavesImage() throws Exception {
        startMain();
        // Saved images land in the public Download directory.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        shadowOf(fragment.webView).setHitTestResult(
                org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://portal.example/pic/missing.jpg"));
        shadowOf(fragment.webView).getOnLongClickListener().onLongClick(fragment.webView);
        // Confirming the save of an image that gets a 404 ends in the failure toast.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存失败！"));

        // The answered body is the 4 bytes of the string JPEG, so the saved file must be 4 bytes
        // long.
        answer("/pic/a.jpg", "JPEG");
        shadowOf(fragment.webView).setHitTestResult(
                org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://portal.example/pic/a.jpg"));
        shadowOf(fragment.webView).getOnLongClickListener().onLongClick(fragment.webView);
        assertEquals("是否保存图片？", message((AlertDialog) ShadowDialog.getLatestDialog()));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存至："));
        // The toast ends with the saved file's path, which is read back from after its prefix.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("图片已保存至：".length()));
        assertEquals(downloads, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg"));
        assertEquals(4, saved.length());
    }

    @Test
    public void dataImageIsSavedAfterPermission() {
        startMain();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        // The directory is created so that list returns an empty array and not null.
        downloads.mkdirs();
        String dataUrl = "data:image/png;base64,iVBORw0KGgo=";
        // Without the storage permission, the download listener asks for it and saves nothing.
        shadowOf(fragment.webView).getDownloadListener().onDownloadStart(dataUrl, "", "", "image/png", 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.list().length);

        // Once the permission is granted, the same data URL is written out as a PNG.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(fragment.webView).getDownloadListener().onDownloadStart(dataUrl, "", "", "image/png", 0);
        assertEquals("保存图片完成", ShadowToast.getTextOfLatestToast());
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertEquals(8, saved[0].length());
    }

    /** The device's WebView provider answers parseResult, and Robolectric has none: it gives the chosen file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK yields the single URI from the result intent; any other code, such as a
            // cancel, yields null.
            return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultGoesBackToPage() {
        startMain();
        // A one-slot holder, since the lambda cannot assign a local variable.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // The params describe a single-file image chooser whose own intent is a GET_CONTENT one.
        shadowOf(fragment.webView).getWebChromeClient().onShowFileChooser(fragment.webView, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // The fragment starts a chooser that wraps the params' intent in EXTRA_INTENT, keeping its
        // image type.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri file = Uri.parse("content://files/1");
        // The result passes through parseResult and on to the page's callback.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);
    }
}
