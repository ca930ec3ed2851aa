package com.dalroren.sdk.attachment;

import android.graphics.Bitmap;

import com.dalroren.sdk.Bit6;

import java.net.URL;

/**
 * This class manages the download and decoding of an image. It also holds the
 * Thumbnail and Bitmap that the download produces.
 */

class ThumbnailTask implements ThumbDownloadRunnable.TaskRunnableDownloadMethods,
        ThumbDecodeRunnable.TaskRunnableDecodeMethods {

    // The Thumbnail this task works for
    private Thumbnail mThumbnail;
    // Field containing the download cache status for this instance
    private boolean mCacheEnabled;
    // The URL for this task
    private URL mImageURL;
    // The Thread that Runnable is running on
    Thread mThreadThis;
    // The thread being used to download or decode the image
    private Thread mCurrentThread;
    /**
     * Static and shared by all tasks. Every constructor and every initializeDownloaderTask call
     * overwrites it. getCurrentThread and setCurrentThread lock on it.
     */
    private static ThumbDownloadManager mDownloadManager;
    // The Bitmap that has been decoded
    private Bitmap mDecodedImage;
    // The image width and height in pixels
    private int mTargetHeight = 200;
    /**
     * Images larger than 200x200 are cropped and scaled to this size.
     */
    private int mTargetWidth = 200;
    // The Runnables that download and decode the image
    private Runnable mDownloadRunnable;
    private Runnable mDecodeRunnable;

    // The downloaded image data
    byte[] mImageBuffer;

    /**
     * The runnables are made once and reused across recycling. The thread pools find and remove
     * them by identity.
     */
    ThumbnailTask() {

    	// Instantiates the download Runnable and decoder Runnable        
        mDownloadRunnable = new ThumbDownloadRunnable(this);
        
        mDecodeRunnable = new ThumbDecodeRunnable(this);
        
        mDownloadManager = Bit6.getInstance().getDownloadManager();
    }

    void initializeDownloaderTask(ThumbDownloadManager downloadManager,
            Thumbnail thumb, boolean isCacheEnabled) {
        // Called on every reuse to replace the per-download fields. The buffer is left as recycle
        // left it.
        mDownloadManager = downloadManager;
        mImageURL = thumb.getLocation();
        mThumbnail = thumb;
        mCacheEnabled = isCacheEnabled;
    }

    @Override
    public byte[] getByteBuffer() {
        return this.mImageBuffer;
    }

    @Override
    public void setByteBuffer(byte[] imageBuffer) {
        this.mImageBuffer = imageBuffer;
    }

    // Frees references so the task can be reused
    void recycle() {

        // The URL and runnables are kept. Clearing the thumbnail makes the handler ignore late
        // messages for this task.
        mThumbnail = null;
        mImageBuffer = null;
        mDecodedImage = null;
    }

    void handleState(int state) {
        mDownloadManager.handleState(this, state);
    }

    @Override
    public int getTargetWidth() {
        return mTargetWidth;
    }

    @Override
    public int getTargetHeight() {
        return mTargetHeight;
    }

    boolean isCacheEnabled() {
        return mCacheEnabled;
    }

    Bitmap getImage() {
        return mDecodedImage;
    }

    @Override
    public URL getImageURL() {
        return mImageURL;
    }
    
    @Override
    public String getImageUrl() {
    	// The disk file name in the decode step comes from this string's hash.
    	return mImageURL.toString();
    }

    @Override
    public String getMessageId() {
    	return mThumbnail.getMessageId();
    }
    
    Runnable getHTTPDownloadRunnable() {
        return mDownloadRunnable;
    }

    Runnable getThumbDecodeRunnable() {
        return mDecodeRunnable;
    }

    public Thumbnail getThumbnail() {
        return mThumbnail;
    }

    public Thread getCurrentThread() {
        // This is the same lock removeDownload holds, so the thread cannot change between being
        // read and being interrupted there.
        synchronized (mDownloadManager) {
            return mCurrentThread;
        }
    }

    public void setCurrentThread(Thread thread) {
        synchronized (mDownloadManager) {
            mCurrentThread = thread;
        }
    }

    @Override
    public void setImage(Bitmap decodedImage) {
        mDecodedImage = decodedImage;
    }

    @Override
    public void setDownloadThread(Thread currentThread) {
        setCurrentThread(currentThread);
    }

    @Override
    public void handleDownloadState(int state) {
        int outState;
        // Converts the download state to the overall state
        switch (state) {
        // 1 maps to complete and -1 to failed. Any other value, including 0, counts as started.
        case 1: // download complete
            outState = ThumbDownloadManager.DOWNLOAD_COMPLETE;
            break;
        case -1: // download failed
            outState = ThumbDownloadManager.DOWNLOAD_FAILED;
            break;
        default:
            outState = ThumbDownloadManager.DOWNLOAD_STARTED;
            break;
        }
        // Passes the state to the ThreadPool object.
        handleState(outState);

    }

    @Override
    public void setImageDecodeThread(Thread currentThread) {
        setCurrentThread(currentThread);
    }

    @Override
    public void handleDecodeState(int state) {
        int outState;

        // Converts the decode state to the overall state.
        switch (state) {
        case ThumbDecodeRunnable.DECODE_STATE_COMPLETED:
            outState = ThumbDownloadManager.TASK_COMPLETE;
            break;
        // A failed decode is reported as DOWNLOAD_FAILED, so the manager treats both kinds of
        // failure alike and recycles the task.
        case ThumbDecodeRunnable.DECODE_STATE_FAILED:
            outState = ThumbDownloadManager.DOWNLOAD_FAILED;
            break;
        default:
            outState = ThumbDownloadManager.DECODE_STARTED;
            break;
        }
        // Passes the state to the ThreadPool object.
        handleState(outState);
    }

}
