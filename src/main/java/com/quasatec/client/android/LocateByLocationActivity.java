package com.quasatec.client.android;

import android.app.Activity;

public class LocateByLocationActivity extends Activity {
}
