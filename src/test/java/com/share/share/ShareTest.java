/*
 * Checks the sharing flow end to end against the local server. The tests cover which pages show
 * the share bar and with what label, and how an article or invite page gathers its title, link and
 * image from the server and starts the share screen with them as extras. They also check how a
 * page's first image and trimmed text are captured, and how the share screen turns its extras into
 * a WeChat request or a QQ send intent. Images are real PNGs, so decoding and scaling can be
 * measured.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends Harness {

    /**
     * An article page; its share data is fetched from the same URL with mod=app in place of
     * mod=index.
     */
    private static final String DETAIL = "http://portal.example/index.php?mod=index&act=detail&id=9";
    /**
     * The invite page; its share text is fetched from Home/AppInvite/index.
     */
    private static final String INVITE = "http://portal.example/Home/Invite/index";

    /**
     * An opaque red PNG of the given size; quality 100 is ignored for PNG, which is lossless.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc0000);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Intent shareScreenStarted() throws InterruptedException {
        // Waits until the main screen has started something, then checks that it is the share
        // screen.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Intent shareFrom(String page) throws InterruptedException {
        startMain();
        pageStarted(page);
        fragment.shareButton.performClick();
        return shareScreenStarted();
    }

    private Bitmap savedShareImage() {
        // The share image is saved in the external cache as shareImage.png, matching the name
        // carried by the bitmap extra.
        return BitmapFactory.decodeFile(context.getExternalCacheDir() + "/shareImage.png");
    }

    @Test
    public void shareBarShowsOnSharePagesOnly() {
        startMain();
        pageStarted(DETAIL);
        assertEquals(View.VISIBLE, fragment.shareLayout.getVisibility());
        assertEquals("点击分享", fragment.shareButton.getText().toString());
        pageStarted(INVITE);
        assertEquals("马上邀请", fragment.shareButton.getText().toString());
        pageStarted(HOME);
        assertEquals(View.GONE, fragment.shareLayout.getVisibility());
    }

    @Test
    public void articleShareFetchesInfoAndDecoratesImage() throws Exception {
        // A 600 by 300 image: the thumbnail scale is min(1, 150 / 600) = 0.25, so the saved image
        // is 150 by 75.
        answers.put("/img/big.png", png(600, 300));
        answer("mod=app", "{\"furl\":\"http://portal.example/f/9\",\"title\":\"T\",\"desc\":\"D\","
                + "\"img\":\"http://portal.example/img/big.png\",\"qurl\":\"http://portal.example/q/9\"}");
        Intent intent = shareFrom(DETAIL);
        assertTrue(requests.contains("http://portal.example/index.php?mod=app&act=detail&id=9"));
        assertEquals("http://portal.example/f/9", intent.getStringExtra("ShareUrl"));
        assertEquals("http://portal.example/q/9", intent.getStringExtra("ShareUrlCircle"));
        assertEquals("T", intent.getStringExtra("ShareTitle"));
        assertEquals("D", intent.getStringExtra("ShareContent"));
        assertEquals("", intent.getStringExtra("AnalyzeUrl"));
        // Articles offer the friend and timeline choices but not QQ.
        assertEquals("WX|Circle", intent.getStringExtra("platform"));
        assertEquals("shareImage", intent.getStringExtra("bitmap"));
        assertEquals(150, savedShareImage().getWidth());
    }

    @Test
    public void articleShareErrors() throws Exception {
        startMain();
        pageStarted(DETAIL);
        fragment.shareButton.performClick();
        // Nothing has been answered yet, so the info request gets a 404 and the failure toast.
        waitFor(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));

        // A body that is not JSON gives the parse-error toast and starts no share screen.
        answer("mod=app", "<html>");
        fragment.shareButton.performClick();
        waitFor(() -> "获取信息出错".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());

        // An image URL that gets a 404 still opens the share screen, only without the bitmap
        // extra.
        answer("mod=app", "{\"furl\":\"f\",\"title\":\"T\",\"desc\":\"D\",\"img\":\"http://portal.example/img/missing.png\",\"qurl\":\"q\"}");
        fragment.shareButton.performClick();
        assertFalse("no image was saved", shareScreenStarted().hasExtra("bitmap"));
    }

    @Test
    public void inviteSharesInviteText() throws Exception {
        answer("AppInvite/index", "Join me");
        Intent intent = shareFrom(INVITE);
        assertTrue(requests.contains("http://portal.example/Home/AppInvite/index"));
        assertEquals("Join me", intent.getStringExtra("ShareTitle"));
        assertEquals("", intent.getStringExtra("ShareUrl"));
        // Invites offer the friend and QQ choices and carry no image.
        assertEquals("WX|QQ", intent.getStringExtra("platform"));
        assertFalse(intent.hasExtra("bitmap"));
    }

    @Test
    public void pageSharesImage() throws Exception {
        answers.put("/img/big.png", png(600, 300));
        // The page's JS bridge asks to share an image directly; type 400 shares the picture as it
        // is, so it keeps its full 600 width.
        startMain();
        ((MainActivityFragment.JsBridge) shadowOf(fragment.webView).getJavascriptInterface("local_obj"))
                .shareImage("http://portal.example/img/big.png");
        Intent intent = shareScreenStarted();
        assertEquals(400, intent.getIntExtra("ShareType", 0));
        assertEquals("shareImage", intent.getStringExtra("bitmap"));
        assertEquals(600, savedShareImage().getWidth());
    }

    private static WebResourceRequest request(String url) {
        // A subresource request, not for the main frame, for the given URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void sharePageHandsTextAndFirstImage() {
        startMain();
        pageStarted(DETAIL);
        // The stylesheet is skipped and the first image URL is kept whatever its case and query;
        // the later PNG does not replace it.
        client().shouldInterceptRequest(fragment.webView, request("http://portal.example/css/a.css"));
        client().shouldInterceptRequest(fragment.webView, request("http://portal.example/pic/1.JPG?w=2"));
        client().shouldInterceptRequest(fragment.webView, request("http://portal.example/pic/2.png"));
        assertEquals("http://portal.example/pic/1.JPG?w=2", fragment.shareImageUrl);

        client().onPageFinished(fragment.webView, DETAIL);
        // Finishing the page runs script that hands the page source back through
        // local_obj.showSource.
        assertTrue(loadedUrl().startsWith("javascript:window.local_obj.showSource("));
        ((MainActivityFragment.JsBridge) shadowOf(fragment.webView).getJavascriptInterface("local_obj")).showSource(
                "<head><script>var a = 1;</script><style>p {}</style><p> 今天的新闻 <b>很长</b>0123456789012345678901234567890</p></head>");
        // Script and style contents and all tags are dropped and the text is trimmed, then cut to
        // 30 characters: the 8 of the words and the space, plus the first 22 digits.
        assertEquals("今天的新闻 很长0123456789012345678901", fragment.shareContent);
    }

    @Test
    public void imageUrlRule() {
        // Only the path counts: an extension followed by more text, or one that sits in the query,
        // does not make an image URL.
        assertTrue(UrlChecker.isImageUrl("http://a.example/x/y.jpeg?size=2"));
        assertTrue(UrlChecker.isImageUrl("http://a.example/y.WEBP"));
        assertFalse(UrlChecker.isImageUrl("http://a.example/y.png.html"));
        assertFalse(UrlChecker.isImageUrl("http://a.example/page?img=y.png"));
    }

    private Activity shareScreen(String platform, int shareType, String link, String circleLink) throws Exception {
        // Writes a 100 by 50 PNG where the share screen looks for the shareImage file.
        try (FileOutputStream out = new FileOutputStream(new File(context.getExternalCacheDir(), "shareImage.png"))) {
            out.write(png(100, 50));
        }
        Intent intent = new Intent(context, ShareActivity.class).putExtra("platform", platform).putExtra("ShareType", shareType)
                .putExtra("ShareUrl", link).putExtra("ShareUrlCircle", circleLink).putExtra("ShareTitle", "T")
                .putExtra("ShareContent", "D").putExtra("bitmap", "shareImage");
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static Intent choose(Activity screen, String platform) {
        screen.getWindow().getDecorView().findViewWithTag(platform).performClick();
        // Returns the intent that the tap started, or null when nothing was started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void shareScreenSendsToWeChat() throws Exception {
        Activity screen = shareScreen("WX|Circle", 100, "http://portal.example/f/9", "http://portal.example/q/9");
        // Without WeChat installed the SDK refuses, so no intent leaves, a toast shows and the
        // screen stays open.
        assertNull(choose(screen, "WX"));
        assertEquals("分享失败，请确认已安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Once WeChat is installed, the request leaves as an intent whose extras carry the scene,
        // the link and the thumbnail bytes.
        installWeChat();
        Intent sent = choose(screen, "WX");
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("http://portal.example/f/9", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertTrue(sent.getByteArrayExtra("_wxobject_thumbdata").length > 0);
        assertTrue(screen.isFinishing());

        sent = choose(shareScreen("WX|Circle", 100, "http://portal.example/f/9", "http://portal.example/q/9"), "Circle");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("http://portal.example/q/9", sent.getStringExtra("_wxwebpageobject_webpageUrl"));

        // Type 400 sends the image data and not a web page.
        sent = choose(shareScreen("WX|Circle", 400, "", ""), "WX");
        assertTrue(sent.getByteArrayExtra("_wximageobject_imageData").length > 0);

        // With no link, the title goes as plain text.
        sent = choose(shareScreen("WX|QQ", 100, "", ""), "WX");
        assertEquals("T", sent.getStringExtra("_wxtextobject_text"));
    }

    @Test
    public void shareScreenSendsInviteToQQ() throws Exception {
        Activity screen = shareScreen("WX|QQ", 100, "", "");
        // WX|QQ produces no timeline button.
        assertNull(screen.getWindow().getDecorView().findViewWithTag("Circle"));
        Intent sent = choose(screen, "QQ");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // The link is empty, so the text is the title alone.
        assertEquals("T", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }
}
