package com.sqwan.msdk.api;

import android.os.Bundle;

/**
 * Stand-in for the SQwan SDK's result callback, not the real SDK.
 */
public interface SQResultListener
{
	void onSuccess(Bundle bundle);
	
	void onFailture(int code, String msg);
}
