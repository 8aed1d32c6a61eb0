package com.meldatix.Interfaces;

public abstract interface DialogListener {
    public abstract void onButtonClicked(int type);
}
