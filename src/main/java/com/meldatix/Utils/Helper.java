/*
 * Two small static helpers for forms: an email format check and hiding the soft keyboard for a
 * view's window.
 */
package com.meldatix.Utils;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Helper {

    public static boolean validateEmail(String email) {
        // Null is rejected before matching, so it gives false instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hidekeybord(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
