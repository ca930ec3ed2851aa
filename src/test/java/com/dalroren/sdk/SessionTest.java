package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalroren.sdk.db.Contract;

import org.junit.Test;

public class SessionTest extends BackendTestCase {

    @Test
    public void signupAuthenticatesAndRefusesATakenIdentity() throws Exception {
        signup("usr:alice");
        SessionClient session = bit6.getSessionClient();
        assertTrue(session.isAuthenticated());
        assertEquals("usr:alice", session.getOwnIdentity().toString());
        assertFalse(session.getUserId().isEmpty());

        Result taken = new Result();
        session.signup(Address.parse("usr:alice"), "other", taken);
        assertFalse(await(taken).success);
        assertEquals("Identity already taken", taken.message);
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        otherUser("usr:bob");
        SessionClient session = bit6.getSessionClient();

        Result wrong = new Result();
        session.login(Address.parse("usr:bob"), "wrong", wrong);
        assertFalse(await(wrong).success);
        assertEquals("Wrong identity or password", wrong.message);
        assertFalse(session.isAuthenticated());

        Result right = new Result();
        session.login(Address.parse("usr:bob"), "secret", right);
        assertTrue(await(right).success);
        assertTrue(session.isAuthenticated());
        assertEquals("usr:bob", session.getOwnIdentity().toString());
    }

    @Test
    public void anonymousGetsAUserIdIdentity() {
        Result result = new Result();
        bit6.getSessionClient().anonymous(result);
        assertTrue(await(result).success);
        assertTrue(bit6.getSessionClient().isAuthenticated());
        assertEquals("uid:" + bit6.getSessionClient().getUserId(), bit6.getSessionClient().getOwnIdentity().toString());
    }

    @Test
    public void oauthSignsInTheSameAccountForTheSameToken() {
        Result first = new Result();
        bit6.getSessionClient().oauth("facebook", "token-1", first);
        assertTrue(await(first).success);
        String userId = bit6.getSessionClient().getUserId();

        Result again = new Result();
        bit6.getSessionClient().oauth("facebook", "token-1", again);
        assertTrue(await(again).success);
        assertEquals(userId, bit6.getSessionClient().getUserId());

        Result empty = new Result();
        bit6.getSessionClient().oauth("facebook", "", empty);
        assertFalse(await(empty).success);
    }

    @Test
    public void authenticationMethodsAreReported() throws Exception {
        Result result = new Result();
        bit6.getSessionClient().getAuthenticationMethods(result);
        assertTrue(await(result).success);
        assertNull(result.message);

        // A failed request reaches the callback too.
        backend.stop();
        Result failed = new Result();
        bit6.getSessionClient().getAuthenticationMethods(failed);
        assertFalse(await(failed).success);
    }

    @Test
    public void logoutClearsTheSessionAndStoredMessages() {
        signup("usr:alice");
        bit6.getMessageClient().addConversation(Address.parse("usr:bob"));
        assertEquals(1, count(Contract.Conversations.CONTENT_URI, null));

        bit6.getSessionClient().logout();
        assertFalse(bit6.getSessionClient().isAuthenticated());
        assertNull(bit6.getSessionClient().getOwnIdentity());
        assertEquals(0, count(Contract.Conversations.CONTENT_URI, null));
    }
}
