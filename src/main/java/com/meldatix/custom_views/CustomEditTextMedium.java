/*
 * EditText in the medium-weight font asset, loaded anew for each instance. Only the XML-inflation
 * constructor exists, so it is created from layouts.
 */
package com.meldatix.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText in the app's font.
 */
public class CustomEditTextMedium extends EditText {

    public CustomEditTextMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Medium.otf"));
    }
}
