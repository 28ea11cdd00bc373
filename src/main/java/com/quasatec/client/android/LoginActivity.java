/*
 * Runs the sign-in screen, which has a login form and a registration form in a sliding drawer.
 * Both forms send a JSON request through QuasatecAsyncTask and handle the reply in its doWork
 * callback. onCreate sets preference defaults, starts analytics and the update check, then binds
 * both forms. onConfigurationChanged reloads the layout and must rebind both forms in the same
 * way, because every view field is looked up again with findViewById. A login reply saves the
 * credentials to the default SharedPreferences, copies the response into BcEnv and starts the
 * intro or home screen with the raw JSON as an extra.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.BcHappeningItem;
import com.quasatec.client.android.util.BcUser;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.QuasatecUtil;
import com.quasatec.client.android.util.MD5;
import com.quasatec.client.android.util.ToastUtil;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText txtUserName;
	private EditText txtPassword;
	private Button btnLogin;
	private Button btnGuest;

	/**
	 * Decides whether a login stores the password hash. Its state is saved under "remember" and
	 * restored on the next launch.
	 */
	private CheckBox chkRemember;

	private Button btnAgreement;
	/**
	 * Holds the registration form and is closed after a register reply.
	 */
	private SlidingDrawer drawer;
	private EditText txtRegUsername;
	private EditText txtRegPassword;
	private EditText txtRegPassword2;
	private EditText txtRegEmail;
	private EditText txtRegInvitationCode;
	private Button btnRegister;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		// 设置预置设定
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored 0, or the default when the key is missing, is replaced with 5 and committed, so
		// later reads always see a nonzero intensity.
		if (prefs.getInt("prefVibrateIntensity", 0) == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("prefVibrateIntensity", 5);
			editor.commit();
		}

		// 友盟
		MobclickAgent.onError(this);

		// Replies to feedback are announced with an alert dialog.
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);

		boolean flagCheckUpdate = prefs.getBoolean("prefCheckUpdate", true);
		// The update check runs on every creation while the preference is on (default true), and
		// over any network, because Wi-Fi-only is turned off.
		if (flagCheckUpdate) {
			MobclickAgent.setUpdateOnlyWifi(false);
			MobclickAgent.update(this);
		}

		// Both forms are bound here before any request can finish; the register callback writes
		// into txtUserName, which initializeLoginUI sets.
		initializeLoginUI();
		initializeRegisterUI();
	}

	/**
	 * Binds the drawer's views and listeners. It runs again after a configuration change, so each
	 * call replaces the field bindings and listeners with new ones.
	 */
	private void initializeRegisterUI() {
		drawer = (SlidingDrawer) findViewById(R.id.drawer);
		txtRegUsername = (EditText) findViewById(R.id.txtRegUserName);
		txtRegPassword = (EditText) findViewById(R.id.txtRegPassword);
		txtRegPassword2 = (EditText) findViewById(R.id.txtRegPassword2);
		txtRegEmail = (EditText) findViewById(R.id.txtRegEmail);
		txtRegInvitationCode = (EditText) findViewById(R.id.txtRegInvitation);
		// The invitation box is hidden, but its current text is still sent with every register
		// request.
		txtRegInvitationCode.setVisibility(View.GONE);

		// One shared watcher checks the Register button again whenever username, password or
		// confirmation changes. Email is not watched, so Register can be enabled while email is
		// empty.
		MyTextWatcher watcher = new MyTextWatcher();
		txtRegUsername.addTextChangedListener(watcher);
		txtRegPassword.addTextChangedListener(watcher);
		txtRegPassword2.addTextChangedListener(watcher);

		btnRegister = (Button) findViewById(R.id.btnRegister);

		btnRegister.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final String userName = txtRegUsername.getText().toString();
				// The nickname is always sent as an empty string.
				final String nick = "";
				final String pwd = txtRegPassword.getText().toString();
				final String pwd2 = txtRegPassword2.getText().toString();
				final String email = txtRegEmail.getText().toString();
				final String invitationCode = txtRegInvitationCode.getText().toString();
				QuasatecAsyncTask task = new QuasatecAsyncTask(LoginActivity.this) {
					// Callback for the register response. It leaves the invitation box untouched.
					protected void doWork(JSONObject result) throws JSONException {
						// 注册完清空相关字段
						txtRegUsername.setText("");
						txtRegPassword.setText("");
						txtRegPassword2.setText("");
						txtRegEmail.setText("");

						// The new name is copied into the login form, so the user only has to type
						// the password.
						txtUserName.setText(userName);

						drawer.close();
					}
				};
				// The client never compares password and password2; both are sent exactly as
				// typed.
				QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("register");
				jsonReq.put("username", userName);
				jsonReq.put("nick", nick);
				jsonReq.put("email", email);
				jsonReq.put("invitation", invitationCode);
				jsonReq.put("password", pwd);
				jsonReq.put("password2", pwd2);

				task.execute(jsonReq);
			}
		});

		btnAgreement = (Button) findViewById(R.id.btnAgreement);
		btnAgreement.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// An alert dialog holding a WebView shows the agreement page, and the dialog title
				// follows the loading state.
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle(R.string.reg_agreement_title);
				final WebView webView = new WebView(LoginActivity.this);
				alert.setView(webView);

				alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

				// The dialog is created first so that the WebViewClient callbacks can capture it
				// and change its title.
				final AlertDialog dialog = alert.create();
				dialog.show();

				webView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						dialog.setTitle(R.string.reg_agreement_loading);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						dialog.setTitle(R.string.reg_agreement_title);
					}
				});
				webView.loadUrl("http://www.transit-app.example/base/agreement_text.jsp");
			}
		});

		// Register starts disabled; MyTextWatcher enables it once username and both password boxes
		// are non-empty.
		btnRegister.setEnabled(false);
	}

	/**
	 * A "username" extra on the launching intent takes priority over saved data and moves focus to
	 * the password box. Otherwise the saved name is always restored, and the saved hash is filled
	 * in only when remember is on (default true).
	 */
	private void initializeLoginUI() {
		txtUserName = (EditText) findViewById(R.id.txtAccount);
		txtPassword = (EditText) findViewById(R.id.txtpwd);

		chkRemember = (CheckBox) findViewById(R.id.chkRemember);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		btnGuest = (Button) findViewById(R.id.btnGuest);

		String registeredUserName = getIntent().getStringExtra("username");
		if (registeredUserName != null) {
			txtUserName.setText(registeredUserName);
			txtPassword.requestFocus();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean remember = prefs.getBoolean("remember", true);
			String savedUserName = prefs.getString("username", "");
			String savedPassword = prefs.getString("passwordMD5", "");

			txtUserName.setText(savedUserName);
			chkRemember.setChecked(remember);
			if (remember) {
				// The password box then holds the stored MD5 string, not the typed password;
				// LoginListener recognises it by comparing it with the stored value.
				txtPassword.setText(savedPassword);
			}
		}

		// One listener class serves both buttons, and its flag chooses between sending credentials
		// and sending a guest request.
		btnLogin.setOnClickListener(new LoginListener(false));
		btnGuest.setOnClickListener(new LoginListener(true));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.login);
		initializeLoginUI();
		initializeRegisterUI();
	}

	@SuppressWarnings("unused")
	private void checkUpdateSilently() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// 决定是否检查升级
		boolean flagCheckUpdate = prefs.getBoolean("prefCheckUpdate", true);
		if (flagCheckUpdate) {
			// 定时间隔，一天检查一次
			long lastUpdateTime = prefs.getLong("lastUpdateTime", 0);
			if (System.currentTimeMillis() - lastUpdateTime >= DateUtils.DAY_IN_MILLIS) {
				AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {

					@Override
					protected void onPostExecute(String[] results) {
						// results is null after any fetch or read failure, and then nothing is
						// shown.
						if (results != null) {
							final int latestVersionCode = Integer.parseInt(results[0]);
							final String content = results[1];
							int currentVersionCode = QuasatecUtil.getApplicationVersionCode(LoginActivity.this);

							// The dialog appears only when the listed code is strictly higher:
							// installed 12 against listed 13 shows it, while 13 against 13 does
							// not.
							if (currentVersionCode < latestVersionCode) {
								Runnable showUpdate = new Runnable() {
									public void run() {
										new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.update_title)
												.setMessage(String.format(getResources().getString(R.string.update_prompt), latestVersionCode, content))
												.setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.dismiss();
														// Yes opens the package link through ACTION_VIEW and
														// leaves the download to whichever app handles it.
														Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.transit-app.example/release/android/quasatec.apk"));
														startActivity(intent);
													}
												}).setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.dismiss();
													}
												}).show();
									}
								};
								// The Handler is created on the thread running onPostExecute, so
								// the dialog is built after this callback returns.
								Handler mHandler = new Handler();
								mHandler.post(showUpdate);
							}
						}
					}

					@Override
					protected String[] doInBackground(Void... params) {
						String[] results;
						try {
							results = new String[2];
							URL updateURL = new URL("http://www.transit-app.example/release/android/version.txt");
							URLConnection conn = updateURL.openConnection();
							InputStream is = conn.getInputStream();
							BufferedReader br = new BufferedReader(new InputStreamReader(is));

							String line = br.readLine();
							// first line indicates the latest version code
							results[0] = line;

							StringBuffer sb = new StringBuffer();
							// remaining lines indicate changes
							line = br.readLine();
							while (line != null) {
								// The separator is added only between lines: one change line comes
								// through unchanged, and no lines give an empty string.
								if (sb.length() > 0) {
									sb.append("\n\r");
								}
								sb.append(line);

								line = br.readLine();
							}
							results[1] = sb.toString();

							br.close();
							is.close();
						}
						catch (Exception e) {
							// Any exception, whether from the URL, the connection or reading,
							// becomes a null result for onPostExecute.
							results = null;
						}
						return results;
					}

				};
				task.execute();

				lastUpdateTime = System.currentTimeMillis();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastUpdateTime", lastUpdateTime);
				editor.commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当点击返回键时，跳转到Android中的桌面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Session tracking is paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * Builds and sends the login request. asGuest decides whether credentials are sent, and it is
	 * also stored as the anonymous flag in both BcEnv and BcUser.
	 */
	private class LoginListener implements OnClickListener {
		boolean asGuest;

		public LoginListener(boolean loginAsGuest) {
			asGuest = loginAsGuest;
		}

		public void onClick(View v) {
			final String username = txtUserName.getText().toString();
			// When no hash is stored, the lookup below returns null, equals is false, and the text
			// is hashed.
			final String password = txtPassword.getText().toString();
			// A remembered password is refilled as its MD5, which is sent as it is.
			final String passwordMD5 = password.equals(PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
					.getString("passwordMD5", null)) ? password : MD5.MD5_32(password);

			QuasatecAsyncTask task = new QuasatecAsyncTask(LoginActivity.this) {
				// Every getX call on result throws JSONException if its key is missing, so the
				// response must contain uid, username, the city coordinates, the user stats,
				// happening and cities; only adminLines is optional.
				protected void doWork(JSONObject result) throws JSONException {
					// The preferences are committed before any response field is read, so the
					// credentials are saved even if parsing further down throws.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("remember", chkRemember.isChecked());
					editor.putString("username", username);
					if (chkRemember.isChecked()) {
						editor.putString("passwordMD5", passwordMD5);
					}
					else {
						editor.remove("passwordMD5");
					}
					// Any old plain "password" key is removed on every login, so only the hash
					// remains stored.
					editor.remove("password");
					editor.commit();

					// Stores server time minus device time: a server time of 1000500 ms against a
					// device time of 1000000 ms gives +500.
					BcEnv.setTimeDiff(getBaseContext(), result.getLong("TIMESTAMP") - new Date().getTime());
					BcEnv.setUid(getBaseContext(), result.getInt("uid"));
					BcEnv.setUserName(getBaseContext(), result.getString("username"));
					BcEnv.setPasswordMD5(getBaseContext(), passwordMD5);

					BcEnv.setCityLatitude(getBaseContext(), result.getDouble("cityLatitude"));
					BcEnv.setCityLongitude(getBaseContext(), result.getDouble("cityLongitude"));

					BcEnv.setAnonymous(getBaseContext(), asGuest);

					// The ids of -1, null names and the off-bus flag clear any stop and track
					// selection left from an earlier session.
					BcEnv.setStopId(getBaseContext(), -1);
					BcEnv.setStopName(getBaseContext(), null);
					BcEnv.setDestStopId(getBaseContext(), -1);
					BcEnv.setDestStopName(getBaseContext(), null);
					BcEnv.setTrackId(getBaseContext(), -1);
					BcEnv.setTrackName(getBaseContext(), null);
					BcEnv.setOnBus(getBaseContext(), false);

					// 管理线
					JSONArray adminLineArray = result.optJSONArray("adminLines");
					// When adminLines is absent, both arrays are empty rather than null.
					int numAdminLines = adminLineArray != null ? adminLineArray.length() : 0;
					int[] adminLineIndices = new int[numAdminLines];
					String[] adminLineNames = new String[numAdminLines];
					if (adminLineArray != null) {
						for (int i = 0; i < adminLineArray.length(); i++) {
							JSONObject obj = adminLineArray.getJSONObject(i);
							adminLineIndices[i] = obj.getInt("index");
							adminLineNames[i] = obj.getString("name");
						}
					}
					BcEnv.setAdminLineIndices(getBaseContext(), adminLineIndices);
					BcEnv.setAdminLineNames(getBaseContext(), adminLineNames);

					// 用户信息
					BcUser user = new BcUser();
					user.setId(result.getInt("uid"));
					user.setName(result.getString("username"));
					user.setAnonymous(asGuest);
					user.setLevel(result.getInt("level"));
					user.setScore(result.getInt("score"));
					user.setScoreUp(result.getInt("scoreUp"));
					user.setScoreDown(result.getInt("scoreDown"));
					user.setCityName(result.getString("cityName"));
					user.setNumMessages(result.getInt("numMessages"));

					BcEnv.setUser(getBaseContext(), user);

					// 最近发生
					List<BcHappeningItem> items = new ArrayList<BcHappeningItem>();
					JSONArray jsonArray = result.getJSONArray("happening");
					for (int i = 0; i < jsonArray.length(); i++) {
						BcHappeningItem item = new BcHappeningItem();
						JSONObject obj = jsonArray.getJSONObject(i);
						item.setWho(obj.getString("who"));
						item.setAction(obj.getString("action"));
						item.setTime(new Date(obj.getLong("time")));

						items.add(item);
					}
					BcEnv.setHappening(getBaseContext(), items);

					// 显示引导界面或直接跳转到主界面
					if (prefs.getBoolean("prefShowIntro", true)) {
						// The activity finishes right after starting the next screen, so the login
						// screen leaves the back stack. The code below still runs, because finish
						// only schedules destruction.
						Intent intent = new Intent(LoginActivity.this, IntroActivity2.class);
						// pass the json to next activity
						intent.putExtra("json", result.toString());
						startActivity(intent);

						finish();
					}
					else {
						Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
						// pass the json to next activity
						intent.putExtra("json", result.toString());
						startActivity(intent);

						finish();
					}

					if (asGuest) {
						// Guests also get a long toast, shown after the next screen has been
						// started.
						ToastUtil.show(LoginActivity.this, R.string.login_guest_tips, Toast.LENGTH_LONG);
					}

					// 城市列表
					JSONArray cityArray = result.getJSONArray("cities");
					String[] cityNames = new String[cityArray.length()];
					int[] cityIds = new int[cityArray.length()];
					for (int i = 0; i < cityArray.length(); i++) {
						JSONObject obj = cityArray.getJSONObject(i);
						cityIds[i] = obj.getInt("code");
						cityNames[i] = obj.getString("name");
					}
					BcEnv.setCityNames(getBaseContext(), cityNames);
					BcEnv.setCityIds(getBaseContext(), cityIds);

					// Called once, after every BcEnv setter above, including the city lists parsed
					// after navigation.
					BcEnv.commit(getBaseContext());
				}
			};
			QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("login");
			// cityCode is null when the preference was never set; it is sent for guests and
			// members alike.
			String cityCode = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).getString("prefCityCode", null);
			jsonReq.put("cityCode", cityCode);
			if (asGuest) {
				jsonReq.put("guest", true);
			}
			else {
				jsonReq.put("username", username);
				jsonReq.put("password", passwordMD5);
			}
			// 标识登录响应中附带一些额外信息
			jsonReq.put("extraResponse", QuasatecConstants.RESP_CODE_HAPPENING | QuasatecConstants.RESP_CODE_STATUS);

			task.execute(jsonReq);
		}
	}

	/**
	 * Enables Register only when username and both password boxes are non-empty. Only
	 * afterTextChanged does any work, and every edit to a watched box checks all three again.
	 */
	private class MyTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
			btnRegister.setEnabled(txtRegUsername.getText().toString().length() > 0 && txtRegPassword.getText().toString().length() > 0
					&& txtRegPassword2.getText().toString().length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Do nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Do nothing
		}
	}
}
