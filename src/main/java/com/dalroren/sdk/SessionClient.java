/*
 * Handles sign-in and session state on top of Bit6's REST API and the stored Prefs. login, signup,
 * anonymous, oauth and token refresh each pass the server reply to an AuthResponseHandler that is
 * given the same prefs. The own identity, the user id and the token age are read back from prefs.
 * logout removes the local session: it disconnects the socket, clears the stored values and
 * deletes the local messages and conversations.
 */
package com.dalroren.sdk;

public class SessionClient {
    private Prefs prefs;
    private Bit6 bit6;

    SessionClient(Bit6 bit6, Prefs prefs) {
        this.bit6 = bit6;
        this.prefs = prefs;
    }

    public void login(Address identity, String password, final ResultHandler cb) {
        // With a null identity or null prefs, the method returns without calling cb.
        if (identity == null || prefs == null) return;

        // The login name is stored before the request is sent.
        prefs.saveDefaultLoginName(identity.toString());
        bit6.getRestApi().login(identity, password, new AuthResponseHandler(bit6, prefs, cb));
    }

    public void anonymous(final ResultHandler cb) {
        bit6.getRestApi().anonymous(new AuthResponseHandler(bit6, prefs, cb));
    }

    public void signup(Address identity, final String password, final ResultHandler cb) {
        if (identity == null || prefs == null) return;

        prefs.saveDefaultLoginName(identity.toString());
        bit6.getRestApi().signup(identity, password, new AuthResponseHandler(bit6, prefs, cb));
    }

    public void oauth(String provider, String token, final ResultHandler cb) {
        bit6.getRestApi().oauth(provider, token, new AuthResponseHandler(bit6, prefs, cb));
    }

    public void getAuthenticationMethods(final ResultHandler cb) {
        bit6.getRestApi().queryAuthInfo(new IResponseHandler() {
            @Override
            public void onResponse(boolean ok, Request req) {
                // On failure cb gets the request's error message.
                cb.onResult(ok, req.respErrorMsg);
            }
        });
    }

    void refreshJwtToken() {
        // No caller waits for a refresh, so the empty handler takes the result.
        bit6.getRestApi().refreshToken(new AuthResponseHandler(bit6, prefs, ResultHandler.EMPTY));
    }

    boolean isJwtTokenExpired() {
        if (prefs == null) return false;

        // if more than 2 days - consider expired
        long AUTH_EXPIRE_DELAY = 1000 * 60 * 60 * 24 * 2;
        return System.currentTimeMillis() - prefs.getLastTokenTimestamp() > AUTH_EXPIRE_DELAY;
    }

    public Address getOwnIdentity() {
        if (prefs == null) return null;
        return Address.parse(prefs.loadDefaultLoginName());
    }

    String getUserId() {
        if (prefs == null) return null;
        return prefs.getUserId();
    }

    public boolean isAuthenticated() {
        return prefs != null && prefs.hasLoginDetails();
    }

    public void logout() {
        if (prefs == null) return;

        // The socket is closed before the stored push id, sync stamp and prefs are cleared.
        bit6.disconnectWebSocket();
        prefs.setPushRegistrationId(null);
        prefs.setServerSyncStamp(0L);
        prefs.clear();
        MessageClient mc = bit6.getMessageClient();
        if (mc != null) {
            mc.deleteAllMessagesFromDb();
            mc.deleteAllConversationsFromDb();
        }
    }
}
