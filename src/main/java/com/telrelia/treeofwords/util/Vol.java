/*
 * Keeps one RequestQueue for the process, built on the first getInstance call; later calls ignore
 * their context. Util.send queues its requests here.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class Vol {

    private static Vol instance;

    private RequestQueue requestQueue;

    private Vol(Context context) {
        // Uses the application context, so the queue does not hold on to an activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Vol getInstance(Context context) {
        if (instance == null) {
            instance = new Vol(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
