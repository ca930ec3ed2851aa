package com.dalroren.sdk.attachment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.util.AttachmentUtil;
import com.dalroren.sdk.util.BitmapUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * Thread used to download attachment in background
 *
 */
public class Downloader extends AsyncTask<String, Integer, String> {

	private DownloadStateListener mListener;
	
	/**
	 * use to define, is asset we are going to 
	 * download - video or photo
	 */
	private boolean isVideo;
	
    private static final String TAG = "";

    /**
     * listener must be non-null, because it is called both before and after the background work.
     */
    public Downloader (DownloadStateListener listener, boolean isVideo) {
    	mListener = listener;
    	this.isVideo = isVideo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before doInBackground, so onDownloadStarted always
        // comes first.
        mListener.onDownloadStarted();
    }

    /**
     * This method doesn't really know what it gets: photo or video
     * only what caller told to him
     */
    @Override
    protected String doInBackground(String... params) {
        // Only the first parameter is used, as the URL.
        String url = params[0];
        
//      if photo, try to get it from cache first
        if(!isVideo) {        
        
	        String dir = AttachmentUtil
	        		.getPhotoCacheDir(Bit6.getInstance()
	        				.getPackageName());
	        
	        // String.hashCode can be negative, giving names such as "-1234.jpg". The same URL
	        // always maps to the same file.
	        String fileName = "" + url.hashCode() + ".jpg";
        
	//      check locally
	        Bitmap bitmap = BitmapUtil
	        		.loadBitmapFromFileSystem(fileName, dir);
	        
	        if(bitmap != null) { // return file path
	            // The directory and name are joined with no separator, so dir must end with one.
	            // The same holds for loadVideo.
	            return dir
	        			+ fileName;
	        }	         
	        
	//     if we couldn't find locally, try to load from the network
	        return BitmapUtil.downloadBitmap(url);
        
        } else { // loading video
        
        return loadVideo(url);
        
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result from either branch, such as a failed network load, is reported as a
        // failure.
        if (result == null) {
        	mListener.onDownloadFailed();
        } else {
        	mListener.onDownloadFinished(result);
        }
    }
    
    /**
     * This method loads a video, first checks the cache folder
     * @param urlStr - web address of the video
     * @return path to loaded video
     */
    private String loadVideo(String urlStr) {
        String dir = AttachmentUtil
        		.getVideoCacheDir(Bit6.getInstance()
        				.getPackageName());
        
        String fileName = dir + urlStr.hashCode() + ".mp4";
        
//      check locally
        File internalDir = new File(AttachmentUtil
        		.getVideoCacheDir(Bit6.getInstance()
        				.getPackageName()));
     
        if(!internalDir.exists()) 
        	internalDir.mkdirs();
        
        File videoFile = new File(fileName);
        
        // Any existing file with this name counts as cached and skips the network.
        if(videoFile.exists()) {
            return fileName;
        }
        
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.connect();
            // download the file
            input = new BufferedInputStream(url.openStream());
            
            output = new FileOutputStream(fileName);            

            // Copies in 1 KB chunks and writes only the bytes actually read each time.
            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            
            return fileName;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // A partial file would later count as cached, so it is closed and deleted.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
            }
            videoFile.delete();
        }
        
        return null;
    }
}
