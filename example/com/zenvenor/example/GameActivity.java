/*
 * Gives AFSDK the main-looper Handler during onCreate, then forwards each lifecycle callback to
 * AFSDK as a function called by name. init has to run first, because callFunction only finds
 * functions that init's channel calls registered. The Handler logs each message code under the tag
 * "Game", and the tests read those codes back.
 */
package com.zenvenor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvenor.library.AFSDK;

/**
 * The game's Activity, the host's part: starts AFSDK with a Handler that prints each message
 * code, and forwards its lifecycle as the Fun_Android_On_* calls.
 */
public class GameActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// super.onCreate runs before init so the Activity is ready when init keeps it as AFSDK's
		// context. If init were left out, each later callFunction would only log "not registered"
		// and return.
		AFSDK.getInstance().init(this, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// For example, a message whose what is 1000 logs "message 1000"; SDKTest.codes
				// turns these lines into "[1000, ...]".
				Log.d("Game", "message " + msg.what);
			}
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		AFSDK.getInstance().callFunction("Fun_Android_On_Start");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		AFSDK.getInstance().callFunction("Fun_Android_On_Restart");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AFSDK.getInstance().callFunction("Fun_Android_On_Resume");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		AFSDK.getInstance().callFunction("Fun_Android_On_Pause");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AFSDK.getInstance().callFunction("Fun_Android_On_Stop");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AFSDK.getInstance().callFunction("Fun_Android_On_Destroy");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The ints are boxed into the varargs array, and Method.invoke unboxes them again. So the
		// registered method must take exactly (int, int, Intent).
		AFSDK.getInstance().callFunction("Fun_Android_On_Activity_Result", requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		AFSDK.getInstance().callFunction("Fun_Android_On_New_Intent", intent);
	}
}
