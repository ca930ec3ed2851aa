package com.dalroren.sdk.attachment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.util.AttachmentUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class manages Thumbnail download and decoding. It receives input from
 * Thumbnail instances, creates a ThumbnailTask for handling the work in background,
 * and creates thread pools and queues for controlling the number of background
 * threads that are allowed to run at the same time.
 * 
 */
public class ThumbDownloadManager {

    /**
     * Sent as Message.what to the handler, so each code must stay distinct.
     */
    static final int DOWNLOAD_FAILED = -1;
    static final int DOWNLOAD_STARTED = 1;
    static final int DOWNLOAD_COMPLETE = 2;
    static final int DECODE_STARTED = 3;
    static final int TASK_COMPLETE = 4;
    /**
     * 4 * 1024 * 1024 = 4,194,304. sizeOf counts array bytes, so the limit is 4 MiB of encoded
     * image data, not decoded pixels.
     */
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 4;
    // Sets the amount of time an idle thread waits before terminating
    private static final int KEEP_ALIVE_TIME = 1;

    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool stays at 8 threads
     * and extra downloads wait. Keep-alive only affects threads above core size, so it has no
     * effect here.
     */
    private static final int CORE_POOL_SIZE = 8;
    private static final int MAXIMUM_POOL_SIZE = 8;
    
    // A queue of Runnables for downloading image
    private final BlockingQueue<Runnable> mDownloadWorkQueue;

    // A queue of Runnables for decoding image
    private final BlockingQueue<Runnable> mDecodeWorkQueue;

    // A queue of ThumbnailTasks. Objects are recycled by the Thread pools
    private final Queue<ThumbnailTask> mThumbnailTaskWorkQueue;

    // A managed Thread pool that downloads photos
    private final ThreadPoolExecutor mDownloadThreadPool;
    
    // A managed Thread pool that decodes photos
    private final ThreadPoolExecutor mDecodeThreadPool;
    
    // Cache for download purposes
    private final LruCache<URL, byte[]> mPhotoCache;
    
    /**
     * The decode pool gets one thread per processor, for example 4 threads on a quad-core device.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public ThumbDownloadManager() {
    	
    	// add photo cache
    	mPhotoCache = new LruCache<URL, byte[]>(IMAGE_CACHE_SIZE) {            
    		@Override
    		protected int sizeOf(URL paramAnonymousURL, byte[] paramAnonymousByte) {
    			// Entries are weighed by byte length, matching the byte-based limit above.
    			return paramAnonymousByte.length;
                }
            };
        
        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();

        // Instantiates the queue of ThumbnailTasks
        mThumbnailTaskWorkQueue = new LinkedBlockingQueue<ThumbnailTask>();

        // Creates a thread pool manager
        mDownloadThreadPool = new ThreadPoolExecutor(
        	    CORE_POOL_SIZE,       // Initial pool size
        	    MAXIMUM_POOL_SIZE,    // Max pool size
        	    KEEP_ALIVE_TIME,
        	    KEEP_ALIVE_TIME_UNIT,
        	    mDownloadWorkQueue);        

        // create decoder thread pool        
        mDecodeThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
        
    }

    /**
     * Handles state messages for a particular task object
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        // Handle messages from ThumbDownloadRunnable and ThumbDecodeRunnable
        @Override
        public void handleMessage(Message inputMessage) {
            // Gets the task from the incoming Message object.
            ThumbnailTask thumbnailTask = (ThumbnailTask) inputMessage.obj;
            // Gets the Thumbnail for the task
            Thumbnail localView = thumbnailTask.getThumbnail();
            // If the task still holds a Thumbnail
            if (localView != null) {  
                // Multiple states can send handler messages.

                switch (inputMessage.what) {
                
                    // The download failed
                    case DOWNLOAD_FAILED:
                        // Runs on the main thread. Tasks that were already recycled hold no
                        // Thumbnail, so their late messages never reach this switch.
                        recycleTask(thumbnailTask);
                        break;
                    // Progress states need no work on the main thread.
                    case DECODE_STARTED:
                    case DOWNLOAD_COMPLETE:
                    case DOWNLOAD_STARTED:
                        break;
                    case TASK_COMPLETE:
                        // Recycles the task
                        recycleTask(thumbnailTask);
                        break;
                    default:
                        // Otherwise, calls the superclass method
                        super.handleMessage(inputMessage);

                        break;
                    }

            }
        }
    };

    /**
     * Handles the download and decode state for a ThumbDownloadRunnable and a
     * ThumbDecodeRunnable
     * 
     * @param thumbnailTask
     *            The task instance that has the state change
     * @param state
     *            The current state of the task
     */
    @SuppressLint("HandlerLeak")
	public void handleState(ThumbnailTask thumbnailTask, int state) {

    	
        // Changes the handling depending on the state
        switch (state) {
        	// There is no break here. After queuing the decode, execution falls into default,
        	// which also posts DOWNLOAD_COMPLETE to the handler.
        	case DOWNLOAD_COMPLETE:
        		
              // The download is complete, so this sends the task to a decoder
        		mDecodeThreadPool.execute(thumbnailTask.getThumbDecodeRunnable());
        		
            // Otherwise, this handles other states as a general case
            default: {

                /*
                 * Sends a message to the Handler
                 */        	
                mHandler.obtainMessage(state, thumbnailTask).sendToTarget();
                
                break;
            }
            // Case order does not affect matching, so this case is reached even though it follows
            // default. The cached buffer lets the next startDownload for the same URL skip both
            // disk and network.
            case TASK_COMPLETE:
            	 // Adds the image data to the LRU cache
            	if(thumbnailTask.isCacheEnabled())
            		mPhotoCache.put(thumbnailTask.getImageURL(), thumbnailTask.getByteBuffer());
            	
                /*
                 * Decoding is done, so send a message to the Handler
                 */
                Message completeMessage = mHandler.obtainMessage(state,
                        thumbnailTask);

                // The handler recycles the task once this message arrives.
                completeMessage.sendToTarget();

                break;
        }
    }

    /**
     * Cancels all Threads in the ThreadPool
     */
    public void cancelAll() {

        /*
         * Creates an array of tasks that's the same size as the task work queue
         */
        ThumbnailTask[] taskArray = new ThumbnailTask[mDownloadWorkQueue.size()];

        // Populates the array with the task objects in the queue
        mDownloadWorkQueue.toArray(taskArray);

        // Stores the array length in order to iterate over the array
        int taskArraylen = taskArray.length;

        /*
         * Locks on this manager to ensure that other processes aren't mutating
         * Threads, then iterates over the array of tasks and interrupts the
         * task's current Thread.
         */
        synchronized (this) {

            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

                // Gets the task's current thread
                Thread thread = taskArray[taskArrayIndex].mThreadThis;

                // if the Thread exists, post an interrupt to it
                if (null != thread) {

                    // This only sets the thread's interrupt flag. The decode runnable checks it
                    // and stops early.
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Tasks are reused after recycling, so the URL check keeps a caller from cancelling a task
     * that now serves another picture. A null task does nothing. synchronized(this) is the same
     * lock that getCurrentThread and setCurrentThread take.
     */
    public void removeDownload(ThumbnailTask downloaderTask, URL pictureURL) {
        
        if ((downloaderTask != null)
                && downloaderTask.getImageURL().equals(pictureURL)) {
            
            /*
             * Locks on this class to ensure that other processes aren't
             * mutating Threads.
             */
            synchronized (this) {

                // Gets the Thread that the downloader task is running on

                Thread thread = downloaderTask.getCurrentThread();

                // If the Thread exists, posts an interrupt to it

                if (null != thread) 

                    thread.interrupt();

            }
            
            /*
             * Removes the download Runnable from the ThreadPool. This opens a
             * Thread in the ThreadPool's work queue, allowing a task in the
             * queue to start.
             */
            
            mDownloadThreadPool.remove( downloaderTask .getHTTPDownloadRunnable());
            
        }
    }
    
    /**
     * Starts an image download and decoding
     * 
     * @param thumbnail
     *            The Thumbnail to download
     * @return The task instance that will handle the work
     */
    public ThumbnailTask startDownload(Thumbnail thumbnail, boolean isCacheEnabled) {

        // Gets a task from the pool of tasks, returning null if the pool is
        // empty
        ThumbnailTask thumbnailTask = mThumbnailTaskWorkQueue.poll();

        // If the queue was empty, create a new task instead.
        if (null == thumbnailTask) {
            // Pooled tasks keep their runnables, so a new task is built only when the pool is
            // empty.
            thumbnailTask = new ThumbnailTask();
        }

        // Initializes the task
        thumbnailTask.initializeDownloaderTask(this,
                thumbnail, isCacheEnabled);
        
        // Checks if the bit map data has been loaded
        if (mPhotoCache.get(thumbnailTask.getImageURL()) != null) {
        	
             // The second get counts as another access in the LRU order.
             thumbnailTask.setByteBuffer((byte[]) mPhotoCache.get(thumbnailTask.getImageURL()));
             
        } else {
        	
        	try {  
        	    
        		// The disk cache is checked only after a memory miss. The file is named from the
        		// URL hash plus ".jpg".
        		File file = new File(AttachmentUtil.getThumbCacheDir(Bit6.getInstance().getPackageName()) + thumbnailTask.getImageURL().hashCode() + ".jpg");  
	             
	             if(file.exists()) {	            	 
	            	 // The int cast assumes the file is under 2 GiB.
	            	 int size = (int) file.length();
	            	 
	            	 byte[] bytes = new byte[size];	            	    	            	 
	            	 BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));  
	            	 // A single read fills the buffer, and the bytes are passed to decoding as
	            	 // read.
	            	 try {
	            		 buf.read(bytes, 0, bytes.length);  
	            	 } finally {
	            		 buf.close();
	            	 }
	            	 thumbnailTask.setByteBuffer(bytes);
	            	 
	             }	             
	            	                     
	            } catch(IOException e) {  
	              // After a read error the buffer is still null, so the image is downloaded from
	              // the network instead.
	              Log.e("DownloadManager", e.getMessage());
	            }
        	
        }
        
        // If there is no data yet, downloads it; otherwise starts decoding
        if (thumbnailTask.getByteBuffer() == null) {

        	// Only tasks without bytes use the download pool. Cached data goes straight to the
        	// decoder through DOWNLOAD_COMPLETE.
        	mDownloadThreadPool
                    .execute(thumbnailTask.getHTTPDownloadRunnable());

        } else {
            	
        	 // Initializes the decoding of the buffer            	
                handleState(thumbnailTask, DOWNLOAD_COMPLETE);        	
            
        }

        // Returned even when the work is already queued. Callers keep the task so they can cancel
        // it through removeDownload.
        return thumbnailTask;
    }

    /**
     * Recycles tasks by calling their internal recycle() method and then
     * putting them back into the task queue.
     * 
     * @param downloadTask
     *            The task to recycle
     */
    void recycleTask(ThumbnailTask downloadTask) {

        // Frees up memory in the task
        downloadTask.recycle();

        // Puts the task object back into the queue for re-use.
        mThumbnailTaskWorkQueue.offer(downloadTask);
    }
}
