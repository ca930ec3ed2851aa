package com.dalroren.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dalroren.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in, points the SDK at it and inits the SDK with the application, as an
 * app would; the SDK is destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    protected static final String API_KEY = "test-api-key";

    protected Backend backend;
    protected Application app;
    protected Bit6 bit6;

    /** Records what a ResultHandler was given. */
    protected static final class Result implements ResultHandler {
        /**
         * Volatile because handlers may run on other threads while await polls from the test
         * thread.
         */
        volatile Boolean success;
        volatile String message;

        @Override
        public void onResult(boolean success, String message) {
            // message is written before success, so a reader that sees success set also sees
            // message.
            this.message = message;
            this.success = success;
        }
    }

    @Before
    public void startSdk() throws Exception {
        backend = new Backend(API_KEY);
        backend.start();
        // Set before init on every test, so the SDK always uses this test's backend.
        System.setProperty("com.dalroren.sdk.endpoint", backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        bit6 = Bit6.getInstance();
        bit6.init(app, API_KEY);
    }

    @After
    public void destroySdk() throws Exception {
        bit6.destroy();
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        // A twenty-second wall-clock deadline; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs callbacks that SDK threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Result await(Result result) {
        await("a result", () -> result.success != null);
        return result;
    }

    /**
     * Waits until the requests queued so far are answered and the sync work they started has run,
     * including the work that this work queued in turn.
     */
    protected void settle() throws Exception {
        // Relies on requests being answered in order: once the marker's reply arrives, the earlier
        // ones are answered too.
        Result marker = new Result();
        bit6.getSessionClient().getAuthenticationMethods(marker);
        await(marker);
        // Reads the private field "executor" by reflection; renaming it breaks this.
        Field field = SyncResponseHandler.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(bit6.syncResponseHandler);
        // With tasks run in order, an empty task finishes only after those queued before it; three
        // rounds also cover work queued by running work, two levels deep.
        for (int i = 0; i < 3; i++) {
            // Each round waits at most ten seconds; a TimeoutException fails the test.
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    /** Signs up through the SDK and waits until the session is authenticated. */
    protected void signup(String identity) {
        Result result = new Result();
        bit6.getSessionClient().signup(Address.parse(identity), "secret", result);
        assertTrue(await(result).success);
    }

    /** Calls the stand-in's REST API directly, as another user's device would. */
    protected String call(String method, String path, String token, JSONObject body) {
        try {
            return request(method, path, token, body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String request(String method, String path, String token, JSONObject body) throws Exception {
        // The apikey is appended with "&" when the path already has a query.
        String sep = path.contains("?") ? "&" : "?";
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path + sep + "apikey=" + API_KEY).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for 4xx and 5xx, so error bodies are read from the error stream
        // and returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs another user up through the REST API; returns its login reply. */
    protected JSONObject otherUser(String identity) throws Exception {
        JSONObject body = new JSONObject().put("identity", identity).put("password", "secret");
        // Sent without a token, as signup needs none.
        return new JSONObject(call("POST", "/auth/1/signup", null, body));
    }

    /** Runs each service the app started since the last call, as the system would. */
    protected void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Each started intent is taken once, in order, so services started by services run as
        // well.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // The intent's class must be an IntentService, or asSubclass throws
            // ClassCastException.
            Class<?> type = Class.forName(service.getComponent().getClassName());
            // Builds the service the intent names and delivers the intent to it, as the system
            // would.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected int count(Uri uri, String where, String... args) {
        // The cursor is closed once counted.
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }
}
