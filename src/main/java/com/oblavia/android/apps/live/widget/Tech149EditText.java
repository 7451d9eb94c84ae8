/*
 * Catches the Back key before the input method sees it and reports its release to an optional
 * listener, passing this view.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class Tech149EditText extends EditText {

    public interface OnBackPressedListener
    {
        public void onBackPressed(Tech149EditText editView_);
    }
    private OnBackPressedListener backPressedListener;

    public Tech149EditText(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back button caught for when Keyboard IS shown
        if (keyCode == KeyEvent.KEYCODE_BACK && event!=null && event.getAction()==KeyEvent.ACTION_UP)
        {
            if (this.backPressedListener!=null){
                this.backPressedListener.onBackPressed(this);
            }
            // False is returned in every case, so the key is never consumed and the usual Back
            // handling still runs after the listener.
            return false;
        }
        return false;
    }

    public void setOnBackPressedListener(final OnBackPressedListener _listener)
    {
        this.backPressedListener = _listener;
    }

}
