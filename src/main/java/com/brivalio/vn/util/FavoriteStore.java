/*
 * Keeps favourite integer ids in the activity's private SharedPreferences as one comma-separated
 * string, such as "12,7,30". addFavorite appends to the raw string. isFavorite and removeFavorite
 * parse it through getFavoriteIds, and removeFavorite writes the shortened list back.
 */
package com.brivalio.vn.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class FavoriteStore {

	private String prefsName = "film_favorite";
	private String idListKey = "film_id_list";
	private Activity activity;
	
	public FavoriteStore(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Returns null, never an empty list, when nothing is stored or when any element fails to
	 * parse. One bad entry hides the whole list.
	 */
	public ArrayList<Integer> getFavoriteIds(){
		String rawIds = getRawIds();
		if(rawIds != null){
			ArrayList<Integer> ids = new ArrayList<Integer>();
			String[] splitIds = rawIds.split(",");
			for (int i = 0; i < splitIds.length; i++) {
				try{
					int id = Integer.parseInt(splitIds[i]);
					ids.add(id);
				}catch(NumberFormatException e){
					e.printStackTrace();
					return null;
				}
			}
			return ids.size() == 0?null:ids;
		}else{
			return null;
		}
		
	}
	
	/**
	 * A missing or blank value is reported as null.
	 */
	public String getRawIds(){
		String prefsValue = getPrefs().getString(idListKey, "");
		prefsValue = prefsValue.trim().isEmpty()?null:prefsValue;
		return prefsValue;
	}
	
	/**
	 * No duplicate check: adding 7 twice stores "7,7".
	 */
	public void addFavorite(int idToSave){
		SharedPreferences.Editor editor = getPrefs().edit();
		
		String rawIds = getRawIds();
		String savingValue = "";
		if(rawIds == null){
			savingValue += idToSave;
		}else{
			savingValue = rawIds + "," + idToSave;
		}
		
		editor.putString(idListKey, savingValue);
		editor.apply();
	}
	
	/**
	 * Removes only the first match, so "7,7" keeps one 7. Nothing is written when no list could be
	 * read. Removing the last id saves "", which getRawIds reads back as null.
	 */
	public void removeFavorite(int idToDelete){
		SharedPreferences.Editor editor = getPrefs().edit();
		
		ArrayList<Integer> ids = getFavoriteIds();
		if(ids != null){
			for (int i = 0; i < ids.size(); i++) {
				if(ids.get(i) == idToDelete) {
					ids.remove(i);
					break;
				}
			}
			String savingValue = "";
			for (int i = 0; i < ids.size(); i++) {
				if(i != 0) savingValue += ",";
				savingValue += ""+ids.get(i);
			}
			editor.putString(idListKey, savingValue);
			editor.apply();
		}
	}
	
	public boolean isFavorite(int id){
		ArrayList<Integer> ids = getFavoriteIds();
		if(ids == null) return false;
		return ids.contains(id);
	}
	
	private SharedPreferences getPrefs(){
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
