/*
 * Sends form-encoded POST requests through a single Volley queue and hands the response body or
 * the error text to an onAPIHandlerFinish callback.
 */
package com.dorratro.standardgallery.classes;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class APIHandler {
    /**
     * This field is static, so every APIHandler instance shares one queue. It is created lazily
     * from the application context on the first call.
     */
    private static RequestQueue queue;

    public void makeServiceCall(Context con, final String url, final Map<String, String> passParameter, final onAPIHandlerFinish onAPIHandlerFinish) {
        if (queue == null)
            queue = Volley.newRequestQueue(con.getApplicationContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onAPIHandlerFinish.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Concatenating with "" turns a null message into the text "null", so
                        // onError is never passed null.
                        onAPIHandlerFinish.onError("" + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return passParameter;
            }
        };
        // The method returns immediately, and one of the two callbacks runs once the request
        // completes.
        queue.add(postRequest);
    }
}
