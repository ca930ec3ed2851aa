package com.dalroren.sdk.attachment;

import com.dalroren.sdk.Bit6;

import java.net.URL;

/**
 * Holds the picture URL and the owning message id. It also keeps the task from startDownload so
 * removeDownload can cancel it.
 */
public class Thumbnail {

    private ThumbnailTask mDownloadThread;

	/*
	 * Field containing the locator for the picture
	 */
    private URL mImageURL;
	
    // id of the message holding this thumbnail
    private String id;
    
	/**
	 * Constructs a Thumbnail object.
	 * 
	 * @param pictureURL
	 *            A locator for the picture.
	 * @param id
	 *            The id of the message holding this thumbnail.
	 */
	public Thumbnail(URL pictureURL, String id) {

		// set image url
		mImageURL = pictureURL;
		
		// save id
		this.id = id;
		
	}

	/**
	 * Returns a locator for the picture to display
	 * 
	 * @return The locator.
	 */
	final URL getLocation() {
		return mImageURL;
	}

	public void startDownload(boolean isCacheEnable) {

        // Calling this again replaces the stored task, so only the latest task can be cancelled.
        mDownloadThread = Bit6.getInstance().getDownloadManager().startDownload(this, isCacheEnable);
	}
	
	public void removeDownload() {

        // Does nothing if startDownload was never called, because the manager ignores a null task.
        Bit6.getInstance().getDownloadManager().removeDownload(mDownloadThread, mImageURL);

	}
	
	/**
	 * Returns id of owner message
	 */
	public String getMessageId() {
		return this.id;
	}
}
