package com.dalroren.sdk.attachment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.util.AttachmentUtil;
import com.dalroren.sdk.util.FileUtil;
import com.dalroren.sdk.util.ScalingUtilities;

import java.io.File;

/**
 * This class decodes an image downloaded from the network, returning the
 * decoded Thumbnail.
 * 
 * An instance of this class is created by ThumbnailTask, which passes itself
 * as an argument. ThumbDownloadManager runs it on the decode thread pool when
 * the image data is available.
 */
class ThumbDecodeRunnable implements Runnable {

    private static final String LOG_TAG = "ThumbDecodeRunnable";
    // Instance variables
    final TaskRunnableDecodeMethods mThumbnailTask;
    // Defines the state of the decode for the encoded image
    static final int DECODE_STATE_STARTED = 0;
    /**
     * Passed to handleDecodeState, which maps these to manager states. Any other value counts as
     * started.
     */
    static final int DECODE_STATE_COMPLETED = 1;
    static final int DECODE_STATE_FAILED = -1;
    
    // How many milliseconds to sleep if an out-of memory error occurs
    private static final long SLEEP_TIME_MILLISECONDS = 250;

    // Defines an interface for methods that are expected from ThumbnailTask
    // instances
    interface TaskRunnableDecodeMethods {

        /**
         * Sets the Thread that this instance is running on
         * 
         * @param currentThread
         *            the current Thread
         */
        void setImageDecodeThread(Thread currentThread);

        /**
         * Returns the currently-cached buffer of downloaded bytes
         * 
         * @return the byte array
         */
        byte[] getByteBuffer();

        /**
         * Sets the overall state of a decoding task
         * 
         * @param state
         *            One of the decoding task states defined in
         *            ThumbDecodeRunnable
         */
        void handleDecodeState(int state);

        /**
         * Returns the desired width of the Thumbnail
         * 
         * @return The width in pixels
         */
        int getTargetWidth();

        /**
         * Returns the desired height of the Thumbnail
         * 
         * @return The height in pixels
         */
        int getTargetHeight();

        /**
         * Sets the Thumbnail that this decode runnable has created
         * 
         * @param decodedImage
         */
        void setImage(Bitmap decodedImage);
        
        /**
         * Returns image URL from the task runnable
         */
        public String getImageUrl();
        
        /**
         * Returns message id from the task runnable
         */
        public String getMessageId();
    }

    /**
     * 
     * Creates an instance of this class to process the buffer of
     * encoded pixel data held by the given task.
     */
    ThumbDecodeRunnable(TaskRunnableDecodeMethods downloadTask) {

        mThumbnailTask = downloadTask;
    }

	/**
	 * Every path ends in the finally block. It reports exactly one of failure or completion and
	 * clears the task's thread.
	 */
	@Override
    public void run() {

        // Sets this thread as an Decode thread in the container ThumbnailTask
        // instance
        mThumbnailTask.setImageDecodeThread(Thread.currentThread());

        // Gets the input buffer from the parent Thumbnail instance
        byte[] imageBuffer = mThumbnailTask.getByteBuffer();

        // Defines the bitmap that will represent the decoded image
        Bitmap returnBitmap = null;

        // Catching Throwable also catches OutOfMemoryError. Early returns inside this try still
        // run finally, which reports failure while no bitmap exists.
        try {
            // Sends a "Started" message to the Handler
            mThumbnailTask.handleDecodeState(DECODE_STATE_STARTED);

            // Sets the width and height of the renditions
            int targetWidth = mThumbnailTask.getTargetWidth();
            int targetHeight = mThumbnailTask.getTargetHeight();

            // Decodes the buffer into a Bitmap
            Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(
                    imageBuffer, 0, imageBuffer.length);
            

            // If the buffer couldn't be decoded, returns immediately
            if (null == unscaledBitmap) {
            	
                // The buffer could not be decoded, so returnBitmap stays null and finally reports
                // a failure.
                return;
            }

            // Images that already fit the target size are used as they are
            if(unscaledBitmap.getWidth() <= targetWidth && unscaledBitmap.getHeight() <= targetHeight) {
            	
            	// Smaller images are never enlarged. For example, 150x120 against a 200x200 target
            	// is kept as is.
            	returnBitmap = unscaledBitmap;
            	
            } else {
            	
            	// Larger images are cropped and scaled to the target, for example 800x600 down to
            	// 200x200.
            	returnBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, targetWidth, targetHeight,
                        ScalingUtilities.ScalingLogic.CROP);
             
                // Recycles the original Bitmap
                unscaledBitmap.recycle();
                
            }

            // If the Thread has been interrupted, returns immediately with no bitmap, so the
            // cancelled task is neither saved nor reported complete
            if (Thread.interrupted()) {

                returnBitmap = null;
                return;
            }

        } catch (Throwable e) {

            /*
             * An out of memory error can't be fixed by decreasing the input
             * buffer size. Attempts to continue throw the same error.
             */
            Log.e(LOG_TAG, "Out of memory in decode stage. Throttling.");

            // Forces garbage collection
            System.gc();

            // If the thread was interrupted, don't wait
            if (Thread.interrupted()) {

                return;
            }

            // The 250 ms pause gives the collector time before this pool thread takes more work.
            // returnBitmap is still null, so failure is reported.
            try {

                // Tries to pause this thread
                Thread.sleep(SLEEP_TIME_MILLISECONDS);

            } catch (InterruptedException interruptException) {

                // Interrupted while sleeping, so stop at once. finally still reports the failure.
                return;
            }

        } finally {
        	
            /*
             * If no Thumbnail was generated during decode stage, triggers a
             * decode failure
             */
        	if (returnBitmap == null) {
        		
        		// The manager maps this to DOWNLOAD_FAILED and recycles the task.
        		mThumbnailTask.handleDecodeState(
        				DECODE_STATE_FAILED);        		
        		
        		Log.e(LOG_TAG, "Download failed in ThumbDecodeRunnable");
        	} else {        		
        		
        		// Set before completion is reported, because completion leads the manager to
        		// recycle the task and clear its fields.
        		mThumbnailTask.setImage(returnBitmap);
        		
        		File dir = new File(AttachmentUtil.getThumbCacheDir(
        				Bit6.getInstance().getPackageName()));
        		
        		if(!dir.exists())
        			dir.mkdirs();
        		
        		// Named from the hash of the URL string. A negative hash gives names such as
        		// "-1234.jpg".
        		String filename = "" + mThumbnailTask.getImageUrl().
        				hashCode() + ".jpg";
        		
        		File f = new File(dir, filename);
        		
        		// The file is written so that later requests for this URL can load it from disk
        		// instead of the network.
        		FileUtil.writeBitmapIntoFile(returnBitmap, f);
        		
        		// set path to the message so we won't
        		// search for thumb every time
        		
        		// save path
        		Bit6.getInstance().updateThumbLocalPath(
        				mThumbnailTask.getMessageId(),
        				f.getAbsolutePath());
        		
        		// Must stay last in this branch. Recycling after completion clears the thumbnail
        		// that getMessageId reads.
        		mThumbnailTask.handleDecodeState(DECODE_STATE_COMPLETED);
        	}
            // Sets the Thread that decoded the image to null
            mThumbnailTask.setImageDecodeThread(null);

            // Resets the Thread's interrupt setting
            Thread.interrupted();
        }

    }
}
