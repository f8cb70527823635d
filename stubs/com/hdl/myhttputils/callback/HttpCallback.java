/*
 * Stand-in for the callback of the HTTP helper com.hdl.myhttputils, which no package registry serves.
 * Written from its callers in this app.
 */
package com.hdl.myhttputils.callback;

public interface HttpCallback {

    /** The response body, a String, on the main thread. */
    void onSuccess(Object o);

    /** A network error or a status other than 2xx, on the main thread. */
    void onFailed(Throwable throwable);
}
