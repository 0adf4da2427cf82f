package com.sqwan.msdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the 37wan SQwan SDK (sign-in and billing), not the real SDK: a plain replacement
 * that lets the channel code run here. Every call is logged under the tag "SQwanCore". Accounts
 * are numbered stand-in users; billing always answers unpaid.
 */
public class SQwanCore
{
	private static final String TAG = "SQwanCore";
	private static final SQwanCore instance = new SQwanCore();
	
	/** The tokens issued so far, each with the uid of the account that holds it. */
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
	private boolean mInited = false;
	private int mAccount = 10001;
	private SQResultListener mSwitchAccountListener = null;
	private SQResultListener mBackToGameLoginListener = null;
	
	public static SQwanCore getInstance()
	{
		return instance;
	}
	
	/** gameid, partner and refer come from the settings sq.gameid, sq.partner and sq.refer. */
	public SQAppConfig getAppConfig()
	{
		return new SQAppConfig(System.getProperty("sq.gameid", "1001"), System.getProperty("sq.partner", "1"),
				System.getProperty("sq.refer", "0"));
	}
	
	public void init(Context context, String appkey, SQResultListener listener)
	{
		Log.d(TAG, "init appkey=" + appkey);
		mInited = !TextUtils.isEmpty(appkey);
		if (mInited) listener.onSuccess(new Bundle());
		else listener.onFailture(-1, "no appkey");
	}
	
	public void login(Context context, SQResultListener listener)
	{
		Log.d(TAG, "login");
		signIn(mAccount, listener);
	}
	
	public void changeAccount(Context context, SQResultListener listener)
	{
		Log.d(TAG, "changeAccount");
		signIn(mAccount + 1, listener);
	}
	
	/** The uid of the account that holds token, or null when this SDK did not issue it. */
	public String uidOfToken(String token)
	{
		return token == null ? null : mTokens.get(token);
	}
	
	private void signIn(int account, SQResultListener listener)
	{
		if (!mInited)
		{
			listener.onFailture(-1, "not initialised");
			return;
		}
		mAccount = account;
		String token = UUID.randomUUID().toString();
		mTokens.put(token, String.valueOf(account));
		Log.d(TAG, "account " + account + " token " + token);
		SQAppConfig config = getAppConfig();
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("gid", config.getGameid());
		bundle.putString("pid", config.getPartner());
		listener.onSuccess(bundle);
	}
	
	public void setSwitchAccountListener(SQResultListener listener)
	{
		mSwitchAccountListener = listener;
	}
	
	public void setBackToGameLoginListener(SQResultListener listener)
	{
		mBackToGameLoginListener = listener;
	}
	
	/** Plays the user choosing "switch account" in SQ's floating window. */
	public void floatSwitchAccount()
	{
		Log.d(TAG, "floating window: switch account");
		signIn(mAccount + 1, mSwitchAccountListener);
	}
	
	/** Plays the user choosing "back to the game's login" in SQ's floating window. */
	public void floatBackToGameLogin()
	{
		Log.d(TAG, "floating window: back to game login");
		mBackToGameLoginListener.onSuccess(new Bundle());
	}
	
	public void showExitDailog(Context context, final SQResultListener listener)
	{
		Log.d(TAG, "showExitDailog");
		new AlertDialog.Builder(context).setMessage("Exit the game?")
				.setPositiveButton("Exit", (dialog, which) -> listener.onSuccess(new Bundle()))
				.setNegativeButton("Cancel", (dialog, which) -> listener.onFailture(0, "cancelled"))
				.show();
	}
	
	/** Logs the order and answers unpaid: this stand-in takes no money. */
	public void pay(Context context, String cpid, String productName, String goodName, String serverId,
			String serverName, String extend, String uid, String roleName, int roleLevel, int money, int rate,
			SQResultListener listener)
	{
		Log.d(TAG, "pay cpid=" + cpid + " product=" + productName + " good=" + goodName + " server=" + serverId
				+ " " + serverName + " extend=" + extend + " uid=" + uid + " role=" + roleName + " level="
				+ roleLevel + " money=" + money + " rate=" + rate);
		listener.onFailture(-1, "unpaid");
	}
	
	public void creatRoleInfo(HashMap<String, String> info)
	{
		Log.d(TAG, "creatRoleInfo " + info);
	}
	
	public void submitRoleInfo(HashMap<String, String> info)
	{
		Log.d(TAG, "submitRoleInfo " + info);
	}
	
	public void upgradeRoleInfo(HashMap<String, String> info)
	{
		Log.d(TAG, "upgradeRoleInfo " + info);
	}
	
	public void onStart()
	{
		Log.d(TAG, "onStart");
	}
	
	public void onRestart()
	{
		Log.d(TAG, "onRestart");
	}
	
	public void onResume()
	{
		Log.d(TAG, "onResume");
	}
	
	public void onPause()
	{
		Log.d(TAG, "onPause");
	}
	
	public void onStop()
	{
		Log.d(TAG, "onStop");
	}
	
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}
	
	public void onNewIntent(Intent intent)
	{
		Log.d(TAG, "onNewIntent");
	}
}
