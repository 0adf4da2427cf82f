package com.zenvenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sqwan.msdk.SQwanCore;
import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.zenvenor.server.LoginServer;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the game under Robolectric: starts the login server stand-in, builds the game's Activity,
 * then takes the calls in -Dcalls, one after another: Key=Value sets a value, Fun_Name calls that
 * function; onRestart, onNewIntent and onActivityResult reach the Activity; Float_SwitchAccount
 * and Float_BackToGameLogin are the user's choices in SQ's floating window; Dialog_Confirm and
 * Dialog_Cancel answer the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner
{
	private static final String[] VALUES = { "Channel", "From_Id", "SDK_LOGIN_EXTRA", "SDK_Pid", "Game_Sdk_Uid" };
	
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		LoginServer server = new LoginServer(0);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		AFSDK.getInstance().setValue("Client_Url", server.getUrl());
		settle();
		int toasts = 0;
		for (String call : System.getProperty("calls", "").trim().split("\\s+"))
		{
			if (call.isEmpty()) continue;
			System.out.println("> " + call);
			try
			{
				play(activity, call);
			}
			catch (RuntimeException e)
			{
				System.out.println("threw " + e);
			}
			settle();
			if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			toasts = ShadowToast.shownToastCount();
			if (call.startsWith("Dialog_")) System.out.println("finishing: " + activity.isFinishing());
		}
		controller.pause().stop().destroy();
		settle();
		for (String key : VALUES) System.out.println(key + " = " + AFSDK.getInstance().getValue(key));
		server.stop();
	}
	
	/** Plays one call; see the class comment. */
	public static void play(GameActivity activity, String call)
	{
		String[] kv = call.split("=", 2);
		if (kv.length == 2) AFSDK.getInstance().setValue(kv[0], kv[1]);
		else if (call.startsWith("Fun_")) AFSDK.getInstance().callFunction(call);
		else if (call.equals("onRestart")) activity.onRestart();
		else if (call.equals("onNewIntent")) activity.onNewIntent(new Intent());
		else if (call.equals("onActivityResult")) activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
		else if (call.equals("Float_SwitchAccount")) SQwanCore.getInstance().floatSwitchAccount();
		else if (call.equals("Float_BackToGameLogin")) SQwanCore.getInstance().floatBackToGameLogin();
		else if (call.startsWith("Dialog_")) ShadowAlertDialog.getLatestAlertDialog()
				.getButton(call.equals("Dialog_Confirm") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		else System.out.println("unknown call " + call);
	}
	
	/**
	 * Runs the main looper until the delayed messages and HTTP replies are in: until it has been
	 * quiet for a while, or 5 seconds of looper time have passed (a login that keeps failing
	 * keeps retrying).
	 */
	public static void settle() throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor http = (ThreadPoolExecutor) HttpUtil.client.getThreadPool();
		long end = SystemClock.uptimeMillis() + 5000;
		for (int quiet = 0; quiet < 10 && SystemClock.uptimeMillis() < end; )
		{
			Thread.sleep(30);
			quiet++;
			if (!looper.isIdle() || http.getActiveCount() > 0)
			{
				looper.idle();
				quiet = 0;
			}
			else if (!looper.getNextScheduledTaskTime().isZero())
			{
				looper.runToNextTask();
				quiet = 0;
			}
		}
	}
}
