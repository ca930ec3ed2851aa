/*
 * Sends, deletes and updates messages and conversations, keeping the local content provider and
 * the server in step. Each outgoing message is first stored as a row in its conversation, which is
 * found or created from the addresses, and that conversation's last message is moved to it; only
 * then is it sent through the REST API. Attachment messages take a longer path: a prepare request,
 * a file upload with the returned upload info, then the send. The listener is told each status in
 * turn, and FAILED at the first step that fails. Deletions and read marks change the local rows
 * first and then call the server.
 */
package com.dalroren.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.util.DelegatedAsyncTask;
import com.dalroren.sdk.util.FileUploader;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageClient {
	private static final String TAG = "MessageClient";
	
	private Bit6 bit6;
	private Context context;
	
	MessageClient(Bit6 bit6, Context context) {
		this.bit6 = bit6;
		this.context = context;
	}
	
	public OutgoingMessage compose(Address to) {
		return new OutgoingMessage(this, to);
	}

	void sendMessage(final OutgoingMessage m, MessageStatusListener listener) {
		if (m == null) return;
		// A message without a sender is sent from the session's own identity.
		if (m.getMe() == null) m.from(bit6.getSessionClient().getOwnIdentity()); 
		
		// A null listener is replaced by the no-op EMPTY one, so later steps can call it without
		// checks.
		if (listener == null) listener = MessageStatusListener.EMPTY;
		
		if (Contract.Messages.hasAttachment(m.getFlags())) { // prepare and upload the attachment first
			prepareAttachment(m, listener);
		}
		else {
			sendMessageInternal(m, listener); // persist and send
		}
	}
	
	private void prepareAttachment(final OutgoingMessage m, final MessageStatusListener listener) {
		// Persist message in Conversation first
		Conversation conv = getConversation(m);
		m.convId = conv._id;

		// The row is stored before any of the checks below, so a message that fails later remains
		// stored and is still the conversation's last message.
		final Uri msgUri = m.insert(context);
		Log.e(TAG, "prepareAttachment");
		conv.setLastMessage(m._id, System.currentTimeMillis());
		conv.update(context);

		final String attachType = m.getOutgoingAttachmentType();
		final String attachFile = m.getOutgoingAttachmentFile();
		// Without both file and type the message stays in the DB but is reported as failed.
		if (attachFile == null || attachType == null) {
			listener.onMessageStatusChanged(m, Contract.Messages.STATUS_FAILED);
			return;
		}
		listener.onMessageStatusChanged(m, Contract.Messages.STATUS_PREPARING);

		// The prepare response carries the keys, urls and uploads info that uploadFileAfterPrepare
		// reads.
		bit6.getRestApi().prepareAttach(attachType, new IResponseHandler() {
			@Override
			public void onResponse(boolean success, Request req) {
				if (success) {
					if (!uploadFileAfterPrepare(m, msgUri, req.respObj, listener)) {
						listener.onMessageStatusChanged(m, Contract.Messages.STATUS_FAILED);
					}
				}
				else {
					listener.onMessageStatusChanged(m, Contract.Messages.STATUS_FAILED);
				}
			}
		});
	}
	
	private boolean uploadFileAfterPrepare(final OutgoingMessage m, final Uri msgUri, JSONObject json, final MessageStatusListener listener) {
		final JSONObject keys = json.optJSONObject("keys");
		final JSONObject urls = json.optJSONObject("urls");
		JSONObject uploadsInfo = json.optJSONObject("uploads");
		
		// Returning false makes the caller report STATUS_FAILED; the row stays stored.
		if (uploadsInfo == null) return false;
		final JSONObject thumbInfo = uploadsInfo.optJSONObject("thumb");
		final JSONObject attachInfo = uploadsInfo.optJSONObject("attach");

		if (attachInfo == null) return false;
		
		// Runs after the upload. An error string reports FAILED. Otherwise it reports UPLOADED,
		// sets the keys as the message's attachment data, and then sends the message.
		DelegatedAsyncTask.Delegate<Integer, String> delegate = 
			new DelegatedAsyncTask.Delegate<Integer, String>() {
				@Override
				public void onProgressUpdate(Integer... progress) {
				}

				@Override
				public void onPostExecute(String err) {
					if (err != null) {
						listener.onMessageStatusChanged(m, Contract.Messages.STATUS_FAILED);
					}
					else {
						listener.onMessageStatusChanged(m, Contract.Messages.STATUS_UPLOADED);

						m.setAttachmentData(keys);
						// The send runs asynchronously, so the row's data below is rewritten while
						// the request may still be pending.
						sendMessageToServer(m, msgUri, listener);

						try { // persist into DB
							// The stored data is the urls object with the type from keys added.
							// Any exception here is only printed and does not affect the send
							// already started.
							urls.put("type", keys.optString("type"));
							Log.e(TAG, "Update MSG data " + msgUri + " data=" + urls.toString());
							
							Message.updateMessageData(msgUri, urls, context);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}

				@Override
				public void onCancelled(String err) {
				}
			};
			
			String attachType = m.getOutgoingAttachmentType();
			String attachFile = m.getOutgoingAttachmentFile();
			FileUploader uploader = new FileUploader(context, attachFile, attachType);
			uploader.setDelegate(delegate);
			uploader.execute(thumbInfo, attachInfo);
			
			return true;
	}
	
	private void sendMessageToServer(final OutgoingMessage m, final Uri msgUri, final MessageStatusListener listener) {
		bit6.getRestApi().sendMessage(m, new IResponseHandler() {
			@Override
			public void onResponse(boolean success, Request req) {
				if (success) {
					listener.onMessageStatusChanged(m, Contract.Messages.STATUS_SENT);
					
					// The server's id replaces the id column of the stored row, linking the local
					// row to the server message.
					String id = req.respObj.optString("id");
					Message.updateMessageId(msgUri, id, context);
				}
				else {
					listener.onMessageStatusChanged(m, Contract.Messages.STATUS_FAILED);
				}
				
			}
		});
	}
	
	// all messages need being persisted into DB first
	private void sendMessageInternal(OutgoingMessage m, MessageStatusListener listener) {
		// persist in DB first
		Conversation conv = getConversation(m);
		// The conversation's local row id goes into conversation_id, which deleteConversation
		// relies on when it removes messages by that id.
		m.convId = conv._id;
		// insert message
		Uri msgUri = m.insert(context);
		conv.setLastMessage(m._id, System.currentTimeMillis());
		conv.update(context);
		
		Log.d("sendMessage", msgUri.toString());
		
		sendMessageToServer(m, msgUri, listener);
	}
	
	private Conversation getConversation(Message m) {
		String convId = Message.getConversationId(m.me, m.other);
		// Find or create: a conversation that is missing locally is inserted at once under the
		// derived id.
		Conversation conv = Conversation.findById(context, convId, null);
		if (conv == null) {
			conv = new Conversation(convId);
			conv.insert(context);
		}
		return conv;
	}

	public void sendMyCurrentLocation(Address to, MessageStatusListener listener) {
		Address me = bit6.getSessionClient().getOwnIdentity();
		if (me == null || to == null) return;
		if (listener == null) listener = MessageStatusListener.EMPTY;
		
		
		LocationHelper loc = new LocationHelper(context);
		// Without a location fix the call returns without telling the listener.
		if (loc.getLocation() == null) return;
		
		double lat = loc.getLatitude();
		double lng = loc.getLongitude();
		
		loc.removeLocationListener();
		
		OutgoingMessage m = this.compose(to)
								.from(me)
								.geoLocation(lat, lng);

		sendMessageInternal(m, listener); // persist and send
	}
	
	public void deleteMessage(String _id, final ResultHandler cb) {
		// Delete from DB
		long id = 0;
		// A non-numeric id returns without calling cb; a zero or unknown row id reports "Not
		// found".
		try { id = Long.parseLong(_id); } catch (Exception ex) { return; }
		
		Message m = id != 0 ? Message.findById(context, id, null) : null;
		if (m == null) {
			cb.onResult(false, "Not found");
			return; 
		}
		// The local row is deleted before the server is asked, and it stays deleted whatever the
		// server replies.
		m.delete(context);
		
		// recalculate conv properties
		Conversation conv = Conversation.findById(context, m.convId, null);
		if (conv != null) {
			boolean changed = false;
			if (m._id == conv.getLastMessageId()) { // last message
				// If the deleted message was the last one, the newest remaining message id becomes
				// the last message, with a timestamp of 0.
				long msgId = conv.findLastMessageId(context);
				conv.setLastMessage(msgId, 0);
				changed = true;
			}
			
			// Only incoming unread messages count as unread, so deleting one lowers the count by
			// one.
			if (Contract.Messages.isIncoming(m.flags) && Contract.Messages.isUnread(m.flags)) {
				conv.setUnreadCount(conv.getUnreadCount() - 1);
				changed = true;
			}
			if (changed) conv.update(context);
		}

		// Delete message on server
		bit6.getRestApi().deleteMessage(m.id, new ResponseHandler(cb));
	}
	
	void deleteAllMessagesFromDb() {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Contract.Messages.CONTENT_URI, null, null);		
	}
	
	public void deleteConversation(String _id, final ResultHandler cb) 
	{
		// Delete from DB
		long id = 0;
		try { id = Long.parseLong(_id); } catch (Exception ex) { return; }
		
		Conversation c = id != 0 ? Conversation.findById(context, id, null) : null;
		if (c == null) {
			cb.onResult(false, "Not found");
			return; 
		}
		c.delete(context);
		// _id is the local row id as text, which matches the conversation_id stored on each
		// message; the server call uses the conversation's id field instead.
		Message.deleteConversationMessages(_id, context);

		bit6.getRestApi().deleteConversation(c.id, new ResponseHandler(cb));
	}

	public Uri addConversation(Address other) {
		if (other == null) return null;
		
		Conversation c = new Conversation(other.toString());
		return c.insert(context);
	}
	
	public void markConversationAsRead(String _id) {
		long id = 0;
		try { id = Long.parseLong(_id); } catch (Exception ex) { return; }
		
		Conversation c = id != 0 ? Conversation.findById(context, id, null) : null;
		if (c == null) return;
		
		// The server is contacted only when there is something to clear; an already read
		// conversation causes no request.
		if (c.getUnreadCount() > 0) {
			c.setUnreadCount(0);
			c.update(context);
			
			bit6.getRestApi().markConversationAsRead(c.id, new MarkAsReadHandler());
		}
	}
	
	void deleteAllConversationsFromDb() {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Contract.Conversations.CONTENT_URI, null, null);
	}
	
	/**
	 * Passes any message array in the server's reply to the sync handler, then runs the default
	 * handling with an EMPTY result handler.
	 */
	private final class MarkAsReadHandler extends ResponseHandler {
		public MarkAsReadHandler() {
			super(ResultHandler.EMPTY);
		}
		@Override
		public void onResponse(boolean success, Request req) {
			if (success) {
				JSONArray messages = req.respArr;
				if (messages != null && bit6 != null)
					bit6.syncResponseHandler.parseMessages(messages);
			}
			super.onResponse(success, req);
		}
	}
}
