package com.draratro.psexp2016;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * AppController is intended to coordinate the tasks done in a set of activities.
 */
public class AppController extends Application {
    public static final String TAG = "AppController";

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Set in onCreate. getInstance returns null until the Application object has been created.
     */
    private static AppController mInstance;

    private String tag_json_obj = "jobj_req", tag_json_arry = "jarray_req";

    // Perform application level initialization
    @Override
    public void onCreate(){
        super.onCreate();
        mInstance = this;
    }

    // Return singleton instance
    public static synchronized AppController getInstance(){
        return mInstance;
    }

    // Get the Volley request queue
    public RequestQueue getRequestQueue(){
        // Created on first use with the application context, so the queue outlives any single
        // activity.
        if (mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    // Add request to the Volley request queue
    public <T> void addToRequestQueue(Request<T> req, String tag){
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels those
        // requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    // Add request to the Volley request queue
    public <T>void addToRequestQueue(Request<T> req){
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    // Cancel all requests
    public void cancelPendingRequests(Object tag){
        // If no request was ever queued, there is nothing to cancel and the queue is not created.
        // Pass the same tag object that was used when adding.
        if (mRequestQueue != null){
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Display a response from the server. Callback is a class that contains the method that should execute with
     * the JSON response from the server.
     * @param url - url of the web service to call
     * @param callback - interface that extracts specific fields from the JSON response and displays those
     *                    fields in an Android view.
     */
    public void makeJSONObjReq(String url, final ParseJSONResponseInterface callback) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try{
                    // Exceptions thrown while parsing are only printed. serverError is not called
                    // for them.
                    callback.parseJSONResponse(response);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // Volley also routes responses that are not a valid JSON object here, not only
                // network failures.
                callback.serverError(error);
            }
        }) {
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, tag_json_obj);
    }

    /**
     * Display a response from the server. Callback is a class that contains the method that should execute with
     * the JSON response from the server. The response contains an array of items instead of an object.
     * @param url - url of the web service to call
     * @param callback - interface that extracts specific fields from the JSON response and displays those
     *                    fields in an Android view.
     */

    public void makeJSONArrayReq(String url, final ParseJSONArrayResponseInterface callback) {
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        // Unlike makeJSONObjReq, exceptions thrown by the callback are not caught
                        // here.
                        callback.parseJSONArrayResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                callback.arrayServerError(error);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, tag_json_arry);
    }


    /**
     * Receives a JSON object response, or an error, returned from the server.
     */
    public interface ParseJSONResponseInterface {
        /**
         * Volley delivers both callbacks on the main thread. Exactly one of them runs per request.
         */
        void serverError(VolleyError error);
        void parseJSONResponse(JSONObject response);
    }

    public interface ParseJSONArrayResponseInterface {
        void arrayServerError(VolleyError error);
        void parseJSONArrayResponse(JSONArray response);
    }
}
