/*
 * Shows a list of replay categories beside a grid of replays, both loaded by POST from the two
 * server paths passed in the intent extras. onCreate reads the extras and starts loadCategories,
 * whose single response fills both lists through parseCategories, and setupAdapters then
 * highlights the first category. A category can be chosen by tapping it or by typing its
 * zero-based position on digit keys: digits collect in digitBuffer until 1.5 seconds pass with no
 * key, and then a fade animation commits the choice. A new category resets pageOffset and reloads
 * the grid. Scrolling to the end requests the next page from pageOffset, with loadingMore and
 * selectedCategory guarding against repeated and stale results.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog.Builder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.ReplayCategoryAdapter;
import com.brivalio.vn.adapter.ReplayListAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.model.Replay;
import com.brivalio.vn.model.ReplayCategory;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseCategoryActivity extends BaseActivity{

	private ListView categoryList;
	private GridView replayGrid;
	private ReplayCategoryAdapter categoryAdapter;
	private ReplayListAdapter replayAdapter;
	private ArrayList<ReplayCategory> categories;
	private ArrayList<Replay> replays;
	private Animation fadeOutAnimation;
	private Thread hideThread;
	private TextView selectedChannelText;
	private ProgressBar progressBar, mainProgressBar;
	private LinearLayout contentLayout, loadMoreLayout;
	/**
	 * Both paths go through buildApiUrl before each request, and onCreate closes the screen when
	 * either extra is missing.
	 */
	private String categoryUrl, listUrl = "";

	private ForegroundAsyncTask<Void, ServerResponse> loadTask;
	private HttpClient httpClient;
	/**
	 * Holds the digits typed since the last fade, and the fade parses them as a position in
	 * categories, not as a category index.
	 */
	private String digitBuffer = "";
	/**
	 * Stays null until setupAdapters runs, and loadReplays compares it by identity to drop stale
	 * results.
	 */
	private ReplayCategory selectedCategory = null;	
	/**
	 * Sent as "start", so 0 means the first page and replaces the list, and any other value is the
	 * count of replays already shown: with 20 loaded, the next request sends start=20 and appends.
	 */
	private int pageOffset = 0;
	private boolean loadingMore = false;
	/**
	 * Sets a three-column grid and is passed on to every ReplayListAdapter.
	 */
	private boolean screenHorizontal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_base_category);

		Bundle extras = getIntent().getExtras();
		// With no extras the screen closes before any view is set up, and finish() then finds
		// loadTask still null.
		if(extras == null){
			finish();
		}
		else{
			categoryUrl = extras.getString("url_category");
			listUrl = extras.getString("url_list");
			screenHorizontal = extras.getBoolean("screen_horizontal");
			if(categoryUrl == null || listUrl == null){
				finish();
			}
			else{
				initViews();
				// Only parseCategories makes contentLayout visible, so until it succeeds only the
				// main progress bar is meant to show.
				loadCategories();
				refreshBannerAds();
			}
		}
	}

	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
		mainProgressBar = (ProgressBar) findViewById(R.id.progressbarMain);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		categoryList = (ListView) findViewById(R.id.listContent);
		replayGrid = (GridView) findViewById(R.id.gridContent);
		selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);
		loadMoreLayout = (LinearLayout) findViewById(R.id.loadMore);
		
		if(screenHorizontal){
			// Otherwise the grid keeps the column count set in the layout.
			replayGrid.setNumColumns(3);
		}

		fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Typing "1" then "2" less than 1.5 s apart leaves "12", so this picks
			// categories.get(12), the thirteenth entry. With only ten categories the entry is
			// ignored, and the buffer has already been cleared, so each fade ends the entry.
			public void onAnimationEnd(Animation animation) {
				try{
					// select category
					int selectedNumber = Integer.parseInt(digitBuffer);
					digitBuffer = "";
					selectedChannelText.setVisibility(View.GONE);
					
					if(categories == null || categories.size() == 0 || selectedNumber >= categories.size())
						return;
					// A non-null adapter means setupAdapters has run, so selectedCategory is set
					// when it is compared below.
					if(categoryAdapter == null)
						return;
					
					ReplayCategory mCategory = categories.get(selectedNumber);					
					if(mCategory == null)
						return;
					
					// The highlight moves even when the same category is picked again, but only a
					// different index clears the grid and reloads it from offset 0.
					selectCategory(mCategory.getIndex());
					if(mCategory.getIndex() != selectedCategory.getIndex()){
						selectedCategory = mCategory;
						pageOffset = 0;
						replays.clear();
						replayAdapter.notifyDataSetChanged();
						replayGrid.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						loadReplays();
					}
				}
				catch(NumberFormatException e){
					e.printStackTrace();
					// A number too long for an int is dropped, and the next digit starts anew.
					digitBuffer = "";
					selectedChannelText.setVisibility(View.GONE);
				}


			}
		});
	}

	private void appendDigit(String digit){
		// stop hide text timer
		stopHideTimer();

		// Each key restarts the timer, so digits typed within 1.5 s of each other add up to one
		// number.
		digitBuffer = digitBuffer + digit;
		selectedChannelText.setText(digitBuffer);
		selectedChannelText.setVisibility(View.VISIBLE);

		// start hide text timer
		startHideTimer();
	}

	private void stopHideTimer(){
		// An interrupt wakes the sleeping thread into its catch block, so its fade is never
		// posted.
		if(hideThread != null)
			hideThread.interrupt();

		// Covers the case where the fade has already started when another digit arrives.
		if(selectedChannelText.getAnimation() != null){
			selectedChannelText.getAnimation().cancel();
			selectedChannelText.clearAnimation();
		}
	}

	private void startHideTimer(){
		hideThread = new Thread(new Runnable() {

			public void run() {
				try {
					// Waits on a background thread, then posts the fade to the UI thread because
					// only that thread may touch views.
					Thread.sleep(1500);
					runOnUiThread(new Runnable() {

						public void run() {
							selectedChannelText.startAnimation(fadeOutAnimation);
						}
					});					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
		});
		hideThread.start();
	}

	@SuppressLint("NewApi")
	private void loadCategories(){

		// check network status
		if(!AppController.getInstance().isInternetAvailable()){
			showNotificationDialog(getString(R.string.txt_check_error_network), true);
		}
		else{
			loadTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {

				@Override
				protected ServerResponse runTask(Void... params) throws Exception {
					String requestURL = AppController.getInstance().buildApiUrl(categoryUrl);
					// Kept in a field so finish() can cancel the request in flight.
					httpClient = new HttpClient(BaseCategoryActivity.this);
					return httpClient.request(requestURL, "POST", null);
				}

				@Override
				protected void onResult(ServerResponse result) {
					// Any response code other than 100 offers the exit or retry dialog.
					if(result.getCode() != 100)
						showErrorDialog(getString(R.string.txt_not_connect_server));
					else{
						String replayCategories = result.getBody();
						if(replayCategories == null || replayCategories.trim().isEmpty())
							showErrorDialog(getString(R.string.txt_updating_data));
						else{
							parseCategories(replayCategories);
						}						
					}
				}
			};

			// The thread pool executor lets this run alongside other AsyncTasks instead of queuing
			// on the default serial executor.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Expects one JSON object whose "code" must be 1, with "category_data" holding the categories
	 * and "data" holding the first page of replays. All failures end in a dialog, and the one for
	 * an empty category list uses showNotificationDialog instead of the retry dialog.
	 */
	private void parseCategories(String categoryString){
		try {
			JSONObject categoriesJSON = new JSONObject(categoryString);
			int code = JsonParser.getIntOrZero(categoriesJSON, "code");
			if(code != 1){
				showErrorDialog(JsonParser.getStringOrNull(categoriesJSON, "message"));
			}
			else{
				String categoryDataString = JsonParser.getStringOrNull(categoriesJSON, "category_data");
				if(categoryDataString == null || categoryDataString.trim().isEmpty())
					showErrorDialog(getString(R.string.txt_updating_data));
				else{
					categories = JsonParser.parseReplayCategories(categoryDataString.trim());
					if(categories == null || categories.size() == 0){
						showNotificationDialog(getString(R.string.txt_updating_data), true);
					}
					else{
						// show content layout
						contentLayout.setVisibility(View.VISIBLE);
						mainProgressBar.setVisibility(View.GONE);

						String listData = JsonParser.getStringOrNull(categoriesJSON, "data");
						replays = JsonParser.parseReplays(listData.trim());
						if(replays == null || replays.size() == 0){
							showErrorDialog(getString(R.string.txt_updating_data));

							
						}
						else{
							setupAdapters();
						}

					}


				}
			}					

		} catch (JSONException e) {
			e.printStackTrace();
			showErrorDialog(getString(R.string.txt_updating_data));
		}catch(Exception e){
			e.printStackTrace();
			showErrorDialog(getString(R.string.txt_updating_data));
		}
	}

	/**
	 * Listeners are attached last because they use both adapters and selectedCategory.
	 */
	private void setupAdapters(){
		categoryAdapter = new ReplayCategoryAdapter(this, categories);
		// set adapter
		categoryList.setAdapter(categoryAdapter);
		
		selectedCategory = categories.get(0);
		selectCategory(selectedCategory.getIndex());		

		
		replayAdapter = new ReplayListAdapter(this, replays, screenHorizontal);
		replayGrid.setAdapter(replayAdapter);
		setupListeners();
	}	

	/**
	 * Takes the category's own index value, not its position in the list.
	 */
	private void selectCategory(int categoryId)
	{
		categoryAdapter.setSelectedId(categoryId);
		categoryAdapter.notifyDataSetChanged();
	}

	private void setupListeners() {
		// list category item click event
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The click gives a list position, which is mapped to its category before the
				// index comparison below.
				ReplayCategory mCategory = categories.get(position);
				if(mCategory == null)
					return;
				selectCategory(mCategory.getIndex());
				if(mCategory.getIndex() != selectedCategory.getIndex()){
					selectedCategory = mCategory;
					pageOffset = 0;
					replays.clear();
					replayAdapter.notifyDataSetChanged();
					replayGrid.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					loadReplays();
				}				
			}
		});

		// list replay item click event
		replayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Reads the field at click time, so the list most recently set by loadReplays is
				// used.
				Replay replay = replays.get(position);
				openReplay(replay);
			}
		});

		replayGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int previousFirstVisibleItem = 0;

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Fires only when the first visible item has grown, meaning a scroll down, and the
			// last visible cell reaches the end: with 20 items, first 14 and 6 visible gives 20 ≥
			// 20, so a page is requested.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if(previousFirstVisibleItem < firstVisibleItem){
					if(firstVisibleItem + visibleItemCount >= totalItemCount){
						// check loadingMore and dialog state
						if(!loadingMore){

							pageOffset = replays.size();
							Dialog mAlertDialog = getAlertDialog();
							// No page is requested while an alert dialog is on screen.
							if(mAlertDialog != null && mAlertDialog.isShowing()){
								return;
							}
							loadMoreLayout.setVisibility(View.VISIBLE);
							loadReplays();
						}		
					}
				}
				// Updated on every call, so the direction test compares consecutive scroll events.
				previousFirstVisibleItem = firstVisibleItem;
			}
		});
	}

	@SuppressLint("NewApi")
	private void loadReplays(){

		// check network status
		if(!AppController.getInstance().isInternetAvailable()){
			showNotificationDialog(getString(R.string.txt_check_error_network), false);
		}
		else{

			// A result for a category no longer selected is dropped.
			final ReplayCategory requestCategory = selectedCategory;
			ForegroundAsyncTask<Void, ServerResponse> listTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {

				@Override
				protected ServerResponse runTask(Void... params) throws Exception {
					List<RequestParam> parameters = new ArrayList<RequestParam>();
					// pageOffset is read when runTask runs, not when the task is built.
					parameters.add(new RequestParam("start", "" + pageOffset));
					parameters.add(new RequestParam("category_id", "" + requestCategory.getIndex()));

					String requestURL = AppController.getInstance().buildApiUrl(listUrl);
					return new HttpClient(BaseCategoryActivity.this).request(requestURL, "POST", parameters);
				}

				@Override
				protected void onResult(ServerResponse result) {
					if(requestCategory != selectedCategory)
						return;
					loadingMore = false;
					loadMoreLayout.setVisibility(View.GONE);

					progressBar.setVisibility(View.GONE);
					replayGrid.setVisibility(View.VISIBLE);
					// Every failure path below only restores the grid and its focus, with no
					// dialog, and keeps whatever replays were already there.
					if(result.getCode() != 100){
						replayGrid.requestFocus();
						replayGrid.requestFocusFromTouch();
					}
					else{
						String listData = result.getBody();
						if(listData == null || listData.trim().isEmpty()){
							replayGrid.requestFocus();
							replayGrid.requestFocusFromTouch();
						}
						else{
							try {
								JSONObject categoriesJSON = new JSONObject(listData);
								int code = JsonParser.getIntOrZero(categoriesJSON, "code");
								if(code != 1){
									replayGrid.requestFocus();
									replayGrid.requestFocusFromTouch();
								}
								else{
									String data = JsonParser.getStringOrNull(categoriesJSON, "data");
									ArrayList<Replay> mReplays = JsonParser.parseReplays(data);
									if(mReplays == null || mReplays.size() == 0){
										replayGrid.requestFocus();
										replayGrid.requestFocusFromTouch();		
									}
									else{
										// A first page replaces the list and adapter.
										// setupListeners then builds a new scroll listener, which
										// also starts previousFirstVisibleItem again at 0.
										if(pageOffset == 0){
											replays = mReplays;
											replayAdapter = new ReplayListAdapter(BaseCategoryActivity.this, replays, screenHorizontal);
											replayGrid.setAdapter(replayAdapter);
											setupListeners();
										}
										else{
											// A later page is appended, so 20 shown plus 20
											// fetched gives 40, and the next scroll sends
											// start=40.
											replays.addAll(mReplays);
											replayAdapter.notifyDataSetChanged();
										}
										replayGrid.requestFocus();
										replayGrid.requestFocusFromTouch();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}catch(Exception e){
								e.printStackTrace();
							}
						}						
					}

				}
			};

			// Set before the task starts and cleared in onResult, so a scroll in between does not
			// request the same page again.
			loadingMore = true;
			listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The link is decrypted only to check that it is not empty and to pick the screen. The stored
	 * link, not the decrypted one, is passed on as "video_link". A decrypted link beginning with
	 * "ytb=" opens YoutubePlayerActivity with the link only, and any other opens a player screen
	 * with link and title.
	 */
	private void openReplay(Replay selectedReplay){
		if(selectedReplay == null){
			showToast(getResources().getString(R.string.txt_updating_data));
		}
		else{
			Bundle param = new Bundle();
			
			String replayLink = CryptoUtils.decryptField(selectedReplay.getLink());
			
			if(replayLink == null || replayLink.trim().isEmpty()){
				showToast(getResources().getString(R.string.txt_updating_data));
			}
			else{
				
				if(replayLink.indexOf("ytb=") == 0){
					Bundle b = new Bundle();
					b.putString("video_link", selectedReplay.getLink());
					openScreenWithExtras(YoutubePlayerActivity.class, b);
				}
				else{
					param.putString("video_link", selectedReplay.getLink());
					param.putString("video_title", selectedReplay.getTitle());
					int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
					// Player types 1 and 2 both open PlayerEntertainmentActivity, and any other
					// value opens PlayerEntertainmentDefaultActivity.
					if(playerType == 1){
						openScreenWithExtras(PlayerEntertainmentActivity.class, param);
					}
					else if(playerType == 2){
						openScreenWithExtras(PlayerEntertainmentActivity.class, param);
					}
					else{
						openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, param);
					}
				}
			}
		}
	}

	/**
	 * The dialog cannot be dismissed, so the user must either close the screen or run the whole
	 * category load again.
	 */
	private void showErrorDialog(String message){
		Builder builder = new Builder(BaseCategoryActivity.this);
		builder.setTitle(R.string.notification);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.txt_tryagain, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				loadCategories();
			}
		});
		builder.show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Digit keys 0 to 9 feed the category number and consume the event, and every other key
		// goes to the parent class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			appendDigit("0");
			break;
		case KeyEvent.KEYCODE_1:
			appendDigit("1");
			break;
		case KeyEvent.KEYCODE_2:
			appendDigit("2");
			break;
		case KeyEvent.KEYCODE_3:
			appendDigit("3");
			break;
		case KeyEvent.KEYCODE_4:
			appendDigit("4");
			break;
		case KeyEvent.KEYCODE_5:
			appendDigit("5");
			break;
		case KeyEvent.KEYCODE_6:
			appendDigit("6");
			break;
		case KeyEvent.KEYCODE_7:
			appendDigit("7");
			break;
		case KeyEvent.KEYCODE_8:
			appendDigit("8");
			break;
		case KeyEvent.KEYCODE_9:
			appendDigit("9");
			break;

		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		if(loadTask != null && !loadTask.isCancelled()){
			// the client is only created once the task has started running
			if(httpClient != null)
				httpClient.cancel();
			loadTask.cancel(true);
		}
		
	}

}
