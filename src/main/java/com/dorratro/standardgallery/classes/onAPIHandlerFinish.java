/*
 * Callback pair that APIHandler calls once per request: the body on success, the error text
 * otherwise.
 */
package com.dorratro.standardgallery.classes;

public interface onAPIHandlerFinish {
    void onResponse(String response);

    void onError(String error);
}
