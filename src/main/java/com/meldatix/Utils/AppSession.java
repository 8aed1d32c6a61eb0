/*
 * Keeps user, business, location and session values in one private preferences file opened lazily
 * into a static field, so every AppSession instance reads and writes the same store. Each value
 * has a getter that falls back to "" for strings, -1 for ints and false for flags (true for
 * isFirstTime), and a setter that writes one key. Most setters use commit, which writes
 * synchronously on the calling thread; deviceId, first name, last name and email use apply
 * instead.
 */
package com.meldatix.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSession {

    public static final String PREFS_NAME = "Data";
    public static android.content.SharedPreferences.Editor editor;
    /**
     * Static, so it is shared by all instances and lives until the process ends; null until the
     * first constructor call.
     */
    public static SharedPreferences sharedPreferences;
    static AppSession appSession;
    private String deviceId;

    /**
     * Reads key "deviceId"; "" until setDeviceId has been called on any instance, since the store
     * is static.
     */
    public String getDeviceId() {
        return sharedPreferences.getString("deviceId", "");
    }

    /**
     * Written with apply, so a read right after returns the new value from memory while the disk
     * write completes later.
     */
    public void setDeviceId(String deviceId) {
        sharedPreferences.edit().putString("deviceId", deviceId).apply();
    }

    /**
     * Creates the shared instance only while the static preferences are still unopened; afterwards
     * each call returns the stored instance and ignores _context.
     */
    public static AppSession getInstance(Context _context) {
        if (sharedPreferences == null) {
            appSession = new AppSession(_context);
        }
        return appSession;
    }

    public AppSession(Context _context) {
        // The static preferences are opened once, from the first context passed, under the literal
        // file name "PREFS_NAME"; clearSharedPreference, clearValue and removeValue open that same
        // name, so they act on this store.
        if (sharedPreferences == null)
            sharedPreferences = _context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
    }

    /**
     * Stored under key "icon"; getHideIcon returns -1 when nothing was set, so callers can tell
     * unset from any stored value other than -1.
     */
    public void setHideIcon(int icon) {
        sharedPreferences.edit().putInt("icon", icon).commit();
    }

    public int getHideIcon() {
        return sharedPreferences.getInt("icon", -1);
    }

    public void setPhoneNumber(String phoneNumber) {
        sharedPreferences.edit().putString("phoneNumber", phoneNumber).commit();
    }

    public String getPhoneNumber() {
        return sharedPreferences.getString("phoneNumber", "");
    }

    public String getGoogleId() {
        return sharedPreferences.getString("GoogleId", "");
    }

    public void setGoogleId(String googleId) {
        sharedPreferences.edit().putString("GoogleId", googleId).commit();
    }

    public String getPlaceId() {
        return sharedPreferences.getString("PlaceId", "");
    }

    public void setPlaceId(String placeId) {
        sharedPreferences.edit().putString("PlaceId", placeId).commit();
    }

    public void setScope(String scope) {
        sharedPreferences.edit().putString("scope", scope).commit();
    }

    public String getScope() {
        return sharedPreferences.getString("scope", "");
    }

    public void setReference(String reference) {
        sharedPreferences.edit().putString("reference", reference).commit();
    }

    public String getReference() {
        return sharedPreferences.getString("reference", "");
    }

    public void setOpenTime(String openTime){
        sharedPreferences.edit().putString("openTime",openTime).commit();
    }

    public String getOpenTime(){
        return sharedPreferences.getString("openTime","");
    }

    public void setCloseTime(String closeTime){
        sharedPreferences.edit().putString("closeTime",closeTime).commit();
    }

    public String getCloseTime(){
        return sharedPreferences.getString("closeTime","");
    }

    public void setBusinessTitle(String businessTitle){
        sharedPreferences.edit().putString("businessTitle",businessTitle).commit();
    }

    public String getBusinessTitle(){
        return sharedPreferences.getString("businessTitle","");
    }

    public void setBusinessWebUrl(String businessWebUrl){
        sharedPreferences.edit().putString("businessWebUrl",businessWebUrl).commit();
    }

    public String getBusinessWebUrl(){
        return sharedPreferences.getString("businessWebUrl","");
    }

    public void setBusinessAddress(String businessAddress){
        sharedPreferences.edit().putString("businessAddress",businessAddress).commit();
    }

    public String getBusinessAddress(){
        return sharedPreferences.getString("businessAddress","");
    }

    public void setBusinessCategory(String businessCategory){
        sharedPreferences.edit().putString("businessCategory", businessCategory).commit();
    }

    public String getBusinessCategory(){
        return sharedPreferences.getString("businessCategory", "");
    }

    public void setBusinessPhoneno1(String businessPhoneno1){
        sharedPreferences.edit().putString("businessPhoneno1",businessPhoneno1).commit();
    }

    public String getBusinessPhoneno1(){
        return sharedPreferences.getString("businessPhoneno1","");
    }

    public void setBusinessPhoneno2(String businessPhoneno2){
        sharedPreferences.edit().putString("businessPhoneno2",businessPhoneno2).commit();
    }

    /**
     * getOpenCloseDay and setOpenCloseDay share the key "openCloaseDay"; renaming it in either
     * method would stop reading values saved under the old key.
     */
    public String getOpenCloseDay(){
        return sharedPreferences.getString("openCloaseDay","");
    }

    public void setOpenCloseDay(String openCloseDay){
        sharedPreferences.edit().putString("openCloaseDay",openCloseDay).commit();
    }

    public String getBusinessPhoneno2(){
        return sharedPreferences.getString("businessPhoneno2","");
    }

    /**
     * The value lives under key "businessImage", not "businessImg"; the getter below reads the
     * same key.
     */
    public void setBusinessImg(String businessImg){
        sharedPreferences.edit().putString("businessImage",businessImg).commit();
    }

    public String getBusinessImg(){
        return sharedPreferences.getString("businessImage","");
    }

    public void setState(String state){
        sharedPreferences.edit().putString("state",state).commit();
    }

    public String getCity(){
        return sharedPreferences.getString("city","");
    }

    public void setCity(String city){
        sharedPreferences.edit().putString("city", city).commit();
    }

    public String getCountry(){
        return sharedPreferences.getString("country","");
    }

    public void setCountry(String country){
        sharedPreferences.edit().putString("country",country).commit();
    }

    public String getState(){
        return sharedPreferences.getString("state","");
    }

    public void setSavedSearchId(String savedSearchId) {
        sharedPreferences.edit().putString("SavedSearchId", savedSearchId).commit();
    }

    public String getSavedSearchId() {
        return sharedPreferences.getString("SavedSearchId", "");
    }

    public void setUserProfile(String userProfile) {
        sharedPreferences.edit().putString("UserProfile", userProfile).commit();
    }

    public String getUserProfile() {
        return sharedPreferences.getString("UserProfile", "");
    }

    public void  setFname(String fname){
        sharedPreferences.edit().putString("Fname", fname).apply();
    }

    public String  getFname(){
        return sharedPreferences.getString("Fname","");
    }

    // Kept as its SHA-512 hash (the form the server takes), never as typed; "" clears it.
    public void setPassword(String password){
        // A null argument throws NullPointerException at isEmpty before anything is written;
        // commit saves the result synchronously.
        sharedPreferences.edit().putString("Password", password.isEmpty() ? "" : PasswordEncryptionHelper.get_SHA_512_SecurePassword(password)).commit();
    }

    public String getPassword(){
        return sharedPreferences.getString("Password", "");
    }

    public void  setLname(String lname){
        sharedPreferences.edit().putString("Lname", lname).apply();
    }

    public void  setEmail(String email){
        sharedPreferences.edit().putString("Email", email).apply();
    }

    public String  getUsername(){
        return sharedPreferences.getString("userName","");
    }

    public String  getLname(){
        return sharedPreferences.getString("Lname", "");
    }

    public String  getEmail(){
        return sharedPreferences.getString("Email","");
    }

    public void setUserID(int userID)
    {
        sharedPreferences.edit().putInt("UserID", userID).commit();
    }

    /**
     * Returns -1 when no user id was stored; getBusinessID uses the same fallback.
     */
    public int getUserID()
    {
        return sharedPreferences.getInt("UserID",-1);
    }

    public void setBusinessID(int businessID)
    {
        sharedPreferences.edit().putInt("businessID", businessID).commit();
    }

    public int getBusinessID()
    {
        return sharedPreferences.getInt("businessID",-1);
    }

    /**
     * Opens the file from the given context and removes every key in it, including flags such as
     * isFirstTime, which then reads true again; commit makes the wipe synchronous.
     */
    public void clearSharedPreference(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns a boxed Boolean; false when never set.
     */
    public Boolean isGuest() {
        return sharedPreferences.getBoolean("isGuest", false);
    }

    /**
     * The Boolean setters unbox their argument for putBoolean, so passing null throws
     * NullPointerException.
     */
    public void setisGuest(Boolean isGuest){
        sharedPreferences.edit().putBoolean("isGuest",isGuest).commit();
    }

    public Boolean isSaved() {
        return sharedPreferences.getBoolean("isSaved", false);
    }

    public void setisSaved(Boolean isSaved){
        sharedPreferences.edit().putBoolean("isSaved",isSaved).commit();
    }

    /**
     * Defaults to true, so a fresh install or a cleared store reports first time until
     * setisFirstTime(false) is saved.
     */
    public Boolean isFirstTime() {
        return sharedPreferences.getBoolean("isFirstTime", true);
    }

    public void setisFirstTime(Boolean isFirstTime){
        sharedPreferences.edit().putBoolean("isFirstTime",isFirstTime).commit();
    }

    /**
     * Reads key "Login", not "isLogin"; the setter below writes the same key.
     */
    public Boolean isLogin() {
        return sharedPreferences.getBoolean("Login", false);
    }

    public void setisLogin(Boolean isLogin){
        sharedPreferences.edit().putBoolean("Login",isLogin).commit();
    }

    public Boolean isRememberMe() {
        return sharedPreferences.getBoolean("isRememberMe", false);
    }

    public void setisRememberMe(Boolean isRememberMe){
        sharedPreferences.edit().putBoolean("isRememberMe",isRememberMe).commit();
    }

    /**
     * Removes only the "identifier" key and leaves every other value, unlike clearValue.
     */
    public void removeValue(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.remove("identifier");
        editor.commit();
    }

    /**
     * Same effect as clearSharedPreference: all keys in the "PREFS_NAME" file are dropped
     * synchronously.
     */
    public void clearValue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
