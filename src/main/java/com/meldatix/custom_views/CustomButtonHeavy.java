/*
 * Button in the medium-weight font asset with bold style requested on top, which TextView draws as
 * synthetic bold when the face has no bold.
 */
package com.meldatix.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font, bold.
 */
public class CustomButtonHeavy extends Button {

    public CustomButtonHeavy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Medium.otf"), Typeface.BOLD);
    }
}
