/*
 * Shows a sign-in form for username, password, display name and operator code, saves the entries
 * to the default shared preferences, and sends the code to a provisioning server to get connection
 * settings before opening MainActivity. onCreate restores saved values and reads manifest
 * meta-data, and goes straight to MainActivity when auto-login is on and a code is already stored.
 * submit checks the fields in a fixed order and passes the code to getOpCode. getOpCode makes the
 * request on a worker thread, decodes a Base64 JSON reply, and writes host, port and related
 * values to preferences on the UI thread. Instance fields carry values between the worker thread
 * and the UI callbacks.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galaxydialer.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.utils.HTTP_Post;

import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONObject;

public class StartActivity extends Activity {
	/**
	 * Keys into the default shared preferences. Stored values are found only by these exact
	 * strings, so changing a value leaves data saved under the old string unread.
	 */
	public static String PREF_PORT = "userName_port";
	public static String PREF_HOST = "user_host";
	public static String OUTBOUND_HOST = "outbound_host";
	public static String OUTBOUND_PORT = "outbound_port";
	public static String FOOTER_TEXT = "footer_text";
	public static String HEADER_TEXT = "header_text";
	public static String AUTO_LOGIN = "user_autologin";
	public static String REALM = "realm";
	public static String SWITCH_TYPE = "switch_type";
	public static String BALANCEURL = "balance_url";
	public static String OPCODE = "opcode";
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_DISP_NAME = "display_name";
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_BGCOLOR = "bgColor";
	public static String PREF_SETTINGS = "settings";
	EditText username;
	EditText password;
	EditText opCode;
	EditText displayName;
	Button submit;
	/**
	 * Assigned the application context in onCreate, so it stays null until this activity has been
	 * created once.
	 */
	public static Context startActivity;
	SharedPreferences sharedPreferences = null;
	CallLogHelper callLogHelper;
	ProgressDialog pd;
	/**
	 * Stored host. It is loaded in onCreate and replaced in getOpCode by the value just saved from
	 * the server reply.
	 */
	String host = null;

	String footer = null;
	String realm = null;
	String header = null;
	/**
	 * port, footer and header are written by the worker thread in getOpCode and read later in its
	 * UI-thread callback.
	 */
	String port = null;
	String opcodeVal = null;
	String user = null;
	String pass = null;
	String dispName = null;

	/**
	 * Alphabet for getRandomString: ten digits plus 26 lowercase letters, 36 characters in all.
	 */
	private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

	boolean autologin = false;
	private CheckBox auto_login = null;
	private CheckBox showpassword = null;
	/**
	 * Non-null only when the "platinum" meta-data is "true". In that case it replaces the typed
	 * code in submit, and the code field stays hidden.
	 */
	String fixedOpcode = null;
	String brand = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);
		// Allows all operations, network access included, on the main thread under StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		startActivity = getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		host = sharedPreferences.getString(PREF_HOST, null);
		opcodeVal = sharedPreferences.getString(OPCODE, null);
		username = findViewById(R.id.username);
		password = findViewById(R.id.password);
		auto_login = findViewById(R.id.autologin);
		showpassword = findViewById(R.id.showpassword);
		submit = findViewById(R.id.opButton);
		opCode = findViewById(R.id.opTxt);
		displayName = findViewById(R.id.dispName);

		TextView version = findViewById(R.id.version);
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionNumber = pinfo.versionCode;

			version.setText("Version Code: " + versionNumber);

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Auto-login flag saved by the checkbox listener or by submit. Together with a stored
		// code, it decides the early jump to MainActivity below.
		autologin = sp.getBoolean(AUTO_LOGIN, false);

		user = sp.getString(PREF_USERNAME, "");
		pass = sp.getString(PREF_PASSWORD, "");
		dispName = sp.getString(PREF_DISP_NAME, "");

		SettingsActivity.enable_mic_vol_boost = sp.getBoolean(
				SettingsActivity.Enable_mic_Vol_Booster, false);
		SettingsActivity.enable_spk_vol_boost = sp.getBoolean(
				SettingsActivity.Enable_spk_Vol_Booster, false);
		// Example: a stored "100" gives 100 / 1000 + 1 = 1.1, and "500" gives 1.5. The value is
		// kept as a String, so text that is not a number throws NumberFormatException here.
		SettingsActivity.volume_boost = Double.parseDouble(sp.getString(
				SettingsActivity.MIC_VOLUME, "100")) / 1000 + 1D;
		SettingsActivity.spk_volume_boost = Double.parseDouble(sp.getString(
				SettingsActivity.SPK_VOLUME, "100")) / 1000 + 1D;

		callLogHelper = new CallLogHelper(StartActivity.this);

		// Checked sets only the password variation flag. Unchecked sets the text class combined
		// with the password variation.
		showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		// Saves the checkbox state at once, so the flag persists even if submit is never pressed.
		auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(StartActivity.this);
				SharedPreferences.Editor editor = sharedPref.edit();

				if (isChecked) {
					editor.putBoolean(AUTO_LOGIN, true);
					editor.commit();
					editor.apply();
				} else {
					editor.putBoolean(AUTO_LOGIN, false);
					editor.commit();
					editor.apply();
				}
			}
		});

		String bgColor, semiplatinum, setting;
		try {
			ApplicationInfo ai = getApplicationContext()
					.getPackageManager().getApplicationInfo(
							getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			// get on a missing key returns null, and the toString call then throws
			// NullPointerException, which the NameNotFoundException catch does not handle. The
			// manifest must therefore define bgColor, platinum, brand and settings, and also op
			// when platinum is "true".
			bgColor = ai.metaData.get("bgColor").toString();
			semiplatinum = ai.metaData.get("platinum").toString()
					.trim();
			brand = ai.metaData.getString("brand").toString();
			setting = ai.metaData.get("settings").toString().trim();

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(StartActivity.this);
			SharedPreferences.Editor editor = sharedPref.edit();

			if (semiplatinum.equals("true")) {
				fixedOpcode = ai.metaData.get("op").toString();
				editor.putBoolean(PREF_SEMIPLATINUM, true);
				editor.commit();
				editor.apply();
			} else {
				editor.putBoolean(PREF_SEMIPLATINUM, false);
				editor.commit();
				editor.apply();
			}

			// The literal text "null" counts as no colour. Putting null into a SharedPreferences
			// editor removes the key.
			if (bgColor == null || bgColor.equals("null")) {
				editor.putString(PREF_BGCOLOR, null);
				editor.commit();
				editor.apply();
			} else {
				editor.putString(PREF_BGCOLOR, bgColor);
				editor.commit();
				editor.apply();
			}
			// With a fixed code the user cannot type one, so the input field is hidden.
			if (fixedOpcode != null) {
				opCode.setVisibility(View.GONE);
			}
			if (setting.equals("true")) {
				editor.putBoolean(PREF_SETTINGS, true);
				editor.commit();
				editor.apply();
			} else {
				editor.putBoolean(PREF_SETTINGS, false);
				editor.commit();
				editor.apply();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		// Needs both the flag and a code saved by an earlier submit. finish() does not return from
		// onCreate, so the form below is still filled.
		if (autologin && opcodeVal != null) {
			finish();
			startActivity(new Intent(StartActivity.this, MainActivity.class));
		}

		// A stored code means submit has succeeded before, so the saved display name and
		// credentials are restored into the form.
		if (opcodeVal != null) {
			opCode.setText(opcodeVal);
			displayName.setText(dispName);
			username.setText(user);
			password.setText(pass);
		}

	}

	/**
	 * Takes a View, matching the signature of a layout-declared click handler. Checks run in
	 * order: empty username or password first, then empty display name, then empty code. Each
	 * failure shows a dialog the user must dismiss with OK.
	 */
	public void submit(View view) {
		String op = null;
		if (fixedOpcode != null) {

			op = fixedOpcode;
		} else {
			op = opCode.getText().toString();
		}
		if (!(username.getText().toString().equals(""))
				&& !(password.getText().toString().equals(""))) {
			if (displayName.getText().toString().equals("")) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);
				// set title
				alertDialogBuilder.setTitle("Info");

				// set dialog message
				alertDialogBuilder
						.setMessage("Please enter display Name !")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

									}
								});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			} else {
				// Reached with a typed code only when fixedOpcode is null; a fixed code from
				// meta-data is used as it is.
				if (op.equals("")) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							this);
					// set title
					alertDialogBuilder.setTitle("Info");

					// set dialog message
					alertDialogBuilder
							.setMessage("Please enter opcode !")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				} else {
					// Every form value is saved before the network call, so the entries persist
					// even if the server later rejects the code.
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(StartActivity.this);
					SharedPreferences.Editor editor = sharedPref.edit();

					editor.putString(OPCODE, op);

					editor.putString(PREF_DISP_NAME, displayName.getText()
							.toString());

					editor.putString(PREF_USERNAME, username.getText()
							.toString());
					editor.putString(PREF_PASSWORD, password.getText()
							.toString());
					if (auto_login.isChecked()) {
						editor.putBoolean(AUTO_LOGIN, true);
					} else {
						editor.putBoolean(AUTO_LOGIN, false);
					}
					editor.commit();
					editor.apply();
					// Reads back through the sharedPreferences field, which holds the same default
					// preferences as the editor above.
					if (SettingsActivity.LOG)
						Log.e("*********************",
								sharedPreferences.getString(PREF_USERNAME, "")
										.toString());
					getOpCode(op);
				}
			}
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// set title
			alertDialogBuilder.setTitle("Info");

			// set dialog message
			alertDialogBuilder
					.setMessage("Please enter credentials !")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}

	}

	/**
	 * Each of the n characters is drawn uniformly from the 36-character alphabet using a new
	 * Random. For example, n = 7 gives something like "k3x9a0q", and n = 0 gives an empty string.
	 */
	private static String getRandomString(final int sizeOfRandomString) {
		final Random random = new Random();
		final StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random
					.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	/**
	 * Records the code through callLogHelper and shows a progress dialog. With no connected
	 * network it dismisses the dialog and shows a toast without sending a request. Otherwise it
	 * sends the request on a worker thread, and every outcome dismisses the dialog.
	 */
	protected void getOpCode(final String opcodeVal) {
		callLogHelper.insertOpcode(opcodeVal);

		pd = new ProgressDialog(StartActivity.this);

		pd.setMessage("Please wait loading...");
		pd.show();

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connection = connManager.getActiveNetworkInfo();

		if (connection != null && connection.isConnected()
				&& connection.isAvailable()) {
			// The request blocks, so it runs off the UI thread. All view and preference work that
			// follows is posted back with runOnUiThread.
			new Thread(new Runnable() {
				public void run() {
					try {
						// Random parameter pairs pad the query around the opcode
						String re = HTTP_Post
								.getData("https://provisioning.example/lookup/greet?os=android&"
										+ getRandomString(7)
										+ "="
										+ getRandomString(6)
										+ "&opcode="
										+ URLEncoder.encode(opcodeVal, "UTF-8")
										+ "&"
										+ getRandomString(9)
										+ "="
										+ getRandomString(9));
						// The reply body must be Base64 of UTF-8 JSON. A malformed body throws
						// here and ends in the outer catch, which shows the "Cannot obtain Brand
						// Pin" toast.
						byte[] data = Base64.decode(re, Base64.DEFAULT);
						String text = new String(data, "UTF-8");
						if (SettingsActivity.LOG)
							Log.e("Result for opcode JSON ", text);
						JSONObject json_data = new JSONObject(text);

						// The code is compared as a string. "200" means success, "500" means the
						// code was rejected, and any other value is thrown into the generic error
						// path.
						if (json_data.getString("code").equals("200")) {
							JSONObject jData = json_data
									.getJSONObject("data");
							// footer and header are assigned only when the value is not the
							// literal "null". Otherwise they keep their earlier value, which is
							// null on a fresh screen, and a null put then removes the key.
							if (!jData.getString("f").trim().equals("null"))
								footer = jData.getString("f").trim();
							final String sType = jData.getString("s").trim();
							// getString throws JSONException when a key is missing, so a reply
							// without all of f, s, ouI, b, p, ouP, h and i fails as a whole.
							final String outboundIp = jData.getString("ouI").trim();
							final String balanceURL = jData.getString("b")
									.trim();
							port = jData.getString("p").trim();
							final String outboundPort = jData.getString("ouP").trim();
							if (!jData.getString("h").trim().equals("null"))
								header = jData.getString("h").trim();
							final String ip = jData.getString("i").trim();

							StartActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									try {
										SharedPreferences sharedPref = PreferenceManager
												.getDefaultSharedPreferences(StartActivity.this);
										SharedPreferences.Editor editor = sharedPref
												.edit();
										editor.putString(PREF_PORT, port);
										editor.putString(PREF_HOST, ip);
										editor.putString(OUTBOUND_HOST, outboundIp);
										editor.putString(OUTBOUND_PORT, outboundPort);
										editor.putString(
												StartActivity.FOOTER_TEXT,
												footer);
										editor.putString(
												StartActivity.HEADER_TEXT,
												header);
										editor.putString(
												StartActivity.SWITCH_TYPE,
												sType);
										// This key is the literal "BALANCEURL", not the value of
										// the BALANCEURL constant ("balance_url"). Code that reads
										// the balance URL must use this same literal.
										editor.putString("BALANCEURL",
												balanceURL);
										editor.commit();
										editor.apply();

										if (SettingsActivity.LOG) {
											Log.e("User port is:",
													sharedPreferences.getString(
															PREF_PORT, ""));
											Log.e("User ip is:",
													sharedPreferences.getString(
															PREF_HOST, ""));
											Log.e("OUTbound port is:",
													sharedPreferences.getString(
															OUTBOUND_PORT, ""));
											Log.e("Outbound ip is:",
													sharedPreferences.getString(
															OUTBOUND_HOST, ""));
											Log.e("Stype:", sType);
										}
										// ip was just stored under PREF_HOST, so host is the
										// server's "i" value and MainActivity is opened.
										host = sharedPreferences.getString(
												PREF_HOST, null);

										if (host != null) {

											finish();
											startActivity(new Intent(
													StartActivity.this,
													MainActivity.class));
										}

										// Already on the UI thread, so this only queues the
										// dismissal to run after the current callback.
										if (pd != null) {

											StartActivity.this
													.runOnUiThread(new Runnable() {
														public void run() {
															pd.dismiss();
														}
													});
										}

										// Closes this screen after a successful reply in every
										// case, whether or not MainActivity was started.
										finishscreen();
									} catch (Exception e) {

										if (pd != null) {

											StartActivity.this
													.runOnUiThread(new Runnable() {
														public void run() {
															pd.dismiss();
														}
													});
										}

										Log.e("ERROR", e.toString());
										e.printStackTrace();
									}
								}
							});

						} else if (json_data.getString("code").equals("500")) {

							StartActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (pd != null) {

										StartActivity.this
												.runOnUiThread(new Runnable() {
													public void run() {
														pd.dismiss();
													}
												});
									}

									Toast.makeText(
											StartActivity.this
													.getApplicationContext(),
											"Invalid opcode!",
											Toast.LENGTH_LONG).show();
									// Clears the rejected code and shows the submit button again.
									// When the code is fixed by meta-data, the field stays hidden,
									// so the user cannot change it.
									opCode.setText("");
									submit.setVisibility(View.VISIBLE);
									if (fixedOpcode != null)
										opCode.setVisibility(View.GONE);
									else
										opCode.setVisibility(View.VISIBLE);
								}
							});
						} else {
							throw new Exception("Unexpected code "
									+ json_data.getString("code"));
						}
					} catch (Exception e) {
						Log.e("Error", e.toString());
						StartActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (pd != null) {

									StartActivity.this
											.runOnUiThread(new Runnable() {
												public void run() {
													pd.dismiss();
												}
											});
								}
								Toast.makeText(
										StartActivity.this
												.getApplicationContext(),
										"Sorry, Cannot obtain Brand Pin",
										Toast.LENGTH_LONG).show();
							}
						});

					}
				}
			}).start();
		} else {
			// Runs on the UI thread, so the dialog shown above is dismissed at once.
			pd.dismiss();

			Toast.makeText(getApplicationContext(),
					"Please Check your Internet Connection", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void finishscreen() {
		finish();
	}

	/**
	 * Closes the database helper and dismisses any open progress dialog before the window goes
	 * away, so a late dismissal from the worker finds no live window.
	 */
	@Override
	public void onDestroy() {
		callLogHelper.close();
		if (pd != null)
			pd.dismiss();

		super.onDestroy();
	}

	/**
	 * Back opens the home screen in a new task instead of finishing, so this activity stays on its
	 * task's stack.
	 */
	@Override
	public void onBackPressed() {

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
}
