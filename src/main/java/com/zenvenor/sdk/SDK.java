/*
 * Bridges a host game engine to the SQwan platform SDK, with AFSDK acting as the go-between:
 * methods are registered by name through AFSDK, and values and result codes are exchanged through
 * its key-value store and sendEmptyMessage. androidOnCreate must run first, because it stores the
 * context, forwards lifecycle events and initialises SQwanCore; globalInit then exposes the
 * game-facing calls. On login, the credentials SQwanCore returns are kept in static fields, and a
 * CHECK_LOGIN message is posted to the main-thread handler one second later. check_login then
 * verifies the token over HTTP and stores the user id. The payment and role-report calls read that
 * user id, so they rely on a successful verification.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class SDK
{
	/**
	 * These codes are the message types handled by the main-thread handler below. The value of
	 * CHECK_LOGIN is also sent to AFSDK once a token has been verified.
	 */
	public static final int LOGIN                     = 1000;
	public static final int SWITCH_ACCOUNT            = 1001;
	public static final int CHECK_LOGIN               = 1002;
	
	/**
	 * Set only in androidOnCreate. It is passed to every SQwanCore call, and SDK_QuitDialog casts
	 * it to Activity, so it must hold an Activity before any other method runs.
	 */
	private static Context mContext					= null;
	/**
	 * The token, gid and pid are written by the login, switch-account and changeAccount success
	 * callbacks, and read by check_login and SDK_CheckSession. They stay null until one of those
	 * callbacks has run.
	 */
	private static String mToken                      = null;
	private static String mGid                        = null;
	private static String mPid                        = null;
	private static String mUserId                     = null;
	/**
	 * Blocks overlapping SDK_Login calls. Both login callbacks clear it, so if a callback never
	 * arrives, every later SDK_Login call does nothing.
	 */
	private static boolean mLoginInProgress           = false;

	//处理游戏主线程消息
	private static Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs on the main looper, so a retry or a check posted from an SDK callback runs
			// later on the main thread rather than inside that callback.
			switch (msg.what)
			{
			case SWITCH_ACCOUNT:
				SDK_SwitchAccount();
				break;
				
			case CHECK_LOGIN:
				check_login();
				break;
			
			case LOGIN:
				SDK_Login();
				break;
			}
		}
	};
	
	//此接口最先调用
	public static void androidOnCreate()
	{
		// The lifecycle methods are bound by their string names, so renaming any androidOn* method
		// breaks its registration without a compile error.
		Log.d("Unity", "!!! androidOnCreate");
		
		//注意：获取上下文
		mContext = AFSDK.getInstance().getContext();
		
		//注意：注册VC有的那些生命周期接口，注册函数名分别为：Fun_Android_On_Start 等 
		AFSDK.getInstance().registerFunction("Fun_Android_On_Start", "androidOnStart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Restart", "androidOnRestart");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "androidOnResume");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Pause", "androidOnPause");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Stop", "androidOnStop");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "androidOnDestroy");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Activity_Result", "androidOnActivityResult");
		AFSDK.getInstance().registerFunction("Fun_Android_On_New_Intent", "androidOnNewIntent");
		
		// Runs after mContext is assigned, because initBugly and SQwanCore.init both read it.
		doInit();
	}
	
	/**
	 * Each lifecycle method passes its event straight to the matching SQwanCore method, with no
	 * state of its own.
	 */
	public static void androidOnStart()
	{
		SQwanCore.getInstance().onStart();
	}
	
	public static void androidOnRestart()
	{
		SQwanCore.getInstance().onRestart();
	}
	
	public static void androidOnResume()
	{
		SQwanCore.getInstance().onResume();
	}
	
	public static void androidOnPause()
	{
		SQwanCore.getInstance().onPause();
	}
	
	public static void androidOnStop()
	{
		SQwanCore.getInstance().onStop();
	}
	
	public static void androidOnDestroy()
	{
		SQwanCore.getInstance().onDestroy();
	}
	
	public static void androidOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	public static void androidOnNewIntent(Intent intent)
	{
		SQwanCore.getInstance().onNewIntent(intent);
	}
	
	public static void globalInit()
	{
		// The second argument to registerFunction is looked up by name, so renaming any SDK_*
		// method requires the matching string here to change too.
		Log.d("Unity", "!!! globalInit");
		
		//注册供VC调用的各种接口，注册函数时，参数1为函数名，用于C#调用，参数2为JAVAE定义的函数，函数不可重载
		AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_OnEnterGame");
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
	}
	
	public static void SDK_Init()
	{
		// SQwanCore itself was already initialised by doInit; this call only derives the channel
		// values from its app config.
		setupChannelId();
	}
	
	private static void setupChannelId()
	{
		// For example, with Sdk "sq", partner "167" and refer "abc", Channel becomes
		// "Android_sq167" and From_Id becomes "167_abc". If the config cannot be read, the getters
		// return "", so the same values become "Android_sq" and "_".
		String gameId = getGameId();
		String partner = getPartner();
		String refer = getRefer();
		String sdk = AFSDK.getInstance().getValue("Sdk");
		AFSDK.getInstance().setValue("Channel", "Android_" + sdk + partner);
		Log.d("Unity", "!!! channel: " + AFSDK.getInstance().getValue("Channel"));
		AFSDK.getInstance().setValue("SDK_LOGIN_EXTRA", gameId);
		AFSDK.getInstance().setValue("From_Id", partner + "_" + refer);
		
		AFSDK.getInstance().setValue("SDK_Pid", partner);
	}
	
	/**
	 * Any exception or null result gives "", so callers can concatenate and call equals without
	 * null checks. The same holds for getPartner and getRefer.
	 */
	private static String getGameId()
	{
		String result = "";
		try
		{
			SQAppConfig sqAppConfig = SQwanCore.getInstance().getAppConfig();
			result = sqAppConfig.getGameid();
		}
		catch(Exception e)
		{
			Log.e("Unity", "!!! getGameId Exception e = " + e.toString());
			e.printStackTrace();
		}
		
		return result == null ? "" : result;
	}
	
	private static String getPartner()
	{
		String result = "";
		try
		{
			SQAppConfig sqAppConfig = SQwanCore.getInstance().getAppConfig();
			result = sqAppConfig.getPartner();
		}
		catch(Exception e)
		{
			Log.e("Unity", "!!! getPartner Exception e = " + e.toString());
			e.printStackTrace();
		}
		
		return result == null ? "" : result;
	}
	
	private static String getRefer()
	{
		String result = "";
		try
		{
			SQAppConfig sqAppConfig = SQwanCore.getInstance().getAppConfig();
			result = sqAppConfig.getRefer();
		}
		catch(Exception e)
		{
			Log.e("Unity", "!!! getRefer Exception e = " + e.toString());
			e.printStackTrace();
		}
		
		return result == null ? "" : result;
	}
	
	private static void initBugly()
	{
		// Uses mContext, so it depends on androidOnCreate having assigned it first.
		CrashReport.initCrashReport(mContext, "900023346", false);
	}
	
	private static void doInit()
	{
		initBugly();
		String appkey = AFSDK.getInstance().getValue("Custom_Appkey");
		SQwanCore.getInstance().init(mContext, appkey, new SQResultListener()
		{
			@Override
			public void onSuccess(Bundle bundle)
			{
				// Only the numeric code reaches AFSDK; the bundle on success and the code and
				// message on failure are dropped.
				AFSDK.getInstance().sendEmptyMessage(1000);
			}
			
			@Override
			public void onFailture(int code, String msg)
			{
				AFSDK.getInstance().sendEmptyMessage(1001);
			}
		});
		
		// Follows the same path as a successful SDK_Login: store the credentials, then verify them
		// one second later. A failure is ignored.
		SQwanCore.getInstance().setSwitchAccountListener(new SQResultListener()
		{
			@Override
			public void onSuccess(Bundle bundle)
			{
				AFSDK.getInstance().sendEmptyMessage(1008);
				
				mToken = bundle.getString("token");
				mGid = bundle.getString("gid");
				mPid = bundle.getString("pid");
				
				handler.sendEmptyMessageDelayed(CHECK_LOGIN, 1000);
			}
			
			@Override
			public void onFailture(int code, String msg)
			{
				
			}
		});
		
		// This callback carries no credentials, so it schedules SWITCH_ACCOUNT, which asks
		// SQwanCore for a new account through changeAccount.
		SQwanCore.getInstance().setBackToGameLoginListener(new SQResultListener()
		{
			@Override
			public void onSuccess(Bundle bundle)
			{
				AFSDK.getInstance().sendEmptyMessage(1008);
				
				handler.sendEmptyMessageDelayed(SWITCH_ACCOUNT, 1000);
			}
			
			@Override
			public void onFailture(int code, String msg)
			{
				
			}
		});
	}
	
	public static void SDK_Login()
	{
		Log.d("Unity", "!!! SDK_Login");
		if (!mLoginInProgress)
		{
			mLoginInProgress = true;
			SQwanCore.getInstance().login(mContext, new SQResultListener()
			{
				@Override
				public void onSuccess(Bundle bundle)
				{
					mLoginInProgress = false;
					AFSDK.getInstance().sendEmptyMessage(1008);
					
					mToken = bundle.getString("token");
					mGid = bundle.getString("gid");
					mPid = bundle.getString("pid");
					
					// Verification runs one second later on the handler, not directly inside the
					// SQwanCore callback.
					handler.sendEmptyMessageDelayed(CHECK_LOGIN, 1000);
				}
				
				@Override
				public void onFailture(int code, String msg)
				{
					mLoginInProgress = false;
					
					// A failed or cancelled login schedules another SDK_Login one second later, so
					// the login repeats until it succeeds.
					handler.sendEmptyMessageDelayed(LOGIN, 1000);
				}
			});
		}
	}
	
	private static void check_login()
	{
		// Sends a GET to Client_Url with operation CHECK_TOKEN and the stored credentials. A
		// missing "valid" or "uid" key throws inside the try block and is reported as 1003, the
		// same code as a rejected token or an HTTP failure.
		String url = AFSDK.getInstance().getValue("Client_Url");
		RequestParams params = new RequestParams();
		params.put("operation", "CHECK_TOKEN");
		params.put("token", mToken);
		params.put("gid", mGid);
		params.put("pid", mPid);
		HttpUtil.get(url, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Log.d("Unity", "!!! onSuccess response = " + response);
				try
				{
					if(response.getString("valid").equals("true"))
					{
						mUserId = response.getString("uid");
						String partner = getPartner();
						// For example, partner "167" and uid "9001" give Game_Sdk_Uid "167_9001".
						AFSDK.getInstance().setValue("Game_Sdk_Uid", partner + "_" + mUserId);
						AFSDK.getInstance().sendEmptyMessage(CHECK_LOGIN);
					}
					else
					{
						AFSDK.getInstance().sendEmptyMessage(1003);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					AFSDK.getInstance().sendEmptyMessage(1003);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				Log.d("Unity", "!!! onFailure response = " + errorResponse);
				AFSDK.getInstance().sendEmptyMessage(1003);
			}
		});
	}
	
	public static void SDK_CheckSession()
	{
		// Sends the same request as check_login but leaves mUserId unchanged, reporting only 1006
		// when the token is valid and 1007 otherwise.
		String url = AFSDK.getInstance().getValue("Client_Url");
		RequestParams params = new RequestParams();
		params.put("operation", "CHECK_TOKEN");
		params.put("token", mToken);
		params.put("gid", mGid);
		params.put("pid", mPid);
		HttpUtil.get(url, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Log.d("Unity", "!!! onSuccess response = " + response);
				try
				{
					if(response.getString("valid").equals("true"))
					{
						AFSDK.getInstance().sendEmptyMessage(1006);
					}
					else
					{
						AFSDK.getInstance().sendEmptyMessage(1007);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					AFSDK.getInstance().sendEmptyMessage(1007);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				Log.d("Unity", "!!! onFailure response = " + errorResponse);
				AFSDK.getInstance().sendEmptyMessage(1007);
			}
		});
	}
	
	public static void SDK_SwitchAccount()
	{
		// On success it verifies the new credentials immediately, without the one-second delay the
		// other paths use. On failure it falls back to the LOGIN retry loop.
		SQwanCore.getInstance().changeAccount(mContext, new SQResultListener()
		{
			@Override
			public void onSuccess(Bundle bundle)
			{
				mToken = bundle.getString("token");
				mGid = bundle.getString("gid");
				mPid = bundle.getString("pid");
				
				check_login();
			}
			
			@Override
			public void onFailture(int code, String msg)
			{
				handler.sendEmptyMessageDelayed(LOGIN, 1000);
			}
		});
	}
	
	public static void SDK_QuitDialog()
	{
		SQwanCore.getInstance().showExitDailog(mContext, new SQResultListener()
		{
			// Finishing the activity is the only action taken on confirmation; cancelling the
			// dialog leaves the game running.
			@Override
			public void onSuccess(Bundle bundle)
			{
				((Activity)mContext).finish();
			}
			
			@Override
			public void onFailture(int code, String msg)
			{
				
			}
		});
	}
	
	public static void SDK_EnterUserCenter()
	{
		// No user center is opened; the player only sees a toast message.
		AFSDK.getInstance().ToastMessage("请通过浮标操作");
	}

	/**
	 * Both Game_Charge_Money and Game_Role_Level go through Integer.parseInt, so an empty or
	 * non-numeric value throws NumberFormatException before the pay call is made.
	 */
	public static void SDK_ChargeCoin() {
		String moneyStr = AFSDK.getInstance().getValue(
				"Game_Charge_Money");
		int money = Integer.parseInt(moneyStr);
		String partner = getPartner();

		// 渠道167固定比例为2
		float rate = Float.parseFloat(partner.equals("167") ? "2" : AFSDK.getInstance().getValue(
				"Rate"));

		// Money 600 at rate 10 gives 6000, and the product name becomes "6000" plus the currency
		// name. The cast drops any fraction, so 15 at rate 1.5 gives 22, not 22.5.
		int game_money_num = (int) (money * rate);
		String game_money_name = AFSDK.getInstance().getValue(
				"Game_Money_Name");

		// 产品Id
		String cpid = AFSDK.getInstance().getValue(
				"Game_Charge_Cpid");
		// 产品名
		String product_name = game_money_num + game_money_name;

		String good_name = game_money_name;
		// 获取游戏服务器id
		String zoneId = AFSDK.getInstance().getValue(
				"Game_Server_Id");
		String zoneName = AFSDK.getInstance().getValue(
				"Game_Server_Name");
		// The extra pay field reuses the server id.
		String dext = zoneId;
		// 获取用户唯一id
		String userId = mUserId;

		// 获取角色名
		String roleName = AFSDK.getInstance().getValue(
				"Game_Role_Name");
		// 获取角色等级
		String roleLevel = AFSDK.getInstance().getValue("Game_Role_Level");
		
		// Integer division by 100 truncates, so both 650 and 600 give 6. dRate scales the rate by
		// 100, so rate 2 becomes 200.
		int payMoney = money / 100;
		int dRate = (int) (rate * 100);
		SQwanCore.getInstance().pay(mContext, cpid, product_name, good_name,
				zoneId, zoneName, dext, userId, roleName,
				Integer.parseInt(roleLevel), payMoney, dRate,
				new SQResultListener() 
		{
			// Both pay callbacks are empty, so no pay result is reported back through AFSDK.
			@Override
			public void onFailture(int flag, String msg) 
			{
				
			}

			@Override
			public void onSuccess(Bundle extras) 
			{
				
			}
		});
	}

	public static void SDK_OnRoleCreate() {
		// The stored level is forced to "1" before the info is built, so a new role is always
		// reported at level 1.
		AFSDK.getInstance().setValue("Game_Role_Level", "1");
		HashMap<String, String> info = getRoleInfo();
		// getRoleInfo returns null when a required field is missing, and then nothing is reported
		// to SQwanCore.
		if(info != null) SQwanCore.getInstance().creatRoleInfo(info);
	}
	
	public static void SDK_OnEnterGame() {
		HashMap<String, String> info = getRoleInfo();
		if(info != null) SQwanCore.getInstance().submitRoleInfo(info);
	}
	
	public static void SDK_OnRoleLevelUp() {
		HashMap<String, String> info = getRoleInfo();
		if(info != null) SQwanCore.getInstance().upgradeRoleInfo(info);
	}

	private static HashMap<String, String> getRoleInfo() {
		HashMap<String, String> info = null;
		//服务器id、服务器名称
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String zoneName = AFSDK.getInstance().getValue("Game_Server_Name");
		String roleCTime = AFSDK.getInstance().getValue("Game_Role_Create_Time");
		String pLevelTime = AFSDK.getInstance().getValue("Game_Role_Previous_Level_Time");
		String roleName = AFSDK.getInstance().getValue("Game_Role_Name");
		
		// All five values must be non-empty for info to be built; otherwise the method returns
		// null.
		if(!TextUtils.isEmpty(zoneId) 
				&& !TextUtils.isEmpty(zoneName) 
				&& !TextUtils.isEmpty(roleCTime) 
				&& !TextUtils.isEmpty(pLevelTime) 
				&& !TextUtils.isEmpty(roleName))
		{
			String pid = getPartner();//渠道id
			String roleId;//游戏服内角色ID
			// For partner "2", uid "9001" and role "Alice", roleId becomes "9001Alice". For every
			// other partner it is the uid alone, and it is null if no uid has been verified.
			if(pid.equals("2")) {
				roleId = mUserId + roleName;
			} else {
				roleId = mUserId;
			}
			String roleLevel = AFSDK.getInstance().getValue("Game_Role_Level");//角色等级、没有等级默认为1级
			if(TextUtils.isEmpty(roleLevel)) roleLevel = "1";
			String balance = AFSDK.getInstance().getValue("Game_Role_Money");//当前角色游戏币余额、没有为0
			if(TextUtils.isEmpty(balance)) balance = "0";
			String vip = AFSDK.getInstance().getValue("Game_Role_Vip_Level");//vip等级、没有为0
			if(TextUtils.isEmpty(vip)) vip = "0";
			// Unlike level, balance and vip, no default is applied here, so the party name is
			// passed on as read.
			String party = AFSDK.getInstance().getValue("Game_Role_Guild_Name");//角色仙盟名字、没有为空
			
			// Parsing and re-formatting normalise the text, so "0012" is sent as "12". A
			// non-numeric value throws NumberFormatException out of the calling SDK_On* method.
			long roleCreateTime = Long.parseLong(roleCTime);//角色创建时间
			long previousLevelTime = Long.parseLong(pLevelTime);//角色等级变化时间
			
			info = new HashMap<String, String>();
			info.put("serverId", zoneId);
			info.put("serverName", zoneName);
			info.put("roleId", roleId);
			info.put("roleName", roleName);
			info.put("roleLevel", roleLevel);
			info.put("balance", balance);
			info.put("partyName", party);
			info.put("vipLevel", vip);
			info.put("roleCTime", String.valueOf(roleCreateTime));
			info.put("roleLevelMTime", String.valueOf(previousLevelTime));
		}
		
		return info;
	}
}
