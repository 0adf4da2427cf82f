/*
 * Drives the channel's jobs through the real Activity and AFSDK, and checks two kinds of output.
 * One is the message codes that reached the game's Handler. The other is the calls SQwanCore
 * logged. Each test starts a new LoginServer and a set-up GameActivity, and GameRunner.settle lets
 * queued work finish. Tests that need delayed work to happen at a set time use advance instead,
 * which moves the looper clock.
 */
package com.zenvenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sqwan.msdk.SQwanCore;
import com.zenvenor.example.GameActivity;
import com.zenvenor.example.GameRunner;
import com.zenvenor.library.AFSDK;
import com.zenvenor.server.LoginServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each job as the game starts it: the game's Activity, AFSDK's calls by name, both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SDKTest
{
	private LoginServer server;
	private ActivityController<GameActivity> game;
	
	@Before
	public void start() throws Exception
	{
		// Port 0 picks a free port, so the tests do not fight over a fixed one.
		server = new LoginServer(0);
		game = Robolectric.buildActivity(GameActivity.class).setup();
		// This has to come after setup, because init replaces the values with a fresh load of
		// afsdk.properties. A Client_Url set earlier would be lost.
		AFSDK.getInstance().setValue("Client_Url", server.getUrl());
		// Lets the startup work finish, so each test begins with the code 1000 already in the log.
		GameRunner.settle();
	}
	
	@After
	public void stop()
	{
		server.stop();
		// getAppConfig reads sq.partner on every call, so a value left set here would change the
		// uids and charges in later tests.
		System.clearProperty("sq.partner");
	}
	
	/** Plays the calls as the runner does; the looper runs after each call that is not a value. */
	private void play(String... calls) throws InterruptedException
	{
		for (String call : calls)
		{
			GameRunner.play(game.get(), call);
			// setValue takes effect at once, so settling after a Key=Value call would only waste
			// looper time.
			if (!call.contains("=")) GameRunner.settle();
		}
	}
	
	private static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}
	
	/** The message codes that reached the game, e.g. "[1000, 1008]". */
	private static String codes()
	{
		// For example, the logs "message 1000" and "message 1008" become "[message 1000, message
		// 1008]" and then "[1000, 1008]".
		return logs("Game").toString().replace("message ", "");
	}
	
	/** The log line of SQwanCore's last call that starts with name, or "". */
	private static String sq(String name)
	{
		String found = "";
		// The loop overwrites found on each match, so the last matching line wins.
		for (String line : logs("SQwanCore")) if (line.startsWith(name)) found = line;
		return found;
	}
	
	/** The uid of the last account that SQwanCore signed in. */
	private static String account()
	{
		// From "account 10001 token ..." this takes "10001". If no account line was logged, sq
		// returns "" and the index 1 throws.
		return sq("account").split(" ")[1];
	}
	
	/** The Game_Sdk_Uid that the last account signed in by SQwanCore should give. */
	private static String uid()
	{
		// With sq.partner unset and account 10001, this gives "1_10001".
		return System.getProperty("sq.partner", "1") + "_" + account();
	}
	
	private static void failSQwanInit()
	{
		// SQwanCore.init treats an empty appkey as failure, so later sign-ins fail with "not
		// initialised".
		AFSDK.getInstance().setValue("Custom_Appkey", "");
		SDK.androidOnCreate();
	}
	
	private static void advance(int seconds)
	{
		// idleFor runs the tasks that fall due within the time given, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
	
	@Test
	public void startInitialisesSQwanOrFailsWithoutAppkey() throws Exception
	{
		assertEquals("[1000]", codes());
		assertEquals(Arrays.asList("init appkey=sq-appkey", "onStart", "onResume"), logs("SQwanCore"));
		failSQwanInit();
		GameRunner.settle();
		assertEquals("[1000, 1001]", codes());
	}
	
	@Test
	public void lifecycleReachesSQwan()
	{
		game.pause().stop().restart().newIntent(new Intent());
		game.get().startActivityForResult(new Intent("pick"), 7);
		// RESULT_OK is -1, so SQwanCore logs "onActivityResult 7 -1".
		shadowOf(game.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
		game.destroy();
		for (String call : new String[] { "onPause", "onStop", "onRestart", "onNewIntent", "onActivityResult 7 -1", "onDestroy" })
			assertEquals(call, sq(call));
	}
	
	@Test
	public void initSetsChannelValues() throws Exception
	{
		play("Fun_Init");
		assertEquals("Android_sq1", AFSDK.getInstance().getValue("Channel"));
		assertEquals("1_0", AFSDK.getInstance().getValue("From_Id"));
		assertEquals("1001", AFSDK.getInstance().getValue("SDK_LOGIN_EXTRA"));
		assertEquals("1", AFSDK.getInstance().getValue("SDK_Pid"));
	}
	
	@Test
	public void loginChecksTokenAndSetsUid() throws Exception
	{
		play("Fun_Login");
		assertEquals("[1000, 1008, 1002]", codes());
		assertEquals(uid(), AFSDK.getInstance().getValue("Game_Sdk_Uid"));
	}
	
	@Test
	public void failedLoginIsTriedAgainASecondLater()
	{
		failSQwanInit();
		AFSDK.getInstance().callFunction("Fun_Login");
		advance(1);
		// Two "login" lines are expected: the first try, and the retry one second later.
		assertEquals(2, logs("SQwanCore").stream().filter("login"::equals).count());
	}
	
	@Test
	public void unreachableServerFailsTheChecks() throws Exception
	{
		// With the server gone, both token checks fail, which the test expects as 1003 and 1007.
		server.stop();
		play("Fun_Login", "Fun_CheckSession");
		assertEquals("[1000, 1008, 1003, 1007]", codes());
	}
	
	@Test
	public void checkSessionAfterLoginIsValid() throws Exception
	{
		play("Fun_Login", "Fun_CheckSession");
		assertEquals("[1000, 1008, 1002, 1006]", codes());
	}
	
	@Test
	public void checkSessionBeforeLoginIsNotValid() throws Exception
	{
		Field token = SDK.class.getDeclaredField("mToken");
		token.setAccessible(true);
		token.set(null, null); // as in a fresh process, no login yet
		play("Fun_CheckSession");
		assertEquals("[1000, 1007]", codes());
	}
	
	@Test
	public void switchAccountChecksTheNextAccount() throws Exception
	{
		play("Fun_Login", "Fun_SwitchAccount");
		assertEquals("[1000, 1008, 1002, 1002]", codes());
		assertEquals(uid(), AFSDK.getInstance().getValue("Game_Sdk_Uid"));
	}
	
	@Test
	public void failedSwitchAccountFallsBackToLogin()
	{
		failSQwanInit();
		AFSDK.getInstance().callFunction("Fun_SwitchAccount");
		assertEquals("", sq("login"));
		advance(1);
		assertEquals("login", sq("login"));
	}
	
	@Test
	public void floatingSwitchAccountChecksASecondLater() throws Exception
	{
		SQwanCore.getInstance().floatSwitchAccount();
		// idle runs only the tasks due now, so only 1008 has arrived. The later settle lets the
		// delayed check and its HTTP reply through.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1000, 1008]", codes());
		GameRunner.settle();
		assertEquals("[1000, 1008, 1002]", codes());
		assertEquals(uid(), AFSDK.getInstance().getValue("Game_Sdk_Uid"));
	}
	
	@Test
	public void floatingBackToGameLoginChangesAccountASecondLater()
	{
		SQwanCore.getInstance().floatBackToGameLogin();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1000, 1008]", codes());
		assertEquals("", sq("changeAccount"));
		advance(1);
		assertEquals("changeAccount", sq("changeAccount"));
	}
	
	@Test
	public void quitDialogFinishesOnConfirmOnly() throws Exception
	{
		// Cancel comes first, because confirming finishes the Activity and a second round would
		// then start from a finishing Activity.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE })
		{
			play("Fun_QuitDialog");
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			GameRunner.settle();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, game.get().isFinishing());
		}
	}
	
	@Test
	public void enterUserCenterToasts() throws Exception
	{
		play("Fun_EnterUserCenter");
		assertEquals("请通过浮标操作", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void chargeSendsTheOrder() throws Exception
	{
		play("Game_Charge_Money=600", "Game_Money_Name=Gold", "Game_Role_Level=3", "Fun_Charge");
		// The expected numbers fit money = 600 / 100 = 6 and product = 6 × rate 1000 = 6000.
		assertTrue(sq("pay"), sq("pay").contains("product=6000Gold good=Gold"));
		assertTrue(sq("pay"), sq("pay").endsWith("level=3 money=6 rate=1000"));
	}
	
	@Test
	public void chargeRules() throws Exception
	{
		System.setProperty("sq.partner", "167");
		play("Game_Charge_Money=600", "Game_Money_Name=Gold", "Game_Role_Level=3", "Fun_Charge");
		// The same fit with rate 200 gives 6 × 200 = 1200.
		assertTrue(sq("pay"), sq("pay").contains("product=1200Gold") && sq("pay").endsWith("rate=200"));
		// "6OO" uses the letter O, so parsing it throws. callFunction rethrows that
		// RuntimeException unwrapped.
		AFSDK.getInstance().setValue("Game_Charge_Money", "6OO");
		assertThrows(NumberFormatException.class, () -> AFSDK.getInstance().callFunction("Fun_Charge"));
	}
	
	private static final String[] ROLE = { "Game_Server_Id=3", "Game_Server_Name=S3", "Game_Role_Create_Time=100",
			"Game_Role_Previous_Level_Time=200", "Game_Role_Name=Ann", "Game_Role_Level=7" };
	
	@Test
	public void roleReportsSendTheRole() throws Exception
	{
		play("Fun_Login");
		play(ROLE);
		play("Fun_OnEnterGame", "Fun_OnRoleLevelUp", "Fun_OnRoleCreate");
		assertTrue(sq("submitRoleInfo"), sq("submitRoleInfo").contains("roleId=" + account() + ","));
		assertTrue(sq("upgradeRoleInfo"), sq("upgradeRoleInfo").contains("roleLevel=7"));
		assertTrue(sq("creatRoleInfo"), sq("creatRoleInfo").contains("roleLevel=1"));
	}
	
	@Test
	public void roleReportRules() throws Exception
	{
		System.setProperty("sq.partner", "2");
		play("Fun_Login");
		play(ROLE);
		// "Game_Role_Create_Time=" splits into the key and "", so the value is set to the empty
		// string, not skipped.
		play("Game_Role_Create_Time=", "Fun_OnEnterGame");
		assertEquals("", sq("submitRoleInfo"));
		play("Game_Role_Create_Time=100", "Fun_OnEnterGame");
		// Under partner 2 the expected roleId is the account followed directly by the role name.
		// Under partner 1 it is the account followed by a comma.
		assertTrue(sq("submitRoleInfo"), sq("submitRoleInfo").contains("roleId=" + account() + "Ann"));
	}
}
