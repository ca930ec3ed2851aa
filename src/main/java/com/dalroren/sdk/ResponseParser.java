/*
 * Turns server JSON responses into saved preferences and local message records. parseFromJSON
 * picks its work from the request path: login, signup and facebook responses store user id and
 * token, then the config block, then the identity; config responses store only the config;
 * refresh_token stores only id and token. parseConfigs writes verto, ICE and GCM settings into
 * Prefs and stamps the config time. Message arrays are saved on a new thread by parsMessages or
 * applied in place by updateMessages.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResponseParser {

    private final String TAG = "ResponseParser";

    
    public void parseFromJSON(String req, JSONObject json, Prefs prefs) {        
        
        try {
            
            // A null req throws here and is caught below, so nothing is stored for it.
            if (req.equals("auth/1/login") || req.equals("auth/1/signup") ||
                req.equals("auth/1/facebook")) {                
                
                storeUserIdToken(json, prefs);

                String identity = json.optString("identity");
                
                JSONObject config = json.optJSONObject("config");
                parseConfigs(config, prefs);
                // An empty or missing identity leaves the saved login name unchanged.
                if(!TextUtils.isEmpty(identity))
                    prefs.saveDefaultLoginName(identity);                

            } else if (req.equals("app/1/config")) {
                
                parseConfigs(json.optJSONObject("config"), prefs);

            } else if (req.equals("auth/1/refresh_token")) {
                
                storeUserIdToken(json, prefs);
            }

        } catch (Exception e) {
            
            // Appending "" turns a null exception message into the string "null".
            Log.e(TAG, e.getMessage() + "");
        }
        
    }
    
    
    private void parseConfigs(JSONObject config, Prefs prefs) { 
        
        if (config == null)
            return;

        try {

            JSONObject rtc = config.optJSONObject("rtc");

            JSONArray vertoServers = rtc.optJSONArray("vertoServers");
            // Only the first verto server is used; an empty array throws and is caught.
            JSONObject verto = (JSONObject) vertoServers.get(0);
            
            String vertoLogin = verto.optString("username");
            String vertoSecret = verto.optString("credential");
            String vertoUrl = verto.optString("url");
            
            prefs.saveVertoLogin(vertoLogin);
            prefs.saveVertoSecret(vertoSecret);
            prefs.saveVertoUrl(vertoUrl);
            
            JSONArray iceServers = rtc.optJSONArray("iceServers");
            prefs.saveIceServers(iceServers.toString());

            // GCM data is optional; its absence does not stop the timestamp.
            JSONObject gcm = config.optJSONObject("gcm");
            
            if (gcm != null) {
                
                String senderId = gcm.optString("senderId");
                prefs.saveGcmSenderId(senderId);
            }
            
            prefs.setLastConfigTimestamp(System.currentTimeMillis());
                
        } catch (Exception e) {
            
            Log.e(TAG, e.getMessage() + "");
        }
    }
    
    
    private void storeUserIdToken(JSONObject json, Prefs prefs) {
        
        // optString yields empty strings for missing fields, and those are saved.
        String userid = json.optString("userid");
        String token = json.optString("token");
        
        prefs.saveUseridAndToken(userid, token);
        prefs.setLastTokenTimestamp(System.currentTimeMillis());
    }

    
    public void parsMessages(final JSONObject json, final Context context) {
    	
    	// The method returns at once, before any message is saved.
    	Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				JSONArray jsonArray = json.optJSONArray("messages");
		    	
		    	if(jsonArray == null) return;
		    	
		    	for (int  i = 0; i < jsonArray.length(); i++) {
		        	JSONObject jsonObject = jsonArray.optJSONObject(i);
		        	Message message = new Message(jsonObject);
		        	Message.saveMessageToDb(message, context);
		        	Log.i("parsMessages", jsonObject.toString());
		        }
			}
		});    	
    	t.start();        
    }
    
    /**
     * Unlike parsMessages, runs on the caller's thread.
     */
    public void updateMessages(final JSONObject json, final Context context) {
        	
    	JSONArray jsonArray = json.optJSONArray("messages");
    	
    	if(jsonArray == null) return;
    	
    	for (int  i = 0; i < jsonArray.length(); i++) {
        	JSONObject jsonObject = jsonArray.optJSONObject(i);
        	Message message = new Message(jsonObject);
        	Message.updateMessageState(message, context);
        	Log.i("parsMessages", jsonObject.toString());
        }               
    }
}
