/*
 * Runs a paged introduction: a flipper of local HTML pages with Prev and Next buttons, plus two
 * spinners for a city and a trace mode that are seeded from and saved back to the default shared
 * preferences. updateButtons keeps button visibility and the window title in step with the current
 * page, once after setup and again after each flip. Pressing OK records that the intro is done and
 * stores both choices. It then either logs out when the city changed or opens HomeActivity,
 * passing along the "json" extra this activity was started with.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecUtil;
import com.mobclick.android.MobclickAgent;

public class IntroActivity2 extends Activity {

	private ViewFlipper flipper;

	private Spinner spnCities;

	private Spinner spnTraceModes;

	private Button btnPrev;

	private Button btnNext;

	private Button btnOk;

	private WebView page01;

	private WebView page02;

	private WebView page03;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro2);

		// Preferences hold the city code and trace mode as strings, so both are read back with
		// Integer.parseInt; a stored value that is not an integer would throw here.
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		comeFromLogin = getIntent().hasExtra("json");
		final String jsonString = getIntent().getStringExtra("json");

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		page01 = (WebView) findViewById(R.id.page01);
		page01.loadUrl("file:///android_asset/intro_01.html");

		page02 = (WebView) findViewById(R.id.page02);
		page02.loadUrl("file:///android_asset/intro_02.html");

		page03 = (WebView) findViewById(R.id.page03);
		page03.loadUrl("file:///android_asset/intro_03.html");
		
		spnCities = (Spinner) findViewById(R.id.spnCities);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, BcEnv
						.getCityNames(getBaseContext()));
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCities.setAdapter(adapter);

		// Code 10 is used when no city has been saved. The loop below walks the id array in step
		// with the name list to turn the stored id into a spinner position; if no id matches, the
		// spinner keeps its initial position 0.
		int prefCityCode = Integer.parseInt(prefs.getString("prefCityCode", "10"));

		for (int i = 0; i < spnCities.getCount(); i++) {
			int code = BcEnv.getCityIds(getBaseContext())[i];

			if (code == prefCityCode) {
				spnCities.setSelection(i);
				break;
			}
		}

		spnTraceModes = (Spinner) findViewById(R.id.spnTraceModes);

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.traceModes));
		adapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTraceModes.setAdapter(adapter2);
		// The trace mode is stored as the spinner position itself, so the saved value and the
		// position are the same number, defaulting to 0.
		spnTraceModes.setSelection(Integer.parseInt(prefs.getString(
				"prefTraceMode", "0")));

		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				flipper.showPrevious();
				updateButtons();
			}
		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				flipper.showNext();
				updateButtons();
			}
		});

		btnOk = (Button) findViewById(R.id.btnGo);
		btnOk.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// The intro is marked done in its own commit before the choices are saved,
				// whichever branch follows.
				disableIntro();
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(IntroActivity2.this);
				// The old city code is read before the new one is committed, because it is needed
				// afterwards to tell whether the city changed.
				int prefCityCode = Integer.parseInt(prefs.getString("prefCityCode", "10"));
				final SharedPreferences.Editor editor = prefs.edit();
				int traceMode = spnTraceModes.getSelectedItemPosition();
				// The id is taken from the id array at the index of the selected name, so the name
				// and id arrays must stay in the same order.
				int cityCode = BcEnv.getCityIds(getBaseContext())[spnCities.getSelectedItemPosition()];
				editor.putString("prefTraceMode", traceMode + "");
				editor.putString("prefCityCode", cityCode + "");
				editor.commit();
				
				// A changed city forces a logout through a dialog that Back cannot dismiss; an
				// unchanged city goes straight to HomeActivity.
				if(cityCode != prefCityCode) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity2.this);
		            builder.setTitle(R.string.pref_city_title);
		            builder.setMessage(R.string.pref_city_logout);
		            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	dialog.dismiss();
		                    QuasatecUtil.logout(IntroActivity2.this);
		                }
		            });
		            builder.setCancelable(false);
		    		builder.show();
				} else 	{
					final Intent intent = new Intent(IntroActivity2.this,
							HomeActivity.class);
					intent.putExtra("json", jsonString);
					// CLEAR_TOP removes activities above an existing HomeActivity in the task, and
					// finish() drops this screen from the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}			
			}
		});

		updateButtons();
	}

	/**
	 * Prev shows on every page but the first, and the last page swaps Next for OK. INVISIBLE keeps
	 * Prev's space in the layout, while GONE lets Next and OK share one slot. On the second of
	 * three pages the title is formatted from intro_prompt with 2 and 3.
	 */
	private void updateButtons() {
		if (flipper.getCurrentView() != flipper.getChildAt(0)) {
			btnPrev.setVisibility(View.VISIBLE);
		} else {
			btnPrev.setVisibility(View.INVISIBLE);
		}

		if (flipper.getCurrentView() == flipper.getChildAt(flipper
				.getChildCount() - 1)) {
			btnNext.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
		} else {
			btnNext.setVisibility(View.VISIBLE);
			btnOk.setVisibility(View.GONE);
		}

		setTitle(String.format(getResources().getString(R.string.intro_prompt),
				flipper.indexOfChild(flipper.getCurrentView()) + 1, flipper
						.getChildCount()));
	}

	private void disableIntro() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();		
		editor.putBoolean("prefShowIntro", false);
		editor.commit();		
	}
	
	boolean comeFromLogin;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
