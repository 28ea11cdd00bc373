package com.quasatec.client.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.quasatec.client.android.LoginActivity;
import com.quasatec.client.android.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quasatec Async task. Should create one instance for one task.
 * Checks internet connection automatically.
 * Overrides doWork() for success, and (optionally) doFailed() for both normal and exception case.
 * */
public abstract class QuasatecAsyncTask extends AsyncTask<QuasatecJSONRequest, Void, JSONObject> {

	private Context context;
	private ProgressDialog progressDialog;
	/* The HTTP request helper */
	private HttpHelper httpHelper;
	/* The JSON request to retry */
	private QuasatecJSONRequest jsonReq;
	/* 0--IOException, 1--JSONException */
	private int serverErrorType;
	/* Show UI prompt and collect notify effect */
	private boolean showProgress = true;
	
	public QuasatecAsyncTask(Context context) {
		super();
		this.context = context;
	}
	
	public QuasatecAsyncTask(Context context, boolean showProress) {
		super();
		this.context = context;
		this.showProgress = showProress;
	}
	
	/** Override this method for success case. */
	protected abstract void doWork(JSONObject result) throws JSONException;
	
	/** Override this method for failure case (both normal and exception). */
	protected void doFailed(JSONObject result) throws JSONException {
		// Default implementation: do nothing.
	}
	
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();
		
		// Check internet connection.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The offline alert and cancel happen only when there is no active network and END_POINT
		// contains the transit-hub.example host. With any other END_POINT the task runs on without
		// a connection.
		if (cm.getActiveNetworkInfo() == null && QuasatecConstants.END_POINT.contains("transit-hub.example")) {
			showAlert(context.getResources().getString(R.string.msg_no_internet_connection), context);
			
			// Cancel this task.
			cancel(true);
			// Returning here means a cancelled task never opens a progress dialog.
			return;
		}
		
		if (showProgress) {
			progressDialog = ProgressDialog.show(context, 
					null, 
					context.getResources().getString(R.string.prog_comm), 
					true, true);
			
			// The dialog is cancelable, so backing out of it cancels the task, and onCancelled
			// aborts the HTTP call.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					QuasatecAsyncTask.this.cancel(true);
				}
			});
		}
	}


	@Override
	protected JSONObject doInBackground(QuasatecJSONRequest... params) {
		try {
			// Only the first request is used. It is kept so the retry dialog can resend it.
			jsonReq = params[0];
			
			// Add agent, version, etc.
			jsonReq.put("AGENT", QuasatecConstants.AGENT);
			// The version is -1 when the package lookup fails.
			jsonReq.put("VERSION", QuasatecUtil.getApplicationVersionCode(context));
			
			// Check internet connection.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The wifi key is added only when a network is active. Otherwise the request goes out
			// without it.
			if (cm.getActiveNetworkInfo() != null) {
				jsonReq.put("wifi", 
						cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? true : false);
			} else {
				Log.d("quasatec", "No internet connection");
			}
			
			// Create HTTP client.
			synchronized (HttpHelper.class) {
				httpHelper = new HttpHelper(context);
				return httpHelper.executeRequest(jsonReq);
			}
		} catch (IOException e) {
			Log.e("quasatec", e.toString());
			// In onPostExecute, 0 leads to the retry dialog and 1 to the server-fault alert.
			serverErrorType = 0;
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e("quasatec", e.toString());
			serverErrorType = 1;
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		Log.d("quasatec", "onCancelled");
		
		// Stop communication thread.
		if (httpHelper != null && httpHelper.httpMethod != null) {
			httpHelper.httpMethod.abort();
		}
		
		ToastUtil.show(context, R.string.msg_task_cancelled, Toast.LENGTH_SHORT);
		
		try {
			// On cancellation doFailed gets null, so overrides must accept a null result.
			doFailed(null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onPostExecute(JSONObject result) {
		// On a null result doFailed gets null. The progress dialog is closed only inside
		// showConfirm or showAlert, which run only when showProgress is true.
		if (result == null) {
			if (serverErrorType == 0) {
				/* Give user the opportunistic to retry the failed task */
				if (showProgress) {
					showConfirm(
							context.getResources().getString(R.string.msg_server_timeout),
							context, new RetryOnClickListener());
				}
			} else if (serverErrorType == 1) {
				if (showProgress) {
					showAlert(context.getResources().getString(R.string.msg_server_fault), context);
				}
			}
			try {
				doFailed(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		
		if (showProgress) {
			// Close progress dialog
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ex) {
				//
			}
		}
		
		try {
			if (result.has("success")) {
				if (result.getBoolean("success")) {
					// A JSONException from doWork skips the toast and vibration and reaches the
					// catch below, which then calls doFailed.
					doWork(result);
					
					if (result.has("msg")) {
						if (showProgress) {
							ToastUtil.show(context, result.getString("msg"), 
								Toast.LENGTH_SHORT);
						}
					}
					
					if (showProgress) {
						QuasatecUtil.playNotifySuccess(context);
					}
				} else {
					if (showProgress) {
						QuasatecUtil.playNotifyFailer(context);
						
						if (result.has("msg")) {
							String msg = result.getString("msg");
							// Any server message containing "expire" is treated as session expiry
							// and sends the user to the login screen.
							if (msg.contains("expire")) {
								// The session expires
								showSessionExpired(context);
							} else {
								showAlert(msg, context);
							}
						} else {
							showAlert(context.getResources().getString(R.string.msg_other_fault), context);
						}
					}
					
					doFailed(result);
				}
			} else {
				if (showProgress) {
					showAlert("Server did not return success flag.", context);
				}
				doFailed(result);
			}
		} catch (JSONException e) {
			if (showProgress) {
				showAlert(e.getMessage(), context);
			}
			
			try {
				doFailed(result);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * The dismiss sits in a try because progressDialog is null when showProgress is false or the
	 * dialog was already closed.
	 */
	private void showAlert(String message, Context ctx) {
		try {
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception ex) {
			//
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
		ab.setTitle(R.string.app_name);
		ab.setPositiveButton(R.string.ok, null);
		ab.setMessage(message);
		ab.show();
	}
	
	private void showSessionExpired(final Context ctx) {
		try {
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception ex) {
			//
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
		ab.setTitle(R.string.app_name);
		ab.setPositiveButton(ctx.getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ctx, LoginActivity.class);
						// CLEAR_TOP reuses an existing LoginActivity in the stack and drops the
						// activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ctx.startActivity(intent);
						
						// Finish top activity.
						if (ctx instanceof Activity) {
							((Activity) ctx).finish();
						}
					}
				});
		
		ab.setMessage(R.string.msg_session_expired);
		ab.show();
	}
	
	private void showConfirm(String message, Context ctx, 
			DialogInterface.OnClickListener listener) {
		try {
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception ex) {
			//
		}
		
		AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
		ab.setTitle(R.string.app_name);
		ab.setPositiveButton(ctx.getResources().getString(R.string.btn_retry), listener);
		ab.setNegativeButton(R.string.cancel, null);
		ab.setMessage(message);
		ab.show();
	}
	
	/**
	 * An AsyncTask instance runs only once, so a retry builds a new task. That task shows progress
	 * and forwards doWork and doFailed to this task's overrides.
	 */
	class RetryOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}
			
			// Ask task to run again.
			new QuasatecAsyncTask(context) {
				
				@Override
				protected void doWork(JSONObject result) throws JSONException {
					QuasatecAsyncTask.this.doWork(result);
				}
				
				@Override
				protected void doFailed(JSONObject result) throws JSONException {
					QuasatecAsyncTask.this.doFailed(result);
				}
			}.execute(jsonReq);
		}
	}
}
