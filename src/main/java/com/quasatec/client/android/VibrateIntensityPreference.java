package com.quasatec.client.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The vibration strength from 1 to 10, stored as the int prefVibrateIntensity that QuasatecUtil
 * reads; 5, the value LoginActivity stores, until one is chosen.
 */
public class VibrateIntensityPreference extends DialogPreference {

    private SeekBar seekBar;

    public VibrateIntensityPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        // A SeekBar counts from 0, so its positions 0 to 9 are the strengths 1 to 10.
        seekBar = new SeekBar(getContext());
        seekBar.setMax(9);
        seekBar.setProgress(getPersistedInt(5) - 1);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            persistInt(seekBar.getProgress() + 1);
        }
    }
}
