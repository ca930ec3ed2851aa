package com.dalroren.sdk.attachment;

/**
 * Callback interface,
 * use to notify download callbacks to consumers
 * 
 */
public interface DownloadStateListener {
	
	/**
	 * Call Back after download started
	 */
	public void onDownloadStarted();
	/**
	 * Call Back after download finished
	 * path will be passed - path to a locally saved asset (photo or video)
	 */
	public void onDownloadFinished(String path);
	
	/**
	 * Call Back if download failed
	 */
	public void onDownloadFailed();
	
}
