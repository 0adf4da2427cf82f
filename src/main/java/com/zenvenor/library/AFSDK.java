package com.zenvenor.library;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

/**
 * The bridge between the game's C# scripts and the channel class: functions called by name,
 * values shared both ways, and message codes sent back through the game's Handler.
 */
public class AFSDK
{
	/** The channel class; the library is shared by channels, so it is reached by name. */
	private static final String CHANNEL_CLASS = "com.zenvenor.sdk.SDK";
	private static final AFSDK instance = new AFSDK();
	
	private Activity mActivity = null;
	private Handler mHandler = null;
	private Class<?> mChannel = null;
	private Properties mValues = new Properties();
	private HashMap<String, Method> mFunctions = new HashMap<String, Method>();
	
	public static AFSDK getInstance()
	{
		return instance;
	}
	
	/**
	 * Called by the game's Activity in its onCreate. Loads the channel settings into the values,
	 * then calls the channel's androidOnCreate and globalInit, which register its functions.
	 */
	public void init(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
		mValues = new Properties();
		try (InputStream in = AFSDK.class.getClassLoader().getResourceAsStream("afsdk.properties"))
		{
			mValues.load(in);
			mChannel = Class.forName(CHANNEL_CLASS);
			mChannel.getMethod("androidOnCreate").invoke(null);
			mChannel.getMethod("globalInit").invoke(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public Context getContext()
	{
		return mActivity;
	}
	
	/**
	 * name is what the game calls; method names a static method of the channel class, which may
	 * not be overloaded.
	 */
	public void registerFunction(String name, String method)
	{
		for (Method m : mChannel.getMethods())
		{
			if (m.getName().equals(method)) mFunctions.put(name, m);
		}
		if (!mFunctions.containsKey(name)) Log.e("Unity", "!!! registerFunction: no method " + method);
	}
	
	/**
	 * Calls a registered function. An exception that the function throws reaches the caller.
	 */
	public void callFunction(String name, Object... args)
	{
		Method method = mFunctions.get(name);
		if (method == null)
		{
			Log.e("Unity", "!!! callFunction: not registered " + name);
			return;
		}
		try
		{
			method.invoke(null, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/** A key never set reads as "". */
	public String getValue(String key)
	{
		return mValues.getProperty(key, "");
	}
	
	public void setValue(String key, String value)
	{
		mValues.setProperty(key, value);
	}
	
	public void sendEmptyMessage(int what)
	{
		mHandler.sendEmptyMessage(what);
	}
	
	public void ToastMessage(final String text)
	{
		mActivity.runOnUiThread(() -> Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show());
	}
}
