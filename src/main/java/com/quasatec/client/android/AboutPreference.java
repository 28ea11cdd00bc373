/*
 * Shows an about dialog whose message is the preference's dialog-message pattern filled with the
 * app's version name and code and rendered as HTML; it stores nothing in preferences.
 */
package com.quasatec.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

import com.quasatec.client.android.util.QuasatecUtil;

public class AboutPreference extends DialogPreference {

    public AboutPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final int currentVersionCode = QuasatecUtil
                .getApplicationVersionCode(getContext());
        final String currentVersionName = QuasatecUtil
                .getApplicationVersionName(getContext());
        // The pattern gets the version name as its first argument and the integer version code as
        // its second, so a placeholder whose type does not match its argument makes String.format
        // throw, and the dialog message must be set or toString fails on null.
        final String formattedString = String.format(getDialogMessage()
                .toString(), currentVersionName, currentVersionCode);
        builder.setMessage(Html.fromHtml(formattedString));
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }
}
