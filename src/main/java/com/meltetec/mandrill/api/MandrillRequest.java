package com.meltetec.mandrill.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Thin wrapper over the Mandrill HTTP API. Every call is an asynchronous POST that sends the API
 * key as the "key" form parameter.
 */
public class MandrillRequest {
	
    private static final String BASE_URL = "https://mandrillapp.com/api/1.0/";
    private static final String USER_AGENT = "Mandrill-1.0.0/Android";

    /**
     * One client is shared by all instances, so each constructor call sets the user agent on that
     * same client again. Requests running at once would all write the client's one HTTP context,
     * where a request could read another's released connection and be lost without an answer, so
     * each request gets a context of its own over the shared one.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
            super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    public MandrillRequest() {
    	client.setUserAgent(USER_AGENT);
    }

    public void getUserInfo(String apiKey, final MandrillResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", apiKey);
        postRequest("users/info.json", params, responseHandler);
    }

    public void getTimeSeries(String apiKey, final MandrillResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", apiKey);
        postRequest("tags/all-time-series.json", params, responseHandler);
    }

    public void getMessages(String apiKey, final String query, final MandrillResponseHandler responseHandler) {
    	RequestParams params = new RequestParams();
        params.put("key", apiKey);
        params.put("query", query);
        postRequest("messages/search.json", params, responseHandler);
    }

    public void getRejects(String apiKey, final String filter, final MandrillResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put("key", apiKey);
        params.put("email",filter);
        params.put("include_expired","true");
        postRequest("rejects/list.json", params, responseHandler);
    }

    /**
     * The suffix is appended directly to BASE_URL. A successful body goes to the handler for JSON
     * parsing. Transport failures reach onFailure without any parsing.
     */
    private void postRequest(String urlSuffix, RequestParams params, final MandrillResponseHandler responseHandler) {
    	client.post(System.getProperty("api.base_url", BASE_URL) + urlSuffix, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                // execute() starts the AsyncTask, and an AsyncTask can run only once. So a handler
                // instance can serve a single request.
                responseHandler.execute(new String[] { response });
            }
            @Override
            public void onFailure(Throwable e) {
            	responseHandler.onFailure(e);
            }
        });
    }

}
