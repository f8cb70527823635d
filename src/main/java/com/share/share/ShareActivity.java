/*
 * Shows one button for each platform named in the launching intent and, on a tap, sends the share
 * that the intent's extras describe. QQ gets a plain-text send intent aimed at its package. Both
 * WeChat choices build a media message holding an image, a web page with a thumbnail, or plain
 * text, and hand it to the SDK with the friend scene or the timeline scene. The screen finishes
 * once a hand-off succeeds; when one fails it stays open with a toast, so another platform can be
 * picked.
 */
package com.share.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;

/** The share screen: one choice per platform named in the "platform" extra (WX|Circle|QQ). */
public class ShareActivity extends AppCompatActivity {

    /**
     * PLATFORMS and LABELS run in parallel: a platform's index in the list picks its button label.
     */
    private static final List<String> PLATFORMS = Arrays.asList("WX", "Circle", "QQ");
    private static final String[] LABELS = {"微信好友", "朋友圈", "QQ"};

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wexin_app_id), true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The split is on a literal pipe, escaped because split takes a regex, so "WX|QQ" gives WX
        // then QQ, labelled from indexes 0 and 2; every name has to be in PLATFORMS.
        for (final String platform : getIntent().getStringExtra("platform").split("\\|")) {
            Button button = new Button(this);
            button.setText(LABELS[PLATFORMS.indexOf(platform)]);
            // The tag lets a button be found by its platform name.
            button.setTag(platform);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    share(platform);
                }
            });
            layout.addView(button);
        }
        setContentView(layout);
    }

    private void share(String platform) {
        Intent intent = getIntent();
        String title = intent.getStringExtra("ShareTitle");
        // Only the timeline choice takes the separate circle link; the friend choice and QQ use
        // the ordinary one.
        String link = intent.getStringExtra("Circle".equals(platform) ? "ShareUrlCircle" : "ShareUrl");

        if ("QQ".equals(platform)) {
            // With no link the text is the title alone, so title T and an empty link send just T.
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .setPackage("com.tencent.mobileqq")
                    .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(link) ? title : title + " " + link);
            try {
                startActivity(send);
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未安装QQ", Toast.LENGTH_LONG).show();
            }
            return;
        }

        Bitmap image = null;
        if (intent.hasExtra("bitmap")) {
            // The extra names a PNG file in the external cache directory, without its extension; a
            // file that cannot be decoded leaves image null.
            image = BitmapFactory.decodeFile(getExternalCacheDir().getPath() + "/" + intent.getStringExtra("bitmap") + ".png");
        }
        WXMediaMessage message = new WXMediaMessage();
        // Type 400 shares the picture itself; if the picture could not be read, the message is
        // left with no media object.
        if (intent.getIntExtra("ShareType", 0) == 400) {
            message.mediaObject = image == null ? null : new WXImageObject(image);
        } else if (!TextUtils.isEmpty(link)) {
            message.mediaObject = new WXWebpageObject(link);
            message.title = title;
            message.description = intent.getStringExtra("ShareContent");
            if (image != null) {
                message.setThumbImage(image);
            }
        } else {
            message.mediaObject = new WXTextObject(title);
            message.description = title;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = "Circle".equals(platform) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A false result, as when WeChat is not installed, keeps the screen open for another
        // choice.
        if (wxApi.sendReq(req)) {
            finish();
        } else {
            Toast.makeText(this, "分享失败，请确认已安装微信", Toast.LENGTH_LONG).show();
        }
    }
}
