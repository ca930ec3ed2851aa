/*
 * Adapts a Request's outcome to a ResultHandler, passing the success flag and error message; a
 * null handler is replaced by ResultHandler.EMPTY.
 */
package com.dalroren.sdk;

class ResponseHandler implements IResponseHandler {
    
    protected ResultHandler cb;
    
    public ResponseHandler(ResultHandler cb) {
        this.cb = (cb != null ? cb : ResultHandler.EMPTY);
    }
    
    @Override
    public void onResponse(boolean success, Request req) {
        cb.onResult(success, req.respErrorMsg);
    }
}
