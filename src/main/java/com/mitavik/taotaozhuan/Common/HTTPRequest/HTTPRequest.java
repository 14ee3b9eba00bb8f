/*
 * Builds one RequestParams at a time. After a parameter flagged LAST_PARAM, getRequestParams keeps
 * returning the finished set until the next setHttpReq replaces it with a new empty one.
 */
package com.mitavik.taotaozhuan.Common.HTTPRequest;

import com.loopj.android.http.RequestParams;

/**
 * Collects the parameters of one API request. Each parameter is added with setHttpReq; the last
 * one of a request is added with flag LAST_PARAM (10000), the others with 0.
 */
public class HTTPRequest {

    /** Flag of the last parameter of a request. */
    public static final int LAST_PARAM = 10000;

    private RequestParams mParams = new RequestParams();

    // True once the last parameter was added: the next setHttpReq begins a new request.
    private boolean mComplete = false;

    public void setHttpReq(String value, String name, int flag) {
        if (mComplete) {
            mParams = new RequestParams();
        }
        mParams.put(name, value);
        // Any other flag, such as 0, leaves the set open; e.g. ("a","x",0) then
        // ("b","y",LAST_PARAM) yields x=a, y=b.
        mComplete = flag == LAST_PARAM;
    }

    public RequestParams getRequestParams() {
        return mParams;
    }
}
