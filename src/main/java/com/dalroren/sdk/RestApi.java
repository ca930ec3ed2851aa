/*
 * Wraps each backend REST call in a Request built from a path constant, an HTTP method and
 * parameters, then hands it to sendRequest. sendRequest adds the API key and, when a user token is
 * stored, a bearer Authorization header before queueing the request on the RestClient worker.
 * Results come back asynchronously through each caller's IResponseHandler. The constructor picks
 * the endpoint and registers this object as a preference listener, so destroy must be called to
 * stop the client and unregister. A change to the stored push registration id re-registers the
 * device with the backend.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

final class RestApi implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "Comm";

    // rest endpoints, selected by environment index
    private static final String restEndpoints[] = {"https://api.dalroren.com", "https://api.b6dev.net", "https://api.b6stage.net"};

    private static final String AUTH_CALL = "/auth/1/";
    private static final String APP_CALL = "/app/1/";

    private static final String IDENTITY = "identity";
    private static final String PASSWORD = "password";

    static final String AUTH_INFO = AUTH_CALL + "info";
    static final String SIGNUP = AUTH_CALL + "signup";
    static final String LOGIN = AUTH_CALL + "login";
    static final String ANONYMOUS = AUTH_CALL + "anonymous";
    static final String REFRESH_TOKEN = AUTH_CALL + "refresh_token";
    static final String GET_CHANGES = APP_CALL + "me";
    static final String PROFILE = APP_CALL + "me/profile";
    static final String DATA = APP_CALL + "me/data";
    static final String GROUPS = APP_CALL + "groups/";
    static final String MESSAGES = APP_CALL + "me/messages";
    static final String ATTACH = APP_CALL + "me/messages/attach";
    static final String DEVICES = APP_CALL + "me/devices";
    static final String MEMBERS = "/members";
    static final String CONFIG = APP_CALL + "config";

    private RestClient restClient;

    private Context context;

    private Prefs prefs;

    private String apiKey;

    private String platform, deviceId;

    public RestApi(Context context, Prefs prefs, String apiKey, int env) {
        this.context = context;
        this.prefs = prefs;
        this.apiKey = apiKey;
        
        // platform is "amz" on Amazon devices and "and" otherwise. deviceId prefixes the stored id
        // with it, so a stored id abc123 becomes "and-abc123". That string is the device value
        // sent by the auth, config and device-registration calls.
        platform = Bit6.isAmazonDevice ? "amz" : "and";
        deviceId = platform +'-' + prefs.getDeviceId();

        // The system property, when set, overrides the endpoint list. Otherwise env indexes
        // restEndpoints and must be 0, 1 or 2, or the array lookup throws.
        restClient = new RestClient(System.getProperty("com.dalroren.sdk.endpoint", restEndpoints[env]));
        
        // Registering here lets onSharedPreferenceChanged react to a new push registration id;
        // destroy must unregister it.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        // Re-register the device when the SDK version changed
        if (!prefs.getSdkVersion().equals(Bit6.VERSION)) {
            // The device record carries sdkv, so it is re-sent whenever the stored version differs
            // from Bit6.VERSION. The version is saved as soon as the request is queued, not when
            // the backend confirms it, so a failed registration is not repeated on the next
            // construction.
            sendRegistrationIdToBackend(IResponseHandler.EMPTY);
            prefs.setSdkVersion(Bit6.VERSION);
        }
    }

    /**
     * stop only clears the worker's running flag, so a request already in progress still completes
     * and its callback still runs. Requests not yet taken stay queued until a later send starts a
     * new worker.
     */
    public void destroy() {
        restClient.stop();
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void login(Address identity, String password, IResponseHandler callback) {
    	// login, signup and oauth all add embed=config and the device id alongside the
    	// credentials.
    	Request req = new Request(LOGIN, RestClient.POST, callback);
        req.addPostParam(IDENTITY, identity.toString());
        req.addPostParam(PASSWORD, password);
        req.addPostParam("embed", "config");
        req.addPostParam("device", deviceId);
        sendRequest(req);
    }
    
    public void anonymous(IResponseHandler callback) {
    	Request req = new Request(ANONYMOUS, RestClient.POST, callback);
        req.addPostParam("embed", "config");
        req.addPostParam("device", deviceId);
        sendRequest(req);
    }

    public void joinGroup(String groupId, IResponseHandler callback) {
        // The member id comes from prefs.loadDefaultLoginName(), so the current user adds itself.
        // For group g1 the path is /app/1/groups/g1/members.
        Request req = new Request(GROUPS + groupId + MEMBERS, RestClient.POST, callback);
        req.addPostParam("id", prefs.loadDefaultLoginName());
        req.addPostParam("role", "user");
        sendRequest(req);
    }

    public void leaveGroup(String groupId, IResponseHandler callback) {
        // DELETE and PUT are not sent as such: RestClient rewrites them to POST with a _method
        // parameter holding the original method.
        Request req = new Request(GROUPS + groupId + MEMBERS + "/me", RestClient.DELETE, callback);
        sendRequest(req);
    }

    public void createGroup(String groupId, JSONObject permissions, IResponseHandler callback) {
        Request req = new Request(GROUPS, RestClient.POST, callback);
        req.addPostParam("id", groupId);
        req.addPostParam("permissions", permissions);
        sendRequest(req);
    }

    public void signup(Address identity, String password, IResponseHandler callback) {
    	Request req = new Request(SIGNUP, RestClient.POST, callback);
        req.addPostParam(IDENTITY, identity.toString());
        req.addPostParam(PASSWORD, password);
        req.addPostParam("embed", "config");
        req.addPostParam("device", deviceId);
        sendRequest(req);
    }

    public void setProfile(JSONObject profile, IResponseHandler callback) {
        Request req = new Request(PROFILE, RestClient.POST, callback);
        req.addPostParam("profile", profile);
        sendRequest(req);
    }
    
    public void setPrivateData(JSONObject data, IResponseHandler callback) {
        Request req = new Request(DATA, RestClient.POST, callback);
        req.addPostParam("data", data);
        sendRequest(req);
    }
    
    public void refreshToken(IResponseHandler callback) {
    	Request req = new Request(REFRESH_TOKEN, RestClient.POST, callback);
        req.addPostParam("device", deviceId);
        sendRequest(req);
    }    
    
    public void queryAuthInfo(IResponseHandler callback) {
    	Request req = new Request(AUTH_INFO, RestClient.GET, callback);
        sendRequest(req);    	
    }    

    public void queryConfigs(IResponseHandler callback) {
    	Request req = new Request(CONFIG, RestClient.GET, callback);
        req.addParam("device", deviceId);
        sendRequest(req);
    }

    public void oauth(String providerName, String token, IResponseHandler callback) {
        // The provider name becomes the last path segment under the auth prefix, so provider p
        // gives /auth/1/p.
        Request req = new Request(AUTH_CALL + providerName, RestClient.POST, callback);
        req.addPostParam("access_token", token);
        req.addPostParam("embed", "config");
        req.addPostParam("device", deviceId);
        sendRequest(req);
    }
    
    public void sendMessage(Message m, IResponseHandler callback) {
        Request req = new Request(MESSAGES, RestClient.POST, callback);
        // The post body comes from m.toJson(null) as a whole rather than being built field by
        // field.
        req.setPostParams(m.toJson(null));
        sendRequest(req);    			
    }

    public void prepareAttach(String mimeType, IResponseHandler callback) {
        Request req = new Request(ATTACH, RestClient.POST, callback);
        req.addPostParam("type", mimeType);
        sendRequest(req);
    }

    public void deleteMessage(String messageId, IResponseHandler callback) {
        // The message id is appended as a path segment, e.g. /app/1/me/messages/m1.
        Request req = new Request(MESSAGES + '/' + messageId, RestClient.DELETE, callback);
        sendRequest(req);
    }

    public void deleteConversation(String convId, IResponseHandler callback) {
        Request req = new Request(MESSAGES, RestClient.DELETE, callback);
        // deleteConversation and markConversationAsRead address a conversation through the other
        // parameter on the shared messages path, not through a per-conversation path.
        req.addParam("other", convId);
        sendRequest(req);
    }

    public void markConversationAsRead(String convId, IResponseHandler callback) {
        Request req = new Request(MESSAGES, RestClient.PUT, callback);
        req.addParam("other", convId);
        req.addPostParam("status", "read");
        // On success the body is parsed as a JSON array, empty if the body is empty, instead of as
        // an object.
        req.expectArrayResponse = true;
        sendRequest(req);
    }

    public void sync(String ifNoneMatch, IResponseHandler callback) {
        Request req = new Request(GET_CHANGES, RestClient.GET, callback);
        req.addParam("embed", "messages,identities,devices,groups");
        // When a stored ETag is passed as ifNoneMatch, the server may answer 304. RestClient reads
        // no body for 3xx, so the callback then sees a failure with code 304 and the text Error
        // connecting to server 304. A 2xx answer stores its ETag in respHeaderEtag for the next
        // call.
        req.reqHeaderIfNoneMatch = ifNoneMatch;
        sendRequest(req);
    }

    public void syncGroup(String groupId, IResponseHandler callback) {
        Request req = new Request(GROUPS + groupId, RestClient.GET, callback);
        req.addParam("embed", "members");
        sendRequest(req);
    }
    
    /**
     * Registers this device and its push registration id with the backend.
     *
     * @param callback Invoked with the backend response.
     */
    public void sendRegistrationIdToBackend(IResponseHandler callback) {
        try {
            Request req = new Request(DEVICES, RestClient.POST, callback);
            req.addPostParam("id", deviceId);
            req.addPostParam("pushkey", prefs.getPushRegistrationId());
            req.addPostParam("platform", platform);
            req.addPostParam("sdkv", Bit6.VERSION);
            sendRequest(req);
        } catch (Exception e) {
            // Exceptions while building or queueing the request are only logged, and the callback
            // is not invoked in that case.
            Log.e(TAG, "" + e.getMessage());
        }
    }
    
    // Called by SharedPreferences listener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, key + " has changed");
        // Every preference change is logged, but only push_registration_id re-registers the
        // device. Recording the current SDK version afterwards keeps the constructor's version
        // check from registering again.
        if ("push_registration_id".equals(key)) {
        	sendRegistrationIdToBackend(IResponseHandler.EMPTY);
            prefs.setSdkVersion(Bit6.VERSION);
        }
    }
    
    private void sendRequest(Request req) {
    	// Every request gets the apikey parameter here, so the individual call methods never add
    	// it.
    	req.addParam("apikey", apiKey);
    	// The token is read when the request is queued, not when it is sent. A token saved after
    	// queueing is therefore not used for that request, and with no stored token the request
    	// goes out without an Authorization header.
    	String authBearer = prefs.getUserToken();
    	if (!TextUtils.isEmpty(authBearer)) {
    		req.reqHeaderAuthorization = "bearer " + authBearer;
    	}
    	restClient.send(req);
    }    
}
