/*
 * Runs a two-step upload off the main thread. First a JPEG thumbnail of an image or video is
 * written to the external cache folder and posted to one endpoint. Then the attachment, either a
 * resized copy or the original file, is posted to a second endpoint. Each step is described by a
 * JSON bundle holding an endpoint and a params object, whose key field must be present. The
 * background result is null when both uploads succeed and otherwise a short error string, which
 * reaches the delegate through onPostExecute.
 */
package com.dalroren.sdk.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FileUploader extends DelegatedAsyncTask<JSONObject, Integer, String> {

    private final Context mContext;
    private final File mSourceFile;

    private String mContentType;

    private static final String TAG = "FileUploader";

    public FileUploader(Context context, String sourceFilePath, String contentType) {
        super();

        mContext = context;

        mSourceFile = new File(sourceFilePath);
        mContentType = contentType;
    }

    @Override
    protected String doInBackground(JSONObject... upload_bundles) {
        JSONObject thumbnail_bundle = upload_bundles[0];
        JSONObject attachment_bundle = upload_bundles[1];

        File cacheFolder = mContext.getExternalCacheDir();
        if (cacheFolder == null) return "cannot_open_cache_folder";

        String result = null;

        // The thumbnail is always named as a JPEG, whatever the source type, because both
        // thumbnail writers in BitmapUtil compress to JPEG.
        File thumbnailOutputFile = getDestCacheFile(cacheFolder, thumbnail_bundle, "image/jpeg", true);
        File attachmentOutputFile = getDestCacheFile(cacheFolder, attachment_bundle, mContentType, false);

        if (thumbnailOutputFile != null) {

            // For images over 1 MB this call also writes the resized attachment into
            // attachmentOutputFile. For videos and smaller images that file is never written.
            boolean createThumbnailResult = createThumbnailFile(mSourceFile, mContentType,
                    thumbnailOutputFile, attachmentOutputFile);

            if (createThumbnailResult) {

                result = uploadFile(thumbnailOutputFile, thumbnail_bundle);

                // uploadFile returns null on success. The attachment goes up only after the
                // thumbnail succeeded, so a failed thumbnail upload returns its error without
                // sending the attachment.
                if (result==null) {
                    // thumbnail uploaded successfully, now we will upload the attachment
                    // This file is source file or scaled attachment file

                    File file = (attachmentOutputFile.exists()) ? attachmentOutputFile : mSourceFile;
                    result = uploadFile(file, attachment_bundle);

                }

            } else {
                result = "cannot_save_thumbnail_file";
            }

        } else {
            result = "cannot_create_thumbnail_file";
        }

        return result;
    }

    /**
     * Picks the thumbnail writer by MIME prefix. Any type other than video or image returns false,
     * which doInBackground reports as cannot_save_thumbnail_file.
     */
    private boolean createThumbnailFile(File fileToUpload, String mimeType, File thumbnailFile, File resizedImageFile) {

        boolean writeThumbnailResult = false;
        if (mimeType.startsWith("video")) {
            writeThumbnailResult = BitmapUtil.createAndSaveVideoThumbnail(fileToUpload, thumbnailFile);
        } else if (mimeType.startsWith("image")) {
            writeThumbnailResult = BitmapUtil.createAndSaveImageThumbnailAndResizeImage(fileToUpload, thumbnailFile, resizedImageFile);
        }
        return writeThumbnailResult;
    }

    /**
     * Copies every entry of the bundle's params object into string form fields, then posts the
     * file under the field name "file". Exceptions are turned into an "error_uploading" string, so
     * null still means only success.
     */
    private String uploadFile(File attachmentFile, JSONObject format_bundle) {
        String endpoint = format_bundle.optString("endpoint");
        Map<String, String> params = new HashMap<String, String>();
        JSONObject formData = format_bundle.optJSONObject("params");
        Iterator<String> keys = formData.keys();

        while (keys.hasNext()) {
            String param_key = keys.next();
            String param_value = formData.optString(param_key);
            params.put(param_key, param_value);
        }

        String result = null;
        try {
            result = HttpRequest.multipartUpload(endpoint, params, "file", attachmentFile);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            result = "error_uploading " + e.getMessage();
        }

        return result;
    }

    /**
     * Builds a cache file name from a type prefix, the current time in milliseconds and a suffix,
     * for example thumb_<millis>.jpg. The thumbnail and attachment names can share the same
     * millisecond but differ by prefix, so they do not collide.
     */
    private File getDestCacheFile(File cacheFolder, JSONObject bundle, String mimeType, boolean isThumbnail) {

        String endpoint = bundle.optString("endpoint");
        JSONObject params = bundle.optJSONObject("params");

        String key = params != null ? params.optString("key") : null;

        if (endpoint == null || key == null) return null;

        String prefix = null;
        String suffix = null;

        if (isThumbnail) {
            prefix = "thumb_";
            suffix = ".jpg";
        } else if (mimeType.startsWith("video")) {
            prefix = "video_";
            suffix = ".mp4";
        } else if (mimeType.startsWith("image")) {
            prefix = "image_";
            suffix = ".jpg";
        }

        // A non-thumbnail whose MIME type is neither video nor image gets no cache file.
        if (prefix == null) return null;

        String filename = prefix + System.currentTimeMillis() + suffix;
        File result = new File(cacheFolder, filename);
        Log.e(TAG, "getDestCacheFile: " + result);
        return result;
    }
}
