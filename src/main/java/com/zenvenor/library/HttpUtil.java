package com.zenvenor.library;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared AsyncHttpClient for the channel's requests to the game's servers.
 */
public class HttpUtil
{
	public static final AsyncHttpClient client = new AsyncHttpClient();
	
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
	{
		client.get(url, params, responseHandler);
	}
}
