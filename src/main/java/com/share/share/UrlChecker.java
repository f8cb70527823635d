/*
 * Tells whether a URL names an image from the extension that ends its path, in any letter case;
 * the query and fragment are not examined.
 */
package com.share.share;

import android.net.Uri;

import java.util.regex.Pattern;

public class UrlChecker {

    private static final Pattern IMAGE_PATH = Pattern.compile("\\.(jpe?g|png|gif|webp|bmp)$", Pattern.CASE_INSENSITIVE);

    public static boolean isImageUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path != null && IMAGE_PATH.matcher(path).find();
    }
}
