/*
 * Entry point for the whole process: a lazily created singleton that init wires up once with an
 * API key and environment. init builds Prefs, the REST API, the Verto RPC channel and the session,
 * message, call and notification clients, then registers receivers for incoming-message and
 * missed-call broadcasts. Other classes call back into it; for example, AuthResponseHandler calls
 * sync, connectWebSocket and connectVertoRpc. destroy tears these pieces down and clears
 * isInitiated so init can run again, and several methods return early when prefs or restApi is
 * null.
 */
package com.dalroren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalroren.sdk.db.Bit6ContentProvider;

import org.json.JSONObject;

public class Bit6 {
    private static final String TAG = "Bit6";

    public static final String VERSION = "0.9.3";

    /**
     * Set once at class load by the static block below, by comparing Build.MANUFACTURER with a
     * fixed string.
     */
    static boolean isAmazonDevice = false;

    public static final int PRODUCTION = 0;
    public static final int DEVELOPMENT = 1;
    public static final int STAGING = 2;

    /**
     * Broadcast actions are the app's package name plus one of these suffixes, as registered below
     * and matched by getIntentType.
     */
    public static final String INCOMING_CALL_INTENT_SUFFIX = ".BIT6_INCOMING_CALL";
    public static final String INCOMING_MESSAGE_INTENT_SUFFIX = ".BIT6_INCOMING_MESSAGE";
    public static final String MISSED_CALL_INTENT_SUFFIX = ".BIT6_MISSED_CALL";

    public static final String INTENT_EXTRA_CONTENT = "com.dalroren.sdk.CONTENT";
    public static final String INTENT_EXTRA_FROM = "com.dalroren.sdk.FROM";
    public static final String INTENT_EXTRA_NAME = "com.dalroren.sdk.NAME";

    public static final int INTENT_TYPE_INCOMING_CALL = 1;
    public static final int INTENT_TYPE_INCOMING_MESSAGE = 2;

    public static final String INTENT_EXTRA_DIALOG = "com.dalroren.intent.extra.DIALOG";

    static {
        isAmazonDevice = "Amazon".equals(Build.MANUFACTURER);
        Log.v(TAG, "Is Amazon Device: " + isAmazonDevice);
    }

    private static Bit6 INSTANCE;

    /**
     * Synchronized so that concurrent first calls cannot create two instances. The instance does
     * nothing useful until init runs.
     */
    public static synchronized Bit6 getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Bit6();
        }
        return INSTANCE;
    }

    private Bit6() {}

    public void init(Context context, String apikey) {
        init(context, apikey, PRODUCTION);
    }

    public void init(Context context, String apikey, int environment) {
        // A second init is ignored until destroy resets the flag, so switching key or environment
        // requires calling destroy first.
        if (isInitiated) {
            return;
        }
        isInitiated = true;

        // Any value other than PRODUCTION, DEVELOPMENT or STAGING is replaced by DEVELOPMENT.
        if (environment < PRODUCTION || environment > STAGING) {
            environment = DEVELOPMENT;
        }
        apiKey = apikey;
        env = environment;
        // Keeps the application context, so the stored context and the receivers registered on it
        // are not tied to the caller's activity or service.
        this.context = context.getApplicationContext();

        prefs = new Prefs(context);
        Bit6ContentProvider.initAuthority(context);
        restApi = new RestApi(context, prefs, apiKey, env);
        vertoRpc = new VertoRpc(this);
        syncResponseHandler = new SyncResponseHandler(context, prefs, this);
        notificationClient = new NotificationClient(this);
        sessionClient = new SessionClient(this, prefs);
        messageClient = new MessageClient(this, context);
        callClient = new CallClient(this);

        // Receivers are registered last, after callClient exists, because the missed-call receiver
        // uses it.
        registerIncomingMessageReceiver();
        registerMissedCallReceiver();
    }

    public void destroy() {
        if (!isInitiated) return;

        if (incomingMessageReceiver != null) {
            context.unregisterReceiver(incomingMessageReceiver);
        }
        if (missedCallReceiver != null) {
            context.unregisterReceiver(missedCallReceiver);
        }
        if (vertoRpc != null) {
            vertoRpc.disconnect();
            vertoRpc = null;
        }
        if (prefs != null) {
            // Clearing the push registration id makes initPushSupport register again after a later
            // init.
            prefs.setPushRegistrationId(null);
            prefs = null;
        }
        if (restApi != null) {
            restApi.destroy();
            restApi = null;
        }
        if (notificationClient != null) {
            notificationClient.clearListeners();
            notificationClient = null;
        }
        if (callClient != null) {
            callClient.clearDialogs();
            callClient = null;
        }
        if (syncResponseHandler != null) {
            syncResponseHandler.destroy();
            syncResponseHandler = null;
        }

        isInitiated  = false;
        sessionClient = null;
        messageClient = null;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public MessageClient getMessageClient() {
        return messageClient;
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public NotificationClient getNotificationClient() {
        return notificationClient;
    }

    public void sync() {
        Log.d(TAG, "getChanges");
        if (restApi == null) {
            return;
        }
        if (prefs == null) {
            return;
        }
        // Passes the stored server sync stamp to restApi.sync as a string; syncResponseHandler
        // handles the result.
        String lastUpdated = String.valueOf(prefs.getServerSyncStamp());
        restApi.sync(lastUpdated, syncResponseHandler);
    }

    protected void syncGroup(String groupId) {
        restApi.syncGroup(groupId, new GroupInfoHandler());
    }

    //-------------------------------------------------------------------------------------------
    // GROUPS
    //-------------------------------------------------------------------------------------------

    public void joinGroup(String groupId, final ResultHandler cb) {
        restApi.joinGroup(groupId, new IResponseHandler() {
            @Override
            public void onResponse(boolean success, Request req) {
                cb.onResult(success, req.respErrorMsg);
            }
        });
    }

    public void leaveGroup(String groupId, final ResultHandler cb) {
        // Local group and member rows are deleted before the server call, whatever its result.
        Group group = Group.groupFromDb(context, groupId);
        // A group that is not in the database yet is only left on the server.
        if (group != null) {
            Member.deleteGroupMembers(context, String.valueOf(group._id));
            group.delete(context);
        }

        restApi.leaveGroup(groupId, new IResponseHandler() {
            @Override
            public void onResponse(boolean success, Request req) {
                cb.onResult(success, req.respErrorMsg);
            }
        });
    }

    public void createGroup(Group group, final ResultHandler cb) {
        restApi.createGroup(group.id, group.permissionJson, new IResponseHandler() {
            @Override
            public void onResponse(boolean success, Request req) {
                cb.onResult(success, req.respErrorMsg);
            }
        });
    }

    /**
     * Feeds one group's info into syncResponseHandler. Its callback is the empty ResultHandler, so
     * syncGroup callers get no result.
     */
    private class GroupInfoHandler extends ResponseHandler {
        public GroupInfoHandler() {
            super(ResultHandler.EMPTY);
        }

        @Override
        public void onResponse(boolean success, Request req) {
            if (success) {
                JSONObject data = req.respObj;
                // destroy sets syncResponseHandler to null, so a group response that arrives
                // afterwards is dropped.
                if (data != null && syncResponseHandler != null) {
                    syncResponseHandler.parseGroup(data);
                }
            }

            super.onResponse(success, req);
        }
    }

    protected void updateMemberProfile(String memberId, JSONObject profile) {
        if (TextUtils.isEmpty(memberId)) {
            return;
        }
        if (profile == null) {
            return;
        }

        Member member = Member.memberFromDb(context, memberId);
        // Profiles for members not stored locally are ignored. A found member gets the profile
        // saved as its JSON text.
        if (member == null) return;

        member.profile = profile.toString();
        member.update(context);
    }

    //-------------------------------------------------------------------------------------------
    // PROFILE
    //-------------------------------------------------------------------------------------------

    public void setProfile(JSONObject json, final ResultHandler cb) {
        restApi.setProfile(json, new IResponseHandler() {
            @Override
            public void onResponse(boolean success, Request req) {
                cb.onResult(success, req.respErrorMsg);
            }
        });
    }

    public void setPrivateData(JSONObject json, final ResultHandler cb) {
        restApi.setPrivateData(json, new IResponseHandler() {
            @Override
            public void onResponse(boolean success, Request req) {
                cb.onResult(success, req.respErrorMsg);
            }
        });
    }

    //-------------------------------------------------------------------------------------------
    // INTERNAL API
    //-------------------------------------------------------------------------------------------

    void initPushSupport() {
        if (prefs == null) return; // instance destroyed

        // Registration runs only while no push registration id is stored.
        if (!TextUtils.isEmpty(prefs.getPushRegistrationId())) {
            Log.v(TAG, "Already have gcmRegId: " + prefs.getPushRegistrationId());
            return;
        }

        PushHelper pushHelper = PushHelper.newPushHelper(context);
        pushHelper.register();
    }

    void sendRpcMessage(String method, JSONObject params, JsonRpc.RpcResponse cb) {
        vertoRpc.rpcCall(method, params, cb);
    }

    //-------------------------------------------------------------------------------------------
    // WEB SOCKET API
    //-------------------------------------------------------------------------------------------

    void connectWebSocket() {
        if (prefs == null) {
            return; // instance destroyed
        }

        // Config is refetched when it is older than ten minutes (600000 ms). For example, a config
        // saved 12 minutes ago gives 720000, so configs are queried through an
        // AuthResponseHandler. Otherwise the saved Verto credentials are used right away.
        long diff = System.currentTimeMillis() - prefs.getLastConfigTimestamp();
        if (diff > 10 * 60 * 1000) { // 10 minutes
            restApi.queryConfigs(new AuthResponseHandler(this, prefs, ResultHandler.EMPTY));

        } else {
            connectVertoRpc();
        }
    }

    void disconnectWebSocket() {
        if (vertoRpc != null && vertoRpc.isConnected()) {
            vertoRpc.disconnect();
            Log.e(TAG, "disconnectWebSocket");
        }
    }

    // called from AuthResponseHandler
    void connectVertoRpc() {
        // Connects only when not already connected and when the stored login, secret and URL are
        // all non-empty, which needs an earlier config parse.
        if (vertoRpc != null && !vertoRpc.isConnected()) {
            String login = prefs.getVertoLogin();
            String secret = prefs.getVertoSecret();
            String url    = prefs.getVertoUrl();
            if (TextUtils.isEmpty(login) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(url)) {
                return;
            }
            vertoRpc.connect(login, secret, url);
        }
    }

    protected boolean isWebSocketConnected() {
        if (vertoRpc != null && vertoRpc.isConnected()) {
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------------------------
    // INTERNAL METHODS
    //-------------------------------------------------------------------------------------------

    public void onForeground() {
        connectWebSocket();

        // The web socket connection is started first. A JWT refresh follows only if the session
        // client reports the token expired.
        if (sessionClient.isJwtTokenExpired()) {
            sessionClient.refreshJwtToken();
        }
    }

    public void onBackground() {
        disconnectWebSocket();
    }

    RestApi getRestApi() {
        return restApi;
    }

    String getApiKey() {
        return apiKey;
    }

    public String getIceServers() {
        return prefs.getIceServers();
    }

    public static int getIntentType(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // indexOf > 0 requires some text before the suffix, such as the package name, so an
            // action equal to the bare suffix returns 0. The call suffix is checked before the
            // message suffix.
            if (action.indexOf(INCOMING_CALL_INTENT_SUFFIX) > 0) {
                return INTENT_TYPE_INCOMING_CALL;

            } else if (action.indexOf(INCOMING_MESSAGE_INTENT_SUFFIX) > 0) {
                return INTENT_TYPE_INCOMING_MESSAGE;
            }
        }

        // 0 means the action matches neither known type, including when it has no action at all.
        return 0;
    }

    //-------------------------------------------------------------------------------------------
    // PRIVATE
    //-------------------------------------------------------------------------------------------

    private boolean isInitiated;
    private Context context;
    private RestApi restApi;
    private VertoRpc vertoRpc;
    private int env;
    protected SyncResponseHandler syncResponseHandler;
    private String apiKey;
    private Prefs prefs;
    private NotificationClient notificationClient;
    private SessionClient sessionClient;
    private MessageClient messageClient;
    private CallClient callClient;

    private void registerIncomingMessageReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + INCOMING_MESSAGE_INTENT_SUFFIX);

        context.registerReceiver(incomingMessageReceiver, filter);
    }

    /**
     * Any matching incoming-message broadcast triggers a sync from the last stored stamp.
     */
    private BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sync();
        }
    };

    private void registerMissedCallReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(context.getPackageName() + MISSED_CALL_INTENT_SUFFIX);

        context.registerReceiver(missedCallReceiver, filter);
    }

    private BroadcastReceiver missedCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getDialogFromIntent creates a dialog when none matches, so the missed call is ended
            // even for a call that was not tracked here.
            RtcDialog dialog = callClient.getDialogFromIntent(intent);
            if (dialog != null) {
                dialog.endAsMissedCall();
            }
        }
    };

}
