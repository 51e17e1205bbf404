/*
 * Builds a drop-down PopupWindow holding a ListView of ServerItem entries and offers show, dismiss
 * and selection highlighting. The constructor creates the window and finds the ListView before
 * binding the adapter. The window is focusable, has a transparent background and closes when
 * touched outside.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.PopupMenuAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ServerItem;

import java.util.List;

public class PopupMenuHelper {
	private PopupWindow popupWindow = null;
	private Activity activity = null;
	private List<ServerItem> menuItems = null;
	private ListView listView = null;
	private PopupMenuAdapter adapter = null;
	
	/**
	 * buildPopup must run first; bindAdapter calls setAdapter on the listView that buildPopup
	 * looks up.
	 */
	public PopupMenuHelper(Activity activity, List<ServerItem> menuItems) {
		super();
		this.activity = activity;
		this.menuItems = menuItems;
		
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
	    LinearLayout viewGroup = (LinearLayout)layoutInflater.inflate(R.layout.popup_menu, (ViewGroup)activity.findViewById(R.id.layout_root), false);

	    // Below API 14 the popup is a fixed 200 pixels wide. Otherwise it is a third of the screen
	    // width, so 360 on a 1080-pixel screen.
	    if(AppController.getInstance().getSdkVersion() < 14){
	    	popupWindow = new PopupWindow(viewGroup, 200, WindowManager.LayoutParams.WRAP_CONTENT, true);
	    }else{
	    	ScreenSize screenSize = new ScreenSize(activity);
	    	popupWindow = new PopupWindow(viewGroup, screenSize.getWidth()/3, WindowManager.LayoutParams.WRAP_CONTENT, true);
	    }
	    
	    // A background drawable together with outside-touchable lets taps outside the popup
	    // dismiss it.
	    popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    popupWindow.setTouchable(true);
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setContentView(viewGroup);
	    
	    listView = (ListView) viewGroup.findViewById(R.id.listview_menu);
	}
	
	private void bindAdapter(){
		adapter = new PopupMenuAdapter(activity, menuItems);
		listView.setAdapter(adapter);
	}
	
	public void show(View anchor){
		popupWindow.showAsDropDown(anchor);
	}
	
	public void dismiss(){
		if(popupWindow != null) popupWindow.dismiss();
	}
	
	/**
	 * The selected position is stored on the calling thread. notifyDataSetChanged is posted to the
	 * UI thread because list redraws must happen there.
	 */
	public void selectItemAt(final int position){
		adapter.setSelectedPosition(position);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}
