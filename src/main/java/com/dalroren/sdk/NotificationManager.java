/*
 * Keeps real-time listeners and passes typing and notification events to each in order. The
 * copy-on-write list lets listeners be added or removed during a dispatch; a loop already running
 * goes over the snapshot taken when it began.
 */
package com.dalroren.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NotificationManager {

    private List<RtNotificationListener> rtNotificationListeners;
    
	public void clearListeners () {
        this.rtNotificationListeners.clear ();
    }

    public NotificationManager () {
		
		// Copy-on-write makes each add or remove copy the list, which suits rare changes and
		// frequent dispatch.
		rtNotificationListeners = new CopyOnWriteArrayList<RtNotificationListener> ();
	}
	
	public void addListener ( RtNotificationListener listener ) {
		
		rtNotificationListeners.add ( listener );
	}
	
	public void removeListener ( RtNotificationListener listener ) {
		
		rtNotificationListeners.remove ( listener );
	}
	
	protected void notifyTypingReceived (String from) {
		for(RtNotificationListener listener : rtNotificationListeners)
			listener.onTypingReceived(from);
	}

	protected void newNotificationReceived(String from, String notificationType, JSONObject notificationData) {     
		for(RtNotificationListener listener : rtNotificationListeners)
			listener.onNotificationReceived(from, notificationType, notificationData);
	}
}
