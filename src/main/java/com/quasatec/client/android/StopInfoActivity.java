package com.quasatec.client.android;

import android.app.Activity;

public class StopInfoActivity extends Activity {
}
