/*
 * Static helpers read and write the app's default SharedPreferences. Some methods use fixed keys
 * (the passcode, an ad flag, an index) and the others take the key from the caller. Every read
 * supplies a fallback for a missing key, so callers never receive null from the typed getters. The
 * fixed-key setters write with apply(), which updates memory at once and saves to disk in the
 * background. The generic writePreferenceValue overloads use commit(), which blocks until the disk
 * write finishes.
 */
package com.app.rcn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {

	/**
	 * The null check is a second fallback; a missing key already yields the empty string.
	 */
	public static String getPrimaryPasscode(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPref != null){
			return sharedPref.getString("user_passcode","");
		}
		return "";
	}

	/**
	 * Stores an empty string instead of removing the key, which is the same value a missing key
	 * reads back as, so getPrimaryPasscode cannot tell a cleared passcode from one never set.
	 */
	public static void clearPrimaryPasscode(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPref != null){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("user_passcode","");
			editor.apply();
		}
	}

	public static boolean getIsShowAd(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPref != null){
			// The key is read here but written elsewhere through writePreferenceValue, so both
			// sides must spell it identically.
			return sharedPref.getBoolean("show_ad_on_",false);
		}
			return false;
	}

	public static void savePrimaryPasscode(Context context, String passcode) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("user_passcode", passcode);
		editor.apply();
	}

	/**
	 * getString throws ClassCastException if the key holds a non-String value, for example one
	 * stored with the int overload.
	 */
	public static String getPreferenceValue(Context context, String preferenceKey) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, "");
	}

	public static Float getPreferenceValueFloat(Context context, String preferenceKey) {
		// A missing key yields this fixed non-zero default, not 0; the float is boxed into the
		// returned Float.
		return PreferenceManager.getDefaultSharedPreferences(context).getFloat(preferenceKey, 0.01548f);
	}

	public static String getPreferenceValue(Context context, String preferenceKey, String preferenceDefaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(preferenceKey, preferenceDefaultValue);
	}

	public static int getPreferenceValueInt(Context context, String preferenceKey) {
		return  PreferenceManager.getDefaultSharedPreferences(context).getInt(preferenceKey, 0);
	}

	public static boolean getPreferenceValueBoolean(Context context, String preferenceKey) {
		// Only this getter tolerates a null context; the others would fail inside
		// getDefaultSharedPreferences.
		if(context == null) return  false;
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferenceKey, false);
	}

	/**
	 * commit() is synchronous, so calling this on the main thread stalls it for the disk write.
	 */
	public static void writePreferenceValue(Context context, String preferenceKey, String value) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putString(preferenceKey, value);
		prefsEditor.commit();
	}

	public static void writePreferenceValue(Context context, String preferenceKey, int value) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putInt(preferenceKey, value);
		prefsEditor.commit();
	}

	public static void writePreferenceValue(Context context, String preferenceKey, boolean value) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		prefsEditor.putBoolean(preferenceKey, value);
		prefsEditor.commit();
	}

	/**
	 * Each call returns a new editor, so each write overload commits only its own single change.
	 */
	private static SharedPreferences.Editor getPrefsEditor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	public static int getMamIndex(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPref != null){
			return sharedPref.getInt("mam_index",0);
		}
		return 0;
	}

	/**
	 * Uses apply(), so a getMamIndex call right after sees the new value, even before it reaches
	 * disk.
	 */
	public static void setMamIndex(Context context, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("mam_index", value);
		editor.apply();
	}
}
