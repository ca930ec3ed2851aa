package com.dalroren.sdk.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Helpers that write JPEG thumbnails and downsized image attachments; each returns false instead
 * of throwing when decoding or writing fails.
 */
class BitmapUtil {
    public static final String TAG = BitmapUtil.class.getSimpleName();

    // If the image size is greater than this, we'd generate a resized attachment
    private static final long IMAGE_UPLOAD_MAX_SIZE = 1 * 1024 * 1024;

    private static final long THUMB_UPLOAD_MAX_SIZE = 300 * 1024;

    private static final int IMAGE_WIDTH = 1024;
    private static final int IMAGE_HEIGHT = 1024;

    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_HEIGHT = 320;

    /**
     * Always writes a 320x320 cropped thumbnail; the attachment, resized to fit 1024x1024, is
     * written only when attachmentOutputFile is given and the source is over 1 MB. Returns false at
     * the first failed step, so the thumbnail may already exist when false comes back.
     */
    public static boolean createAndSaveImageThumbnailAndResizeImage(File sourceFile, File thumbnailOutputFile, File attachmentOutputFile) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Reads only the dimensions without allocating pixels, so no full decode happens here.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), opt);
        int width = opt.outWidth;
        int height = opt.outHeight;

        long len = sourceFile.length();

        boolean result = false;

        int targetWidth = THUMB_WIDTH;
        int targetHeight = THUMB_HEIGHT;

        // scale to max 320x320 and crop
        Bitmap bmpSrc = ScalingUtilities.decodeFile(sourceFile.getAbsolutePath(),
                targetWidth,
                targetHeight,
                ScalingUtilities.ScalingLogic.CROP);
        if (bmpSrc == null) {
            return false;
        }

        Bitmap destBitmap = ScalingUtilities.createScaledBitmap(bmpSrc,
                targetWidth,
                targetHeight,
                ScalingUtilities.ScalingLogic.CROP);
        if (destBitmap == null) {
            return false;
        }

        result = writeBitmapIntoFile(destBitmap, thumbnailOutputFile);
        if (!result) {
            return false;
        }

        // A 1,048,577-byte file gets resized, a 1,048,576-byte one does not; the size is the
        // file's byte length, not its pixel count.
        if (attachmentOutputFile!=null && len > IMAGE_UPLOAD_MAX_SIZE) {
            // img size too big, we need to resize the image

                targetWidth = IMAGE_WIDTH;
                targetHeight = IMAGE_HEIGHT;

                // Decodes the source again for this size, so the attachment keeps its resolution
                // and the whole picture.
                bmpSrc = ScalingUtilities.decodeFile(sourceFile.getAbsolutePath(),
                        targetWidth,
                        targetHeight,
                        ScalingUtilities.ScalingLogic.FIT);
                if (bmpSrc == null) {
                    return false;
                }
                destBitmap = ScalingUtilities.createScaledBitmap(bmpSrc,
                        targetWidth,
                        targetHeight,
                        ScalingUtilities.ScalingLogic.FIT);
                if (destBitmap == null) {
                    return false;
                }

            result = writeBitmapIntoFile(destBitmap, attachmentOutputFile);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    @SuppressLint("NewApi")
    public static Bitmap createVideoThumbnail(File videoFile)
    {
        return ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
    }

    public static boolean createAndSaveVideoThumbnail(File videoInputFile, File thumbnailOutputFile)
    {
        Bitmap bmp = BitmapUtil.createVideoThumbnail(videoInputFile);
        if(null != bmp) {
            return writeBitmapIntoFile(bmp, thumbnailOutputFile);
        }

        return false;
    }


    /**
     * Compresses as JPEG at quality 90 regardless of the target file's extension. Returns true
     * only when compression finished without an exception and the stream closed cleanly.
     */
    public static boolean writeBitmapIntoFile(Bitmap bmp, File outputFile) {

        FileOutputStream out = null;

        boolean result = false;
        try {

            out = new FileOutputStream(outputFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            result = true;

        } catch (Exception e) {

            Log.e(TAG, ".writeFile" + e);

        } finally {

            try {
                if (out != null) {
                    out.close();
                    // Returning inside finally makes the close outcome decide the result; a failed
                    // close falls through to false.
                    return result;
                }
            } catch (Exception ex) {
                Log.e(TAG, ".writeFileClose", ex);
            }
        }
        return false;
    }
}
