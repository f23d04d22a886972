/*
 * Robolectric tests drive StartActivity, the login screen, through its real views. Each test may
 * first set default shared preferences, package meta-data or connectivity, then launches the
 * activity and fills and submits the form. It then checks dialogs, toasts, stored preferences, the
 * activity started next and the call-log database. Provisioning runs against a local
 * ProvisioningServer loaded from the stubs directory. Because the app handles the reply off the
 * main thread, idleUntil alternates sleeping with idling the main looper.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.galaxydialer.R;
import com.selsafen.db.CallLogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import provisioning.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static StartActivity launch() {
		// setup() takes the activity through create, start, resume and visible, so its views and
		// onCreate preference work are ready when this returns.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static String text(StartActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void submit(StartActivity activity, String user, String pass, String name, String op) {
		((EditText) activity.findViewById(R.id.username)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(pass);
		((EditText) activity.findViewById(R.id.dispName)).setText(name);
		((EditText) activity.findViewById(R.id.opTxt)).setText(op);
		// Tapping opButton is the only way the tests submit, so the fields must be set first; an
		// empty string leaves a field blank.
		activity.findViewById(R.id.opButton).performClick();
	}

	/** The reply comes on a background thread: idle the main looper until it has been handled. */
	private static void idleUntil(BooleanSupplier handled) throws InterruptedException {
		// The loop gives up after 200 rounds of 50 ms, about ten seconds, and does not fail by
		// itself; callers assert the outcome afterwards.
		for (int i = 0; i < 200 && !handled.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling runs the tasks the background reply has posted to the main thread, such as
			// toasts or starting MainActivity.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void awaitToast(String expected) throws InterruptedException {
		// getTextOfLatestToast is null before any toast, and expected.equals(null) is false, so
		// waiting simply goes on.
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	private static void takeNetworkAway() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the activity should treat the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void assertStartedMain(StartActivity activity) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// can be checked only once.
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensFormWithVersionBrandingAndVolumeBoost() {
		// The mic booster is switched on with a stored volume of "500", the speaker one left
		// unset; the test expects multipliers of 1.5 and 1.1 to follow.
		prefs().edit().putBoolean(SettingsActivity.Enable_mic_Vol_Booster, true)
				.putString(SettingsActivity.MIC_VOLUME, "500").commit();
		StartActivity activity = launch();

		assertEquals("Version Code: 1", text(activity, R.id.version));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.opTxt).getVisibility());
		// With no platinum meta-data, the semi-platinum flag is expected to be written as false
		// rather than left missing.
		assertFalse(prefs().getBoolean(StartActivity.PREF_SEMIPLATINUM, true));
		assertNull(prefs().getString(StartActivity.PREF_BGCOLOR, null));
		assertTrue(prefs().getBoolean(StartActivity.PREF_SETTINGS, false));
		assertTrue(SettingsActivity.enable_mic_vol_boost);
		assertFalse(SettingsActivity.enable_spk_vol_boost);
		assertEquals(1.5, SettingsActivity.volume_boost, 1e-9);
		assertEquals(1.1, SettingsActivity.spk_volume_boost, 1e-9);
	}

	@Test
	public void showPasswordSwitchesInputType() {
		StartActivity activity = launch();
		EditText password = activity.findViewById(R.id.password);
		CheckBox show = activity.findViewById(R.id.showpassword);

		show.performClick();
		// The first click shows the password and expects the bare password variation; the second
		// expects the text class combined with the password variation.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		show.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void autoLoginBoxIsStoredAtOnce() {
		CheckBox box = launch().findViewById(R.id.autologin);

		box.performClick();
		// Each click is expected to write AUTO_LOGIN at once, without any submit.
		assertTrue(prefs().getBoolean(StartActivity.AUTO_LOGIN, false));
		box.performClick();
		assertFalse(prefs().getBoolean(StartActivity.AUTO_LOGIN, true));
	}

	@Test
	public void missingFieldsShowDialogsAndSendNothing() {
		StartActivity activity = launch();
		String[][] cases = {
				{"", "secret", "Ann", "1001", "Please enter credentials !"},
				{"ann", "secret", "", "1001", "Please enter display Name !"},
				{"ann", "secret", "Ann", "", "Please enter opcode !"}};
		// The same activity is reused, and each case blanks a different required field and expects
		// its own alert message.
		for (String[] c : cases) {
			submit(activity, c[0], c[1], c[2], c[3]);
			assertEquals(c[4], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// None of the rejected submits may store an opcode or leave the screen.
		assertNull(prefs().getString(StartActivity.OPCODE, null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void returningUserGetsFormFilledOrIsLoggedInStraightAway() {
		prefs().edit().putString(StartActivity.OPCODE, "1001").putString(StartActivity.PREF_DISP_NAME, "Ann")
				.putString(StartActivity.PREF_USERNAME, "ann").putString(StartActivity.PREF_PASSWORD, "secret")
				.commit();
		StartActivity activity = launch();
		assertEquals("1001", text(activity, R.id.opTxt));
		assertEquals("Ann", text(activity, R.id.dispName));
		assertEquals("ann", text(activity, R.id.username));
		assertEquals("secret", text(activity, R.id.password));
		// Stored credentials only fill the form while AUTO_LOGIN is unset.
		assertFalse(activity.isFinishing());

		prefs().edit().putBoolean(StartActivity.AUTO_LOGIN, true).commit();
		// Once AUTO_LOGIN is set, a fresh launch is expected to open MainActivity and finish
		// without showing the form.
		assertStartedMain(launch());
	}

	@Test
	public void fixedOpcodeBrandHidesFieldAndSubmitsItsOpcode() {
		Context app = RuntimeEnvironment.getApplication();
		// Meta-data is changed on the shadow package info before launch, so the activity reads
		// "platinum" and "op" from it as it starts.
		android.os.Bundle metaData = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		metaData.putString("platinum", "true");
		metaData.putString("op", "3003");
		// No server is started and the network is removed, yet submitting with an empty opcode
		// field is still expected to store 3003.
		takeNetworkAway();
		StartActivity activity = launch();

		assertEquals(View.GONE, activity.findViewById(R.id.opTxt).getVisibility());
		assertTrue(prefs().getBoolean(StartActivity.PREF_SEMIPLATINUM, false));
		submit(activity, "ann", "secret", "Ann", "");
		assertEquals("3003", prefs().getString(StartActivity.OPCODE, null));
	}

	@Test
	public void backGoesHome() {
		StartActivity activity = launch();
		activity.onBackPressed();

		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void submitProvisionsFromServerAndOpensMain() throws Exception {
		ProvisioningServer server = new ProvisioningServer("stubs").start();
		try {
			StartActivity activity = launch();
			submit(activity, "ann", "secret", "Ann", "2002");
			// Finishing is the sign that the reply was handled and MainActivity was started.
			idleUntil(activity::isFinishing);
			// Exactly one request is expected, for the typed opcode.
			assertEquals("[2002]", server.opcodesSeen.toString());
			assertStartedMain(activity);
		} finally {
			server.stop();
		}
		SharedPreferences p = prefs();
		assertEquals("10.20.0.5", p.getString(StartActivity.PREF_HOST, null));
		assertEquals("5070", p.getString(StartActivity.PREF_PORT, null));
		assertEquals("10.20.0.6", p.getString(StartActivity.OUTBOUND_HOST, null));
		assertEquals("5090", p.getString(StartActivity.OUTBOUND_PORT, null));
		// No header text is expected to be saved for this opcode.
		assertNull(p.getString(StartActivity.HEADER_TEXT, null));
		assertEquals("Call more, pay less", p.getString(StartActivity.FOOTER_TEXT, null));
		assertEquals("vos", p.getString(StartActivity.SWITCH_TYPE, null));
		assertEquals("https://beta.test/bal", p.getString("BALANCEURL", null));
		// Reading back through a new helper opens the same calllog.db, showing the opcode was
		// saved on success; try-with-resources closes the cursor and the helper.
		try (CallLogHelper helper = new CallLogHelper(RuntimeEnvironment.getApplication());
				Cursor c = helper.getReadableDatabase().rawQuery("SELECT opcode FROM opcode", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("2002", c.getString(0));
		}
	}

	@Test
	public void provisioningErrorsShowToasts() throws Exception {
		ProvisioningServer server = new ProvisioningServer("stubs").start();
		StartActivity activity = launch();
		try {
			// A second activity sends the first request, so activity keeps its own state for the
			// later checks. The server decodes "12&34" as one opcode that is not all digits and
			// answers code 400, which is expected to give the Brand Pin toast.
			submit(launch(), "ann", "secret", "Ann", "12&34");
			awaitToast("Sorry, Cannot obtain Brand Pin");
			// The latest dialog is expected to be closed once the failure toast shows.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			submit(activity, "ann", "secret", "Ann", "9999");
			// This opcode is all digits but is expected to give the other failure reply and the
			// "Invalid opcode!" toast.
			awaitToast("Invalid opcode!");
			assertEquals("[12&34, 9999]", server.opcodesSeen.toString());
		} finally {
			server.stop();
		}
		// The failed submit is expected to clear the opcode field and keep the user on the login
		// screen.
		assertEquals("", text(activity, R.id.opTxt));
		assertFalse(activity.isFinishing());

		// With the server stopped, the request cannot be answered, and the same Brand Pin toast is
		// expected.
		submit(launch(), "ann", "secret", "Ann", "1001");
		awaitToast("Sorry, Cannot obtain Brand Pin");

		takeNetworkAway();
		submit(launch(), "ann", "secret", "Ann", "1001");
		// The offline toast is checked without idling, so it must be shown during the click
		// itself, before any request.
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
	}
}
