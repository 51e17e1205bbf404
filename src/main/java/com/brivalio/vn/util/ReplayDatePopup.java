/*
 * Shows ReplayDate entries in a drop-down PopupWindow anchored under a view. The constructor
 * inflates the layout, creates the window and finds the ListView, then binds a ReplayDateAdapter
 * to it. The window is focusable, has a transparent background and closes on outside touches;
 * dismiss closes it on demand.
 */
package com.brivalio.vn.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.ReplayDateAdapter;
import com.brivalio.vn.model.ReplayDate;

import java.util.List;

public class ReplayDatePopup {
	private PopupWindow popupWindow = null;
	private Activity activity = null;
	private List<ReplayDate> replayDates = null;
	private ListView listView = null;
	private ReplayDateAdapter adapter = null;
	
	/**
	 * buildPopup must precede bindAdapter, since the adapter is set on the listView that
	 * buildPopup finds.
	 */
	public ReplayDatePopup(Activity activity, List<ReplayDate> replayDates) {
		super();
		this.activity = activity;
		this.replayDates = replayDates;
		
		buildPopup();
		bindAdapter();
	}

	public ListView getListView() {
		return listView;
	}
	
	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	@SuppressLint("NewApi")
	private void buildPopup(){
		@SuppressWarnings("deprecation")
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    RelativeLayout viewGroup = (RelativeLayout)layoutInflater.inflate(R.layout.popup_select_type, (ViewGroup)activity.findViewById(R.id.layout_root), false);

	    ScreenSize screenSize = new ScreenSize(activity);
	    // Integer math multiplies first: 1080*3/4 is 810, minus 50 gives a 760-pixel-wide popup.
	    popupWindow = new PopupWindow(viewGroup, (screenSize.getWidth() * 3/4)-50, WindowManager.LayoutParams.WRAP_CONTENT, true);
	    
	    popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    popupWindow.setTouchable(true);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setContentView(viewGroup);
	    
	    listView = (ListView) viewGroup.findViewById(R.id.listview_menu);
	    // List rows use this drawable as their pressed and selected background.
	    listView.setSelector(R.drawable.bg_default_listview);
	}
	
	private void bindAdapter(){
		adapter = new ReplayDateAdapter(activity, replayDates);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Opens the popup directly below the anchor view.
	 */
	public void show(View anchor){
		popupWindow.showAsDropDown(anchor);
	}
	
	public void dismiss(){
		if(popupWindow != null) popupWindow.dismiss();
	}
}
