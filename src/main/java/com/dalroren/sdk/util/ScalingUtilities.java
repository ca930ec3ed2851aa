/*
 * Scaling has two steps. decodeFile reads only the image bounds, then decodes with a power-of-two
 * inSampleSize that shrinks the bitmap cheaply while keeping the deciding side at or above the
 * target. createScaledBitmap then draws a source rect into a destination rect with bitmap
 * filtering. CROP takes a centred slice with the target's aspect and returns exactly dstWidth ×
 * dstHeight. FIT draws the whole source into a rect shrunk on one side to keep its aspect.
 */
package com.dalroren.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to a target size: CROP fills the target and cuts the overflow, FIT
 * fits the whole image inside it.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight. If the file cannot be decoded they are not
        // positive, and calculateSampleSize falls back to 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    /**
     * Largest power-of-two sample size that keeps the decoded image at or above the target along
     * the side that decides the scale.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return 1;
        }
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        // Width decides the scale for FIT with a wider source, or for CROP with a source no wider
        // than the target. Example: a 4000×3000 source into 400×400 with CROP has aspect 1.33 > 1,
        // so height decides: ratio 3000/400 = 7 and sampleSize 4, decoding 1000×750, still at
        // least 400 high.
        boolean byWidth = (scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        // Integer division means a target larger than the source gives ratio 0 and sample size 1.
        int ratio = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            if (srcAspect > dstAspect) {
                // Example: a 1600×900 source into 100×100 gives aspect 1.78 > 1, so the slice is
                // 900 wide from left 350: Rect(350, 0, 1250, 900).
                int srcRectWidth = (int) (srcHeight * dstAspect);
                int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                int srcRectHeight = (int) (srcWidth / dstAspect);
                int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            if (srcAspect > dstAspect) {
                // Example: a 1600×900 source fitted into 200×200 gives 200 × (int)(200/1.78) =
                // 200×112. Math.max keeps a very wide image at least one pixel high.
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        // CROP, and any logic other than FIT, fills the whole target.
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
