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

    public static class a_2 {

        /** Set by the caller (-1); this stand-in leaves them unread. */
        public int a;
        public int b;
        private final String url;

        private a_2(String url) {
            this.url = url;
        }

        public static a_2 a(String url) {
            return new a_2(url);
        }

        public void a(Context context) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        }
    }
}
