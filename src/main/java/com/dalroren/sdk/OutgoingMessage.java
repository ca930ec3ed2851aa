package com.dalroren.sdk;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.util.Utils;

import org.json.JSONObject;

/**
 * Represents an outgoing message
 */

public class OutgoingMessage extends Message {
    /**
     * A message with a null client throws when send() is called.
     */
    MessageClient messageClient;
    private String outgoingAttachmentFile;
    private String outgoingAttachmentType;
	
	/**
	 * Throws if to is null; the creation time is set once, here, in milliseconds.
	 */
	protected OutgoingMessage(MessageClient mc, Address to) {
		this.messageClient = mc;
	    other = to.toString();
	    created = System.currentTimeMillis();
	}
	
	protected String getOutgoingAttachmentFile() {
	    return outgoingAttachmentFile;
	}
	protected String getOutgoingAttachmentType() {
	    return outgoingAttachmentType;
	}

	protected void setAttachmentData(JSONObject json) {
	    data = new Attachment(json);
	}
	
	/**
	 * Set sender
	 * @param me Sender address
	 * @return Updated instance
	 */
	public OutgoingMessage from(Address me) {
	    // Throws if me is null.
	    this.me = me.toString();
	    return this;
	}
	
	/**
	 * Set recipient
	 * @param to Recipient address
	 * @return Updated instance
	 */
	public OutgoingMessage to(Address to) {
	    other = to.toString();
	    return this;
	}
	
	/**
	 * Add some plain text to the message
	 * @param content Message text
	 * @return Updated instance
	 */
	public OutgoingMessage text(String content) {
	    this.content = content;
	    return this;
	}
	
	/**
	 * Attach some content to the message
	 * @param file Name of the file
	 * @return Updated instance
	 */
	public OutgoingMessage attach(String file) {
	    // The content type is worked out from the file name; use the two-argument form to override
	    // it.
	    return attach(file, Utils.getContentType(file));
	}
	
	/**
	 * Attach some content to the message
	 * @param file Name of the file
	 * @param contentType "Content type" to use
	 * @return Updated instance
	 */
	public OutgoingMessage attach(String file, String contentType) {
	    // TYPE_ATTACH marks the message as carrying an attachment; it replaces any earlier
	    // flags value rather than adding to it.
	    flags = Contract.Messages.TYPE_ATTACH;
	    // Only the file name and type are stored here; the attachment data itself is set later
	    // through setAttachmentData.
	    outgoingAttachmentFile = file;
	    outgoingAttachmentType = contentType;
	    return this;
	}
	
	/**
	 * Attach geo location
	 * @param lat Latitude
	 * @param lng Longitude
	 * @return Updated instance
	 */
	public OutgoingMessage geoLocation(double lat, double lng) {
		// TYPE_GEOLOC marks a geo location; like attach(), it overwrites flags, so the last of
		// the two calls wins.
		flags = Contract.Messages.TYPE_GEOLOC;
		JSONObject data = new JSONObject();
		String thumbUrl = LocationHelper.getThumbnailUrl(lat, lng);
		Utils.jsonPut(data, "lat", lat);
		Utils.jsonPut(data, "lng", lng);
		Utils.jsonPut(data, "thumb", thumbUrl);
		this.data = new GeoLocation(data);
		// The same thumbnail URL goes both into the data JSON and into thumbUri.
		thumbUri = thumbUrl;
		return this;
	}
	
	/**
	 * Sends current message
	 * @param listener Message status listener
	 */
	public void send(MessageStatusListener listener) {
		messageClient.sendMessage(this, listener);
	}
}
