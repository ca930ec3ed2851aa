/*
 * Holds one HTTP call's path, method, headers, URL-encoded query and JSON body, and after the
 * exchange its parsed response and error. Once setResponse has filled those fields, run() hands
 * the request to its callback, with success meaning no error message was set.
 */
package com.dalroren.sdk;

import com.dalroren.sdk.util.Utils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class Request implements Runnable {
	String path; // server path
    String requestMethod;
    IResponseHandler callback;
    String reqHeaderIfNoneMatch, reqHeaderAuthorization;
    StringBuffer params = new StringBuffer(); // call parameters
    JSONObject postParams = new JSONObject(); // posting parameters
    boolean expectArrayResponse;
    
    JSONObject respObj;
    JSONArray respArr;
    String respErrorMsg;
    int respCode;
    String respHeaderEtag;
    
    Request(String path, String requestMethod, IResponseHandler callback) {
        this.path = path;
        this.requestMethod = requestMethod;
        this.callback = callback;
    }
    
    // Request attributes
    void addParam(String name, String value) {
        if (params.length() > 0) {
            params.append('&');
        }
        // Only the value is encoded, and a null value becomes empty, so addParam("a","x y") then
        // addParam("b",null) gives a=x+y&b=.
        params.append(name).append('=').append(URLEncoder.encode(value != null ? value : ""));
    }
    
    void addPostParam(String name, String value) {
        // JSONObject.NULL keeps a null value in the body as "name":null instead of dropping the
        // key.
        Utils.jsonPut(postParams, name, value != null ? value : JSONObject.NULL);
    }

    void addPostParam(String name, JSONObject value) {
    	Utils.jsonPut(postParams, name, value != null ? value : JSONObject.NULL);
    }
    
    void setPostParams(JSONObject params) {
        // Replaces the body object itself, discarding earlier addPostParam values; later additions
        // go into the passed object.
        postParams = params;
    }
    
    // Response attributes
    void setResponse(JSONObject jsonObject, JSONArray jsonArray, String errorMsg) {
        respObj = jsonObject;
        respArr = jsonArray;
        respErrorMsg = errorMsg;
    }
    
    @Override
    public void run() {
    	if (callback != null) {
    		callback.onResponse(respErrorMsg == null, this);
    	}
    }
    public String getQuery() {
    	return params.toString();
    }
    public String getPostBody() {
    	return postParams.toString();
    }
}
