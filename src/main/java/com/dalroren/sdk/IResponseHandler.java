/*
 * Callback that receives whether a Request succeeded; EMPTY does nothing.
 */
package com.dalroren.sdk;

interface IResponseHandler {
    IResponseHandler EMPTY = new IResponseHandler() {
        @Override
        public void onResponse(boolean success, Request req) { }
    };
    void onResponse(boolean success, Request req);
}
