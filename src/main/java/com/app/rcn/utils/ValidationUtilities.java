/*
 * Checks and extracts web addresses with Android's Patterns.WEB_URL, and shows a toast near the
 * top of the screen. isValidUrl accepts a string that either is an address or merely contains one.
 * The YouTube and Vimeo checks build on isValidUrl with a case-insensitive substring test.
 */
package com.app.rcn.utils;

import android.app.Activity;
import android.graphics.Point;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import java.util.regex.Matcher;

public class ValidationUtilities {

	public static void showToast(Activity activity, int resId) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int height, width;
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

		Toast toast = Toast.makeText(activity, resId, Toast.LENGTH_SHORT);
		// The toast is centred horizontally and pushed down by a quarter of the display height,
		// for example 480 px on a 1920 px screen.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, height/4);
		toast.show();
	}
	
	public static boolean isValidUrl(String url) {
		Matcher matcher = Patterns.WEB_URL.matcher(url);
		if (matcher.matches())
			return true;
		
		else {
			try{
				// Any substring match counts, so text that only contains an address also passes.
				if (matcher.find()) {
					String s = matcher.group();
					return true;
				}
			}catch(Exception e){
				return false;
			}
    	}
		return false;
	}
	
	/**
	 * Returns the first address found in the text, or the whole input when there is none.
	 */
	public static String getUrlFromString(String response){
		Matcher matcher = Patterns.WEB_URL.matcher(response);
		try{
		if (matcher.find()) {
			return matcher.group();
		}
		}catch(Exception e){
			return response;
		}
		return response;
	}
	
	
	public static boolean isValidYoutubeUrl(String url) {
		try {
			if (StringUtils.hasString(url) && isValidUrl(url) ) { 
				String _url = url.toLowerCase();
				// The test covers the whole lowercased input, not only the matched address.
				return _url.contains("youtube") || _url.contains("youtu.be");
			}
			else {
				return false;
			}	 
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isValidVimeoUrl(String url) {
		try {
			if (StringUtils.hasString(url) && isValidUrl(url) ) { 
				String _url = url.toLowerCase();
				return _url.contains("vimeo");
			}
			else {
				return false;
			}	 
		} catch (Exception e) {
			return false;
		}
	}
	

}
