/*
 * Shows the signed-in user's profile and lets them edit it. onCreate sends a "getUserStatus"
 * request, and only when its reply arrives does the task's doWork fill the gender, birth, email,
 * intro and privacy fields, look up the views and attach every button and list listener. Edits
 * made from the info list change those fields in memory and call updateInfo, which rebuilds the
 * list and enables the update button; only that button sends "updateProfile". Privacy and password
 * changes are sent at once with their own requests, and a picked avatar is previewed and then
 * uploaded as a multipart post from a background task, after which the avatar is reloaded.
 */
package com.quasatec.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatec.client.android.action.BackAction;
import com.quasatec.client.android.util.BcEnv;
import com.quasatec.client.android.util.QuasatecAsyncTask;
import com.quasatec.client.android.util.QuasatecConstants;
import com.quasatec.client.android.util.QuasatecJSONRequest;
import com.quasatec.client.android.util.HttpHelper;
import com.quasatec.client.android.util.ImageUtil;
import com.quasatec.client.android.util.MD5;
import com.quasatec.client.android.util.ToastUtil;
import com.markupartist.android.widget.ActionBar;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends Activity {
	private ActionBar actionBar;
	private TextView lblUserName, lblUserLevel;
	private ImageView imgAvatar;
	private Button btnChangeAvatar;
	private Button btnChangePassword;
	private Button btnUpdateProfile;
	private Button btnPrivacy;
	/**
	 * Row index into R.array.privacyNames, used as the checked row of the privacy dialog; it
	 * changes only inside the reply handler of "updatePrivacy".
	 */
	private int privacy;
	private TextView txtNumEvents, txtNumGpsEvents, txtNumStops;
	private ListView listInfo;
	/**
	 * Used as a row position both by the gender dialog's checked item and by updateInfo when it
	 * indexes R.array.genderNames.
	 */
	private int gender;
	/**
	 * Null means no birth date is known; updateProfile then sends 0, which the loader treats the
	 * same way.
	 */
	private Calendar birth;
	private String email;
	private String intro;
	
	/**
	 * Set when a gender is picked and cleared once an update reply has reloaded the avatar.
	 */
	private boolean genderChanged;
	private SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
	/**
	 * Formats the birth date for the info list, for example 2001-03-05.
	 */
	private SimpleDateFormat birthFormatter = new SimpleDateFormat ("yyyy-MM-dd");
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    final int SELECT_IMAGE = 1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_profile);
        Log.d("quasatec", "onCreate: " + getClass().getName());

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setHomeAction(new BackAction());

		// doWork receives the "getUserStatus" reply. This task is built first and executed at the
		// end of onCreate, so every listener below exists only after that reply has been handled.
		QuasatecAsyncTask task = new QuasatecAsyncTask(this) {
			@Override
			protected void doWork(JSONObject result)
					throws JSONException {
				gender = result.getInt("gender");
				// Birth is milliseconds since the epoch. A value of 0 or less leaves birth null,
				// which matches the 0 that updateProfile sends when no date is set.
				if (result.getLong("birth") > 0)
				{
					birth = new GregorianCalendar();
					birth.setTime(new Date(result.getLong("birth")));
				}
				email = result.getString("email");
				intro = result.getString("intro");
				
				// The views are looked up inside the reply handler because updateInfo and the
				// listeners need them only once the data is present.
				lblUserName = (TextView) findViewById(R.id.lblUserName);
				lblUserName.setText(BcEnv.getUserName(getBaseContext()));
				
				lblUserLevel = (TextView) findViewById(R.id.lblUserLevel);
				txtNumEvents = (TextView) findViewById(R.id.lblNumEvents);
				txtNumGpsEvents = (TextView) findViewById(R.id.lblNumGpsEvents);
				txtNumStops = (TextView) findViewById(R.id.lblNumStops);
				
				btnPrivacy = (Button)findViewById(R.id.btnPrivacy);
				privacy = result.getInt("privacy");
				btnPrivacy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
						builder.setTitle(R.string.uc_privicy);
						// The current privacy is pre-checked. Choosing a row sends its index at
						// once, and both the stored value and the closing of the dialog wait for
						// the reply handler.
						builder.setSingleChoiceItems(R.array.privacyNames, privacy, new DialogInterface.OnClickListener(){
							public void onClick(final DialogInterface dialog, final int which) {
								QuasatecAsyncTask task = new QuasatecAsyncTask(UserProfileActivity.this) {

									@Override
									protected void doWork(JSONObject result) throws JSONException {
										privacy = which;
										dialog.dismiss();
									}
									
								};
								
						    	QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("updatePrivacy");
						    	jsonReq.put("privacy", which);
						    	task.execute(jsonReq);
							}
						});
						builder.show();
					}
				});
				
				int numEventsTotal = result.getInt("numEventsTotal");
				int numGpsEventsTotal = result.getInt("numGpsEventsTotal");
				int numStopsTotal = result.getInt("numStopsTotal");
				String userLevel = result.getString("userLevel");
				
				txtNumEvents.setText("" + numEventsTotal);
				txtNumGpsEvents.setText("" + numGpsEventsTotal);
				txtNumStops.setText("" + numStopsTotal);
				lblUserLevel.setText(userLevel);
				
				// Final so the item listener can title the email and intro dialogs with captions 2
				// and 3.
				final String[] infoCaptions = getResources().getStringArray(R.array.infoCaptions);
				
				listInfo = (ListView) findViewById(R.id.listInfo);
				listInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final EditText txtEmail, txtIntro;
						
						// Positions follow the order of infoValues in updateInfo: 0 gender, 1
						// birth, 2 email, 3 intro.
						switch (position)
						{
							case 0:// gender
								AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
								String[] genders = getResources().getStringArray(R.array.genderNames);
								builder.setSingleChoiceItems(genders, gender, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The stored value comes from R.array.genderValues, while
										// the dialog and updateInfo read gender as a row position.
										// The two stay consistent only while each value in
										// genderValues equals its own row.
										gender = getResources().getIntArray(R.array.genderValues)[which];
										genderChanged = true;
										updateInfo();
									}
								});
								builder.show();
								break;
							case 1:// birth
								DatePickerDialog.OnDateSetListener listener =
									new DatePickerDialog.OnDateSetListener() {
										public void onDateSet(DatePicker view, int year,
												int monthOfYear, int dayOfMonth) {
											// DatePicker months are zero-based like Calendar's, so
											// they pass straight through. For example, 5 March
											// 2001 arrives as (2001, 2, 5) and becomes midnight
											// local time on that day.
											birth = new GregorianCalendar(year, monthOfYear, dayOfMonth);
											updateInfo();
										}
									};
								// Without a birth date the picker opens on this one; only a chosen date is kept.
								Calendar shown = birth;
								if (shown == null)
								{
									shown = new GregorianCalendar(2000, Calendar.JANUARY, 1);
									Log.d("quasatec", "birth: " + shown);
								}
								// Calendar.MONTH is zero-based, which matches what the picker
								// expects.
								DatePickerDialog dpdialog =
									new DatePickerDialog(UserProfileActivity.this, listener,
										shown.get(Calendar.YEAR),
										shown.get(Calendar.MONTH),
										shown.get(Calendar.DAY_OF_MONTH));
								dpdialog.show();
								break;
							case 2:// email
								AlertDialog.Builder builder1 = new AlertDialog.Builder(UserProfileActivity.this);
								builder1.setTitle(infoCaptions[2]);
								// Final so the OK listener can read it. Cancel leaves email
								// untouched, while OK stores whatever was typed, including an
								// empty string.
								txtEmail = new EditText(UserProfileActivity.this);
								txtEmail.setHint(R.string.uc_email_hint);
								txtEmail.setText(email);
								builder1.setView(txtEmail);
								builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										email = txtEmail.getText().toString();
										updateInfo();
									}
								});
								builder1.setNegativeButton(R.string.cancel, null);
								builder1.show();
								break;
							case 3:// intro
								AlertDialog.Builder builder2 = new AlertDialog.Builder(UserProfileActivity.this);
								builder2.setTitle(infoCaptions[3]);
								txtIntro = new EditText(UserProfileActivity.this);
								txtIntro.setHint(R.string.uc_intro_hint);
								txtIntro.setText(intro);
								builder2.setView(txtIntro);
								builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										intro = txtIntro.getText().toString();
										updateInfo();
									}
								});
								builder2.setNegativeButton(R.string.cancel, null);
								builder2.show();
								break;
						}
					}
				});
				
				imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
				// replaceAll deletes every "/api" from the endpoint. For example, an endpoint
				// ending in "/api/" ends in "/" before "avatar?uid=" and the user id are appended.
				String url = QuasatecConstants.END_POINT.replaceAll("/api", "") + "avatar?uid=" + BcEnv.getUid(getBaseContext());
				ImageUtil.loadImage(imgAvatar, url);
				
				btnChangeAvatar = (Button)findViewById(R.id.btnChangeAvatar);
				btnChangeAvatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// pick an image and crop it
						Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI);
						intent.putExtra("crop", "true");
						intent.putExtra("outputX", 75);
						intent.putExtra("outputY", 75);
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						intent.putExtra("scale", true);
						intent.putExtra("return-data", true);

						try {
							startActivityForResult(intent, SELECT_IMAGE);
						} catch (ActivityNotFoundException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
							builder.setTitle(R.string.app_name );
							builder.setMessage(R.string.uc_not_supported);
							builder.show();
						}

					}
				});
				
				btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
				btnChangePassword.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
				        LayoutInflater factory = LayoutInflater.from(UserProfileActivity.this);
				        final View dialogView = factory.inflate(R.layout.change_password, null);
						// The OK handler sends all three password fields, each passed through
						// MD5.MD5_32 first. Its own dismiss call runs only in the reply handler.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							
							public void onClick(final DialogInterface dialog, int whichButton) {
								QuasatecAsyncTask task = new QuasatecAsyncTask(UserProfileActivity.this) {

									@Override
									protected void doWork(JSONObject result) throws JSONException {
										dialog.dismiss();
									}
									
								};
								
						    	QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("changePassword");
						    	jsonReq.put("oldPassword", MD5.MD5_32(txtOldPassword.getText().toString()));
						    	jsonReq.put("newPassword", MD5.MD5_32(txtNewPassword.getText().toString()));
						    	jsonReq.put("newPassword2", MD5.MD5_32(txtNewPassword2.getText().toString()));
						    	task.execute(jsonReq);
							}
						};
						
						DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
							
							public void onClick(final DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
						builder.setTitle(R.string.uc_pwd);
						builder.setView(dialogView);
						builder.setPositiveButton(R.string.ok, listener);
						builder.setNegativeButton(R.string.cancel, listenerCancel);
						// getButton returns null until the dialog is shown, so the OK button can
						// be disabled only after show.
						AlertDialog dialog = builder.create();
						// The fields belong to this listener object so that the watcher can read
						// them; they are reassigned on every click to the newly inflated layout.
						txtOldPassword = (EditText) dialogView.findViewById(R.id.txtOldPassword);
						txtNewPassword = (EditText) dialogView.findViewById(R.id.txtNewPassword);
						txtNewPassword2 = (EditText) dialogView.findViewById(R.id.txtNewPassword2);
						txtOldPassword.addTextChangedListener(watcher);
						txtNewPassword.addTextChangedListener(watcher);
						txtNewPassword2.addTextChangedListener(watcher);
						dialog.show();
						btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						btnOK.setEnabled(false);
					}
					
					private Button btnOK;
					private EditText txtOldPassword, txtNewPassword, txtNewPassword2;
			        MyTextWatcher watcher = new MyTextWatcher();
			 
			        class MyTextWatcher implements TextWatcher {
			            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			            /**
			             * Enables OK only when all three fields are non-empty. For example, old
			             * and new typed but the confirmation left empty keeps it disabled.
			             * Matching of the two new entries is not checked here.
			             */
			            public void afterTextChanged(Editable s) {
			            	btnOK.setEnabled(txtOldPassword.getText().toString().length() > 0 &&
			            			txtNewPassword.getText().toString().length() > 0 &&
			            			txtNewPassword2.getText().toString().length() > 0
			            			);
			            }
			            public void onTextChanged(CharSequence s, int start, int before, int count) { }
			        }
				});
				
				btnUpdateProfile = (Button) findViewById(R.id.btnUpdateProfile);
				btnUpdateProfile.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						QuasatecAsyncTask task = new QuasatecAsyncTask(UserProfileActivity.this) {

							@Override
							protected void doWork(JSONObject result) throws JSONException {
								// When the gender changed, the avatar is reloaded with true as the
								// third argument, the same call made after an avatar upload.
								if (genderChanged) {// reload the avatar image
									String url = QuasatecConstants.END_POINT.replaceAll("/api", "") + "avatar?uid=" + BcEnv.getUid(getBaseContext());
									ImageUtil.loadImage(imgAvatar, url, true);
									genderChanged = false;
								}
							}
							
						};
						
				    	QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("updateProfile");
				    	jsonReq.put("gender", gender);
				    	// Sends milliseconds since the epoch, or 0 for no date, the same encoding
				    	// that the load at startup reads.
				    	jsonReq.put("birth", birth == null ? 0 : birth.getTime().getTime());
				    	jsonReq.put("email", email);
				    	jsonReq.put("intro", intro);
				    	task.execute(jsonReq);
					}
				});
				
				// updateInfo always enables the update button, so it is disabled right after the
				// first fill until the user edits something.
				updateInfo();
				btnUpdateProfile.setEnabled(false);
			}
			
		};
		
    	QuasatecJSONRequest jsonReq = new QuasatecJSONRequest("getUserStatus");
    	task.execute(jsonReq);
    }
    
    /**
     * Takes a snapshot of the four values and installs a fresh adapter. Every edit dialog calls
     * it, and it enables the update button even when a value was confirmed unchanged. listInfo and
     * btnUpdateProfile are assigned in the reply handler, so it must not run before that reply.
     */
    private void updateInfo()
    {
    	final String[] infoCaptions = getResources().getStringArray(R.array.infoCaptions);
    	final String[] infoValues = new String[4];
    	// A gender outside the bounds of genderNames throws here.
    	infoValues[0] = getResources().getStringArray(R.array.genderNames)[gender];
    	infoValues[1] = birth == null ? "" : birthFormatter.format(birth.getTime());
    	infoValues[2] = email;
    	infoValues[3] = intro;
    	
        // The adapter is backed by the captions. getView overrides the row to set both the caption
        // and the matching value from the captured arrays.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.info_row, R.id.lblCaption, infoCaptions){
            public View getView(int position, View convertView, ViewGroup parent) 
            {
                View view = super.getView(position, convertView, parent);

                TextView lblCaption = (TextView)view.findViewById(R.id.lblCaption);
                lblCaption.setText(infoCaptions[position]);
                
                TextView lblValue = (TextView)view.findViewById(R.id.lblValue);
                lblValue.setText(infoValues[position]);

                return view;
            }
		};
		listInfo.setAdapter(adapter);
		btnUpdateProfile.setEnabled(true);
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick returns another result code and is ignored.
        if (resultCode == RESULT_OK) {
                if (requestCode == SELECT_IMAGE) {
                		ImageView view = new ImageView(UserProfileActivity.this);
                        Bundle extras = data.getExtras();
                        // The cropped bitmap comes from the "data" extra requested with
                        // "return-data".
                        final Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                        view.setImageBitmap(bitmap);
                		AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
                		builder.setTitle(R.string.uc_preview);
                		builder.setView(view);
                		builder.setPositiveButton(R.string.uc_upload, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		dialog.dismiss();
								// The upload runs off the UI thread; its reply is handled on it.
								new AsyncTask<Void, Void, JSONObject>() {
									protected JSONObject doInBackground(Void... params) {
										try {
											return executeMultipartPost(bitmap);
										} catch (ParseException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// Any of the three caught exceptions ends here, and
										// onPostExecute turns the null into a generic fault toast.
										return null;
									}

									protected void onPostExecute(JSONObject jsonResp) {
										if (jsonResp == null) {
											ToastUtil.show(UserProfileActivity.this, R.string.msg_other_fault, Toast.LENGTH_SHORT);
											return;
										}
										try {
											// When success is false, nothing is shown and the
											// current avatar is kept.
											if (jsonResp.getBoolean("success"))
											{
												ToastUtil.show(UserProfileActivity.this, jsonResp.getString("msg"), Toast.LENGTH_SHORT);
												String url = QuasatecConstants.END_POINT.replaceAll("/api", "") + "avatar?uid=" + BcEnv.getUid(getBaseContext());
												ImageUtil.loadImage(imgAvatar, url, true);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}.execute();
					    	}
				    	});
				    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		dialog.dismiss();
					    	}
				    	});
                		builder.show();
                }
        }
    }

    /**
     * Blocks on the network, so it is called only from the background task. It encodes the bitmap
     * as PNG, whose quality value has no effect because PNG is lossless. It posts the length, uid
     * and image parts to the "updateAvatar" endpoint through the shared HttpHelper.client and
     * parses the UTF-8 body as JSON. A body that is not JSON throws JSONException.
     */
    private JSONObject executeMultipartPost(Bitmap bitmap) throws ParseException, IOException, JSONException {
    	HttpClient httpClient = HttpHelper.client;
    	HttpPost postRequest = new HttpPost(QuasatecConstants.END_POINT + "updateAvatar");
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] data = bos.toByteArray();
		// The part's file name embeds the user id, for example avatar42.png for uid 42.
		ByteArrayBody bab = new ByteArrayBody(data, "image/png", "avatar" + BcEnv.getUid(getBaseContext()) + ".png");
		reqEntity.addPart("length", new StringBody("" + data.length));
		reqEntity.addPart("uid", new StringBody("" + BcEnv.getUid(getBaseContext())));
		reqEntity.addPart("image", bab);
		postRequest.setEntity(reqEntity);
		HttpResponse response = httpClient.execute(postRequest);
		String jsonRespStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        return new JSONObject(jsonRespStr);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, so each visible stretch of the activity is reported
		// to MobclickAgent.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
