package com.meldatix.Utils;

public class PasswordHelper {

    /**
     * The rule R.string.please_enter_valid_password states: at least 8 characters, with at least
     * one letter and one digit.
     */
    public static boolean isValidPassword(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }
}
