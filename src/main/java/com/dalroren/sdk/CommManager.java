/*
 * Sends REST calls to a server picked by index at construction. Each public call builds a Request
 * holding an action path, query params and a JSON body, and queueRequest puts it on a shared
 * queue. If no worker is running, queueRequest also starts one. The worker in run polls requests
 * one at a time and performs the HTTP exchange in getResponseAsString. It stores the JSON or an
 * error text on the Request and posts it to mHandler. On the handler's thread, ResponseParser
 * updates Prefs before the caller's callback runs. The class also listens to default shared
 * preferences so a changed push registration id is re-sent, and destroy stops the worker and
 * removes that listener.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalroren.R;
import com.dalroren.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONObject;

final class CommManager implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = "Comm";

	/**
	 * Indexed by the env constructor argument; a value outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	private static final String[] restEndpoints = {
		"https://api.dalroren.com",
		"https://api.b6dev.net",
		"https://api.b6stage.net"
	};

	private final String restEndpoint;
	private static final String restApiVersion = "1";
	private static final String AUTH_CALL = "auth/" + restApiVersion + "/";
	private static final String APP_CALL = "app/" + restApiVersion + "/";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_GET = "GET";
	private static final String IDENTITY = "identity";
	private static final String PASSWORD = "password";
	
	static final String SIGNUP = AUTH_CALL + "signup"; 
	static final String LOGIN = AUTH_CALL + "login";
	static final String SEND_MSG = APP_CALL + "me/messages";
	/**
	 * Ends in a slash so deleteMessage can append a message id; deleteConversation posts to it
	 * bare.
	 */
	static final String DELETE_MSG = APP_CALL + "me/messages/";
	static final String GET_CHANGES = APP_CALL + "me";
	static final String SEND_REG_ID = APP_CALL + "me/devices";
	static final String ATTACH = SEND_MSG + "/attach";
	static final String INFO = "auth/" + restApiVersion + "/info";
	static final String FACEBOOK = AUTH_CALL + "facebook";
	static final String CONFIG = APP_CALL + "config";
	static final String REFRESH_TOKEN = "auth/" + restApiVersion + "/refresh_token";
	
	private String mApiKey;

	private ResponseParser mResponseParser;

    // Worker thread that drains the request queue
    private Thread thread;
    /**
     * Cleared by destroy, which ends the worker thread after the request it is running.
     */
    private volatile boolean isThreadRunning = false;
    /**
     * Shared by the calling threads and the worker; each offer and poll locks on this list.
     */
    private LinkedList<Request> requestQueue = new LinkedList<Request> ();

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs CommManager, so
     * callbacks run there and not on the worker.
     */
    private Handler mHandler = new Handler ();
    private Prefs mPrefs;
    private Context mContext;
    
	/**
	 * Holds one call's target, params and, after the exchange, its result; run is later posted to
	 * mHandler to deliver that result.
	 */
	private final class Request implements Runnable {
		
		String baseUri;
    	String action;
    	/**
    	 * URL-encoded query string, sent only for GET; for POST the JSON in postParams becomes the
    	 * body instead.
    	 */
    	StringBuffer params = new StringBuffer();
    	JSONObject postParams = new JSONObject();
    	JSONObject json;
    	String errorMsg;
    	String requestMethod = METHOD_POST;
    	CommCallback callback;
    
        Request(String baseUri, String action, CommCallback callback) {
        	this.baseUri = baseUri;
        	this.action= action;
        	this.callback = callback;
        }

        void addParam(String name, String value) {
        	// A null value becomes an empty string. Example: ("a", "x y") then ("b", null) gives
        	// "a=x+y&b=".
        	if(value == null) value = "";
        	if(params.length() > 0) params.append('&');
        	params.append(name).append('=').append(URLEncoder.encode(value));
        }

        void addPostParam(String name, String value) {
    		// A null value is stored as JSONObject.NULL, so the key still appears in the body with
    		// a JSON null.
    		Utils.jsonPut(postParams, name, value != null ? value : JSONObject.NULL);
        }
        
        void setPostParam(JSONObject temp){        	
        	// Replaces the whole body, dropping anything added earlier with addPostParam;
        	// sendMessage passes the message's JSON this way.
        	this.postParams = temp;
        }

        void setResponse(JSONObject json, String errorMsg) {
        	this.json = json;
        	this.errorMsg = errorMsg;
        }
        
        void notifyCallback() {
        	// Wraps run in a new Runnable so the parser and callback execute on the handler's
        	// thread.
        	CommManager.this.mHandler.post ( new Runnable () {
        		@Override
        		public void run() {
        			Request.this.run ();
        		}
        	} );
        }
        
		// Incoming payload received
        @Override
		public void run() {
        	// Failure is reported only when there is no JSON and there is an error text. With
        	// JSON, the parser updates Prefs before the callback sees the reply.
        	if(json == null && errorMsg != null) 
        		callback.onCommFailure(action, errorMsg);
        	else if(json != null) {
        		mResponseParser.parseFromJSON(action, json, mPrefs);
        		callback.onCommResponse(action, json);
        	}
		}
        
        public String getUri() {
        	// For GET the apikey travels in the params that queueRequest adds; for POST it is put
        	// in the URL here, e.g. LOGIN gives base + "/auth/1/login?apikey=" + key.
        	if(requestMethod.equalsIgnoreCase(METHOD_GET))
        		return baseUri + '/' + action;
        	else
        		return baseUri + '/' + action + "?apikey=" + mApiKey;
        }
        
        public String getQuery() {
        	if(requestMethod.equalsIgnoreCase(METHOD_GET))
        		return params.toString();
        	else
        		return postParams.toString();
        }
	}

	public CommManager(Context context, String apikey, int env) {
		mContext = context;
		mApiKey = apikey;
		mResponseParser = new ResponseParser ();
		mPrefs = new Prefs ( context );
		restEndpoint = restEndpoints[env];
		
		// Registered for the life of this object; destroy removes it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void destroy() {
		// The worker checks this at its next loop. A request already in flight still finishes, but
		// the check after it sees false and stores the network error text instead of the reply.
		isThreadRunning = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * login and signup send the same body (identity, password, embed=config, device id) and differ
	 * only in action path.
	 */
	public void login(Address identity, String passwd, CommCallback callback) {
		Request req = new Request(restEndpoint, LOGIN, callback);
		req.addPostParam(IDENTITY, identity.toString());
		req.addPostParam(PASSWORD, passwd);
		req.addPostParam("embed", "config");
		req.addPostParam("device", Utils.getUniqDeviceId(mContext));
		queueRequest(req);
	}

	public void signup(Address identity, String passwd, CommCallback callback) {
		Request req = new Request(restEndpoint, SIGNUP, callback);
		req.addPostParam(IDENTITY, identity.toString());
		req.addPostParam(PASSWORD, passwd);
		req.addPostParam("embed", "config");
		req.addPostParam("device", Utils.getUniqDeviceId(mContext));
		queueRequest(req);
	}
	
	public void refreshToken(CommCallback callback) {
		Request req = new Request(restEndpoint, REFRESH_TOKEN, callback);
		req.addPostParam("device", Utils.getUniqDeviceId(mContext));
		queueRequest(req);		
	}
	
	public void queryAuthInfo(CommCallback callback) {
		final Request req = new Request(restEndpoint, INFO, callback);
		// GET sends no body, so only params (here just the apikey) reach the server.
		req.requestMethod = METHOD_GET;
		queueRequest(req);		
	}
	
	public void queryConfigs(CommCallback callback){
		final Request req = new Request(restEndpoint, CONFIG, callback);
		req.requestMethod = METHOD_GET;
		queueRequest(req);
	}
	
	public void oauth2(String token, CommCallback callback) {
	   	final Request req = new Request(restEndpoint, FACEBOOK, callback);
	   	req.addPostParam("access_token", token);
	   	req.addPostParam("embed", "config");
	   	req.addPostParam("device", Utils.getUniqDeviceId(mContext));
		queueRequest(req);        		
	}
	
    public void sendMessage(Message m, CommCallback callback) {
       	final Request req = new Request(restEndpoint, SEND_MSG, callback);
       	req.setPostParam(m.json);
		queueRequest(req);        	
    }
    
    public void prepareAttach(CommCallback callback, boolean isVideo){
    	final Request req = new Request(restEndpoint, ATTACH, callback);
		String type = isVideo ? "video/mp4" : "image/png";
       	req.addPostParam("type", type);
		queueRequest(req);
    }
    
    public void deleteMessage(String mId, CommCallback callback){
    	// The id is part of the path, e.g. "abc" gives "app/1/me/messages/abc"; "_method" asks for
    	// a delete while still sending a POST.
    	final Request req = new Request(restEndpoint, DELETE_MSG + mId, callback);
    	req.addPostParam("_method", "delete"); // real delete on server
		queueRequest(req);
    }

    public void deleteConversation(Address other, CommCallback callback){
    	final Request req = new Request(restEndpoint, DELETE_MSG, callback);
    	req.addPostParam("_method", "delete");
    	req.addPostParam("other", other.toString());
   		queueRequest(req);
    }
    
    // get changes since last sync
    public void getChanges(String at, CommCallback callback) {
       	// The sync point is not in these params; getResponseAsString sends the stored stamp as
       	// If-None-Match for this action.
       	final Request req = new Request(restEndpoint, GET_CHANGES, callback);
		req.addParam("embed", "messages,identities,devices");
		req.requestMethod = METHOD_GET;
		queueRequest(req);        			
    }
    
    public void sendRegistrationIdToBackend(String deviceId, CommCallback callback) {
    	// Any exception, such as a failed package lookup, is logged and nothing is queued.
    	try {
	     	final Request req = new Request(restEndpoint, SEND_REG_ID, callback);
	     	// Device id is prefixed with "and-", matching the platform value below.
	     	req.addPostParam("id" , "and-" + deviceId);
	     	req.addPostParam("pushkey" , mPrefs.getPushRegistrationId());
	     	req.addPostParam("platform" , "and");
	     	String versionName = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
	     	req.addPostParam("sdkv" , versionName);
	     	queueRequest(req);
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage() + "");
    	}
    }
    
    private void queueRequest(Request req) {
    	// Added to every request, but getUri only puts it in the URL for POST; for GET it arrives
    	// through these params.
    	req.addParam("apikey", mApiKey);
    	synchronized (requestQueue) {
			requestQueue.offer(req);
		}
        // Starts a worker only when none is flagged as running; that worker keeps polling until
        // destroy, so later requests reuse it.
        if(!isThreadRunning) {
            isThreadRunning = true;
            thread = new Thread(this);
            thread.start();
        }
    }
    
	@Override
	public void run() {
		// Requests are handled first in, first out, one at a time; the loop sleeps 100 ms every
		// pass, even when the queue was empty.
		while (isThreadRunning) {
			Request req = null;
			synchronized (requestQueue) {
				req = requestQueue.poll();
			}
			if (req != null) {
				// Blocks the worker for the whole HTTP exchange. A null result, or destroy during
				// the call, becomes the localized network error text.
				JSONObject json = getResponseAsObject(req.getUri(), 
						req.getQuery(), req.requestMethod, req.action);
				// Incoming payload received: invoke API provider callback 
				if(isThreadRunning && json != null)
					req.setResponse(json, null);
				else 
					req.setResponse(null, mContext.getString(R.string.error_net_connect));
				req.notifyCallback ();
			}
			try {
				Thread.sleep(100);
			}
			catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}
	
	private JSONObject getResponseAsObject(String uri, String query, String requestMethod, String action) {
    	JSONObject json = null;
		String resp = getResponseAsString(uri, query, requestMethod, action);
		// An empty string marks a 3xx reply, turned into an empty JSON object so it counts as
		// success. Null stays null, and unparsable text is logged and yields null.
		if("".equals(resp))
			return new JSONObject();
		if (resp != null)
			try {
				json = new JSONObject(resp);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());     		
			}	
		return json;		
	}
	
	private String  getResponseAsString(String uri, String query, String requestMethod, String action) {
    	HttpURLConnection hc = null;
    	InputStream in = null;
    	int res = -1;
    	String resp = null;
    	
    	// Append query
    	if(METHOD_GET.equalsIgnoreCase(requestMethod) && query != null && query.length() > 0) 
    		uri += '?' + query;
    	
		// Every request carries the stored user token as a bearer Authorization header.
		try {
			URL url = new URL(uri);
			hc = (HttpURLConnection) url.openConnection();
			hc.setUseCaches(false);
			hc.setDoInput(true);
			String auth = mPrefs.getUserToken ();
			hc.setRequestProperty("Authorization", "bearer " + auth);
			// Only GET_CHANGES sends the last stored ETag; a 3xx reply then comes back as "" and
			// so as an empty object.
			if(action.equalsIgnoreCase(GET_CHANGES))
				hc.setRequestProperty("If-None-Match", mPrefs.getServerSyncStamp()+"");
			// The body is written as UTF-8 before connect, with the output stream closed before
			// the response code is read.
			if(METHOD_POST.equals(requestMethod)) {
				hc.setRequestMethod(METHOD_POST);
				hc.setDoOutput(true);
				
				hc.setRequestProperty("Content-Type", "application/json");
				
				byte[] outputBytes = query.getBytes("UTF-8");				
				OutputStream os = hc.getOutputStream();
				os.write(outputBytes);
				os.flush();
				os.close();
			}			
			hc.connect();
			res = hc.getResponseCode();
		     
			// On success get input stream else error stream
			if (res >= HttpURLConnection.HTTP_OK && res < HttpURLConnection.HTTP_MULT_CHOICE) {
				in = hc.getInputStream();
				// ETags are stored from every successful reply, whatever the action, and reused by
				// the next GET_CHANGES.
				String last_updated = hc.getHeaderField("ETag");
				if(last_updated != null) {
					// The ETag header is parsed as a long; a non-numeric ETag is skipped and the
					// response is still read.
					try {
						mPrefs.setServerSyncStamp(Long.parseLong(last_updated));
					} catch (NumberFormatException e) {
					}
				}
			}
			else if(res >= HttpURLConnection.HTTP_MULT_CHOICE && res < HttpURLConnection.HTTP_BAD_REQUEST)
				return ""; // 3xx (e.g. 304): no content change on the server
			else
				in = hc.getErrorStream();
			// 4xx and 5xx bodies are read and parsed like successes, so a JSON error reaches
			// onCommResponse. A missing error stream yields null and so the error path.
			resp = readAll(in);
		} catch (Exception ex) {
    		Log.e(TAG, ex.getMessage()+"");
    		// After a failure, the error stream body is tried instead, so the server's error text
    		// can still come back.
    		try {
    			in = hc.getErrorStream();
    			resp = readAll(in);
    		} catch(IOException e) {
    			Log.e(TAG, ex.getMessage()+"");
    		}    			
		} finally {
			// Stream and connection are released on every path, including the 3xx early return.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage()+"");
				}
			}
			if (hc != null) {
     			try {
     				hc.disconnect();
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage()+"");
				}
			}
		}
		return resp;
    }

    /**
     * Reads the whole stream with the platform default charset into a char buffer that starts at
     * 2048. It doubles whenever fewer than 64 slots are free. Example: after 1990 chars, 58 are
     * left, so it grows to 4096. Reading stops when read returns -1, and a null stream returns
     * null.
     */
    static String readAll(InputStream is) throws IOException {
		if(is == null) 
			return null;
    	Reader r = new InputStreamReader(is);
		int n = 0, total = 0;
		int STEP = 2 * 1024;
		char buf[] = new char[STEP];
		
		while ((n = r.read(buf, total, buf.length - total)) > 0) {
			total += n;
			if(buf.length - total < 64) { // buffer is short, grow it!
				char[] newbuf = new char[buf.length * 2];
				System.arraycopy(buf, 0, newbuf, 0, total);
				buf = newbuf;
			}
		}
		return new String(buf, 0, total);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Re-sends the registration through the queue with EMPTY, so only the response parser sees
		// the reply.
		if("push_registration_id".equals(key)){
			Log.d(TAG, key + " has changed");
			String deviceId = Utils.getUniqDeviceId(mContext);
			sendRegistrationIdToBackend(deviceId, CommCallback.EMPTY);
		}		
	}
}
