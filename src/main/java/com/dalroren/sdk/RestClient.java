/*
 * Runs queued Request objects one at a time on a single background thread. send appends to a
 * locked queue and starts the thread when the running flag is clear. run polls the queue, builds
 * the URL from the endpoint, path and query, performs the HTTP exchange and stores the parsed body
 * in the request. It then posts the request to mHandler, which runs it on the handler's thread.
 * The running flag is the only stop signal: stop clears it and the loop ends after its current
 * pass.
 */
package com.dalroren.sdk;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

class RestClient implements Runnable
{
	private static final String TAG = "RestApi";

	public final static String
		GET = "GET",
		POST = "POST",
		PUT = "PUT",
		DELETE = "DELETE";

	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_ETAG = "ETag";
	public static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    private String restEndpoint;

    private volatile boolean isThreadRunning = false;
    private Thread thread;
    private LinkedList<Request> requestQueue = new LinkedList<Request>(); 

    /**
     * new Handler() binds to the Looper of the thread that constructs this client, so that thread
     * must have one; every posted request runs there.
     */
    private Handler mHandler = new Handler();
    
    public RestClient(String restEndpoint) {
        this.restEndpoint = restEndpoint;
    }
    
    public void send(Request req) {
    	queueRequest(req);
    }
    
    /**
     * Ends the worker thread after the request it is running; RestApi.destroy calls this.
     */
    public void stop() {
    	// A later send sees the flag clear and starts a new worker thread.
    	isThreadRunning = false;
    }
    
    private void doRequestSetResponse(String uri, Request req) {
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		String errm = null;
		String resp = getResponseAsString(uri, req);
		// A 2xx body is parsed as an array or an object according to expectArrayResponse, and an
		// empty body yields an empty container. Unparseable text leaves both results null and sets
		// the parse error message.
		if (req.respCode >= 200 && req.respCode < 300) { // success
			try {
				if (req.expectArrayResponse) {
					jsonArray = TextUtils.isEmpty(resp) ? new JSONArray() : new JSONArray(resp);				
				} else {
					jsonObject = TextUtils.isEmpty(resp) ? new JSONObject() : new JSONObject(resp);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
				errm = "Error parsing response";
			}			
		} else { // failure
			try {
				jsonObject = TextUtils.isEmpty(resp) ? new JSONObject() : new JSONObject(resp);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
				errm = "Error parsing response";
			}
			if (jsonObject != null) {
				errm = jsonObject.optString("message");
				// A status field in the error JSON replaces the HTTP code, so a 400 with body
				// {"status":403,"message":"x"} is reported as code 403 with message x.
				req.respCode = jsonObject.optInt("status", req.respCode);
			}			
			// A non-2xx response with unparseable JSON keeps the parse error text; an empty body
			// or one without a message gets the generic text.
			if (TextUtils.isEmpty(errm)) errm = "Error connecting to server " + req.respCode;				
		}
		req.setResponse(jsonObject, jsonArray, errm);		
    }
    
    private String getResponseAsString(String uri, Request request) {
		String requestMethod = request.requestMethod;
		String postBody = request.getPostBody();

		String resp = null;
    	HttpURLConnection connection = null;
    	InputStream inputStream = null;
    	try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			if (request.reqHeaderAuthorization != null) {
				connection.setRequestProperty(HEADER_AUTHORIZATION, request.reqHeaderAuthorization);
			}
			if (request.reqHeaderIfNoneMatch != null) {
				connection.setRequestProperty(HEADER_IF_NONE_MATCH, request.reqHeaderIfNoneMatch);
			}

			connection.setRequestMethod(requestMethod);
			// A body is written only when getPostBody is non-empty and the method is not GET.
			// After run's rewrite, the method here is always GET or POST.
			if (postBody.length() > 0 && !GET.equalsIgnoreCase(requestMethod)) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");

				byte[] outputBytes = postBody.getBytes("UTF-8");
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(outputBytes);
				outputStream.flush();
				outputStream.close();
			}

			// here is where the actual request gets executed.
			connection.connect();
			int responseCode = connection.getResponseCode();
			request.respCode = responseCode;

			// For 2xx the normal stream is read and the ETag saved. Codes below 200 and 4xx or 5xx
			// read the error stream, while 3xx reads nothing, so resp stays null.
			if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
				inputStream = connection.getInputStream();
				String etag = connection.getHeaderField(HEADER_ETAG);
				if (etag != null) request.respHeaderEtag = etag;
			} else if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				inputStream = connection.getErrorStream();
			}

			if (inputStream != null) {
				resp = readAll(inputStream);
			}

        } catch (Exception ex) {
	        Log.e(TAG, "" + ex.getMessage());
			// After an exception the error stream, if any, still supplies the body, so a server
			// error message can reach doRequestSetResponse.
			inputStream = connection.getErrorStream();
	        try {
				resp = readAll(inputStream);
			} catch (IOException e) {
				Log.e(TAG, "" + ex.getMessage());
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					Log.e(TAG, "" + e.getMessage());
				}
			}
        }
		return resp;
    }
    
    /**
     * Starts with 2048 chars and doubles the buffer whenever fewer than 64 remain free. For
     * example, after 1990 chars only 58 are free, so the buffer grows to 4096. Reading stops at
     * end of stream. Decoding uses the platform default charset, and the caller closes the stream.
     */
    static String readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) return null;
        
        final Reader reader = new InputStreamReader(inputStream);
        char[] buf = new char[2048];
        int len = 0;
        while (true) {
            int read = reader.read(buf, len, buf.length-len);
            if (read <= 0) break;
            len += read;
            if (buf.length - len < 64) {
                char[] newbuf = new char[buf.length * 2];
                System.arraycopy(buf, 0, newbuf, 0, len);
                buf = newbuf;
            }
        }

        return new String(buf, 0, len);
    }
    
    private void queueRequest(Request req) {
		// add to queue
		synchronized (requestQueue) {
			requestQueue.offer(req);
		} 
		// and also kick the runnable making sure it is running
		if (!isThreadRunning) {
			// The flag is set before the thread starts, so sends that follow only queue and do not
			// start another worker.
			isThreadRunning = true;
			thread = new Thread(this);
			thread.start();
		}
    }
    
    public void run() {
    	// only a single request processor thread will be running
    	while (isThreadRunning) {
    		// get next to process
    		Request request = null;
    		synchronized (requestQueue) {
    			request = requestQueue.poll();
    		}
    		if (request != null) {
	    		// Use POST as underlying request method (with _method override) if method is not GET or POST
	        	if (!GET.equalsIgnoreCase(request.requestMethod) && !POST.equalsIgnoreCase(request.requestMethod)) {
	        		// A DELETE on /app/1/me/messages/m1 therefore goes out as a POST carrying
	        		// _method=DELETE as a request parameter. This happens before getQuery is
	        		// called, so the parameter is included in the URL.
	        		request.addParam("_method", request.requestMethod);
	        		request.requestMethod = POST;
	        	}
	        	String uri = restEndpoint + request.path;
	        	String query = request.getQuery();
	        	if (query.length() > 0) uri += '?' + query; 		
	        	
	        	// call to process request
	        	doRequestSetResponse(uri, request);
	        	// now make sure that the request callback is invoked on the UI thread
	        	mHandler.post(request);
	    	}
			
			// now pause a bit and then we repeat
	    	try {
	    		// The thread sleeps 100 ms after every pass, busy or idle. It therefore handles at
	    		// most about ten requests a second, and while running it wakes ten times a second
	    		// even with an empty queue.
	    		Thread.sleep(100);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
    	}
    }
}
