/*
 * A dismissible hint banner. The constructor inflates the tip layout, fills its text from the
 * content attribute and wires up two ways to close it. Tapping the text opens a dialog with the
 * same text, and that dialog's close button, like the image button, calls closeTip. Default shared
 * preferences hold a global show flag and a comma-separated list of closed keys, which are read at
 * construction and written on close.
 */
package com.quasatec.client.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasatec.client.android.R;

public class Tip extends LinearLayout {

    private ImageButton imageButton;
    
    private LinearLayout layout;
    
    private TextView textView;
    
    private String key;
    
    public Tip(Context context, AttributeSet attrs) {
        super(context,attrs);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the params passed to addView decide its size: full width,
        // content height.
        layout = (LinearLayout)inflater.inflate(R.layout.tip, null);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(layout,params);

        textView = (TextView)layout.findViewById(R.id.lblTip);

        textView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.tip_title);
                // The text is read at click time, so the dialog shows whatever the view holds
                // then.
                builder.setMessage(textView.getText());
                // A null listener makes this button only dismiss the dialog, leaving the tip
                // visible.
                builder.setPositiveButton(R.string.tip_ok,null);
                builder.setNegativeButton(R.string.tip_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeTip();
                    }
                });
                builder.show();
            }
        });
        
        imageButton = (ImageButton) layout.findViewById(R.id.btnClose);
        imageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeTip();
             }
        });
        
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, com.markupartist.android.widget.actionbar.R.styleable.Tip);
        final CharSequence content = attrsArray.getString(com.markupartist.android.widget.actionbar.R.styleable.Tip_content);
        key = attrsArray.getString(com.markupartist.android.widget.actionbar.R.styleable.Tip_key);
        
        // When the content attribute is absent, the layout's own text stays.
        if (content != null) {
            textView.setText(content);
        }

        attrsArray.recycle();
        
        // should the tip be displayed?
        boolean on = settings.getBoolean("prefShowTip", true);
        boolean found = false;
        // If no list is stored, the empty default splits to a single empty entry.
        for(String optedOut : settings.getString("closedTipKeys", "").split(",")) {
            if(key.equals(optedOut)) {
                found = true;
                break;
            }
        }
        // Hidden only when the flag is off and this key is listed; with the flag false and list
        // "a,b", key "b" hides and key "c" stays shown.
        if(!on && found) {
            setVisibility(GONE);
        }
    }

    /**
     * Clears the global flag and appends this key, so list "a" becomes "a,b" for key "b"; an
     * already-listed key is appended again.
     */
    private void closeTip() {
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        
        setVisibility(GONE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prefShowTip", false);
        String optouts = settings.getString("closedTipKeys",null);
        editor.putString("closedTipKeys", optouts == null?key:optouts+","+key);
        // commit writes synchronously, so a Tip built afterwards reads the new values.
        editor.commit();
    }
}
