/*
 * Stand-in for the app updater me.shenfan.updateapp, which no package registry serves.
 * Written from its caller in this app; the download is handed on to Android's DownloadManager,
 * whose notification shows the progress and whose finished APK installs when opened.
 */
package me.shenfan.updateapp;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class UpdateService {

    public static class Builder {

        /** Set by the caller (-1); this stand-in leaves them unread. */
        public int a;
        public int b;
        private final String url;

        private Builder(String url) {
            this.url = url;
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        public void build(Context context) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        }
    }
}
