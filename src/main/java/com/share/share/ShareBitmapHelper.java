package com.share.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class ShareBitmapHelper {

    /** WeChat refuses a link thumbnail over 32 KB: its longest side is kept to this many pixels. */
    private static final int THUMB_SIZE = 150;

    /** Returns a new bitmap, the link's thumbnail; the caller recycles the original. */
    public static Bitmap decorate(Bitmap bitmap) {
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap thumb = Bitmap.createBitmap(Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        new Canvas(thumb).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumb;
    }
}
