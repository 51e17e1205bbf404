/*
 * Opens a URL through whichever app handles ACTION_VIEW and shows a toast when that fails. It also
 * shuffles the characters of a string.
 */
package com.brivalio.vn.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivalio.vn.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IntentHelper {
	
	/**
	 * Null or blank URLs are ignored. The context is cast to Activity inside the try, so a
	 * non-Activity context also ends in the toast.
	 */
	public static void openUrl(Context context, String url){
		if(url == null || url.trim().isEmpty()) return;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			((Activity) context).startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
			showUninstallToast(context);
		}catch (Exception e) {
			e.printStackTrace();
			showUninstallToast(context);
		}
	}
	
	private static void showUninstallToast(Context context){
		Toast.makeText(context, context.getString(R.string.txt_market_uninstall), Toast.LENGTH_SHORT).show();

	}
	
	/**
	 * Splits into characters, shuffles them in place and joins them again, so "abc" may come back
	 * as "cab".
	 */
	public static String shuffleString(String stringToShuffle){
		List<String> args = Arrays.asList(stringToShuffle.split(""));
		Collections.shuffle(args);	
		
		String shuffledString = "";
		Iterator<String> i = args.iterator();
		while (i.hasNext()) {
		   shuffledString += i.next();
		}
		
		return shuffledString;
	}
}
