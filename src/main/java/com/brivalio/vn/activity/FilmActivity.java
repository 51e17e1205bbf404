/*
 * Shows film categories in a side list, the films of the selected category in a grid, and a
 * separate grid of favorite films. onCreate fetches the categories (with the first page of films)
 * and the favorites through background HTTP tasks, whose onResult callbacks parse the JSON into
 * the shared lists and adapters. Picking a category, by click or by typing its number on a remote,
 * clears the film list and fetches that category from offset zero. Scrolling to the end of the
 * grid appends the next page. A broadcast receiver keeps the favorites grid in step with added or
 * removed favorites and is unregistered in finish or onDestroy.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.FilmAdapter;
import com.brivalio.vn.adapter.FilmCategoryAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Film;
import com.brivalio.vn.model.FilmCategory;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.FavoriteStore;
import com.brivalio.vn.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FilmActivity extends BaseActivity {
	private LinearLayout contentLayout, loadMoreLayout;
	private RelativeLayout favoriteLayout;
	private ProgressBar mainProgressBar, progressBar, favoriteProgressBar;

	private ListView categoryList;
	private GridView gridContent, gridFavorite;

	private TextView emptyFavoriteText;
	private TextView selectedChannelText;

	/**
	 * Server categories plus, once showCategories runs, two pseudo entries at the front: favorites
	 * (id -3) at index 0 and search (id -2) at index 1.
	 */
	private ArrayList<FilmCategory> categories;
	private FilmCategoryAdapter categoryAdapter;

	/**
	 * films backs gridContent and holds every page loaded so far for selectedCategory;
	 * favoriteFilms backs gridFavorite and is changed both by the favorites load and by the
	 * broadcast receiver.
	 */
	private ArrayList<Film> films, favoriteFilms;
	private FilmAdapter filmAdapter, favoriteAdapter;
	private BroadcastReceiver favoriteReceiver;

	private Animation fadeOutAnimation;
	// Digits typed on the remote, used to jump to a category by number
	private String numberBuffer = "";
	/**
	 * The pending delay thread from scheduleNumberFade; it is interrupted when another digit
	 * arrives, so only the timer of the last keystroke fires.
	 */
	private Thread numberResetThread;
	/**
	 * Category whose films fill the grid; set to index 2 by showCategories and compared by id in
	 * onCategoryClicked so reselecting the same category does not reload it.
	 */
	private FilmCategory selectedCategory = null;

	/**
	 * Sent as "start" in loadFilms: 0 for a fresh category, films.size() for the next page;
	 * onResult checks it to choose between replacing and appending.
	 */
	private int filmOffset = 0;
	private boolean loadingMore = false, firstSelection = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews() must run first: the later calls use the view fields it fills in.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_film);
		initViews();
		// Categories and favorites are fetched by separate background tasks, so neither waits for
		// the other.
		loadCategories();
		loadFavorites();
		registerFavoriteReceiver();
		refreshBannerAds();
	}

	private void registerFavoriteReceiver() {
		// Expects the extras "film_favorite_type_change" (1 = added, 2 = removed) and a parcelable
		// "film"; without a film the broadcast changes nothing.
		favoriteReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("film_favorite")) {
					Bundle bundle = intent.getExtras();

					int typeAction = bundle
							.getInt("film_favorite_type_change");
					Film changeFilm = bundle.getParcelable("film");

					if (changeFilm != null) {
						if (typeAction == 1) {
							if (favoriteFilms == null)
								favoriteFilms = new ArrayList<Film>();
							// Added films go to the front, so the newest favorite shows first; the
							// adapter is created here if the favorites load has not built one yet.
							favoriteFilms.add(0, changeFilm);

							if (favoriteAdapter == null) {
								favoriteAdapter = new FilmAdapter(
										FilmActivity.this, favoriteFilms);
								gridFavorite.setAdapter(favoriteAdapter);
							}
							favoriteAdapter.notifyDataSetChanged();

							emptyFavoriteText.setVisibility(View.GONE);
							gridFavorite.setVisibility(View.VISIBLE);
						} else if (typeAction == 2) {
							if (favoriteFilms == null || favoriteFilms.size() == 0) {
								return;
							}

							// Matches by id because the broadcast carries its own Film instance;
							// only the first match is removed and the loop breaks at once, so the
							// index never runs past the shrunk list.
							for (int i = 0; i < favoriteFilms.size(); i++) {
								Film deleteFilm = favoriteFilms.get(i);
								if (deleteFilm.getId() == changeFilm
										.getId()) {
									favoriteFilms.remove(deleteFilm);
									break;
								}
							}

							// With no adapter yet, one is built over the updated list and the
							// method returns before the visibility changes below.
							if (favoriteAdapter == null) {
								favoriteAdapter = new FilmAdapter(
										FilmActivity.this, favoriteFilms);
								gridFavorite.setAdapter(favoriteAdapter);
								return;
							}

							// Removing the last favorite swaps the grid for the empty text; the
							// size check after the notify shows the grid again when items remain.
							if (favoriteFilms == null
									|| favoriteFilms.size() == 0) {
								emptyFavoriteText.setVisibility(View.VISIBLE);
								gridFavorite.setVisibility(View.GONE);
							}

							favoriteAdapter.notifyDataSetChanged();

							if (favoriteFilms.size() != 0) {
								emptyFavoriteText.setVisibility(View.GONE);
								gridFavorite.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		};

		// Only the "film_favorite" action reaches the receiver, which stays registered until
		// finish or onDestroy.
		IntentFilter iFilterUpdating = new IntentFilter();
		iFilterUpdating.addAction("film_favorite");
		registerReceiver(favoriteReceiver, iFilterUpdating);
	}

	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
		favoriteLayout = (RelativeLayout) findViewById(R.id.layoutFavorite);
		mainProgressBar = (ProgressBar) findViewById(R.id.progressbarMain);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		favoriteProgressBar = (ProgressBar) findViewById(R.id.progressbarFavorite);

		categoryList = (ListView) findViewById(R.id.listContent);
		gridContent = (GridView) findViewById(R.id.gridContent);
		gridFavorite = (GridView) findViewById(R.id.gridFavorite);
		emptyFavoriteText = (TextView) findViewById(R.id.textEmptyFavorite);
		selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);
		loadMoreLayout = (LinearLayout) findViewById(R.id.loadMore);

		// The end of this fade is where a typed number becomes a category selection, so digits
		// take effect only after the 1.5 s pause plus the fade.
		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		fadeOutAnimation
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							// Hide selected channel's textview
							int categoryNumber = Integer
									.parseInt(numberBuffer);
							numberBuffer = "";
							selectedChannelText.setVisibility(View.GONE);

							// Typed numbers are 1-based: typing 3 gives index 2, the first server
							// category after favorites and search; typing 1 opens favorites, 0 is
							// ignored, and numbers past the list size are dropped.
							if (categoryNumber > 0) {
								categoryNumber = categoryNumber - 1;
								if (categories != null
										&& categories.size() != 0
										&& categoryNumber < categories.size()
										&& categoryAdapter != null) {
									onCategoryClicked(categoryNumber);
								}
							}

						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}

				});

		gridFavorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes favoriteFilms directly because the favorites adapter is
				// built over that same list.
				Film film = favoriteFilms.get(position);
				openFilmDetail(film);
			}
		});

		// Lets focusable views inside the category rows take focus.
		categoryList.setItemsCanFocus(true);
	}

	/**
	 * Example: keys 1, 2, 3 build "123"; a fourth key finds length 3, clears the buffer and starts
	 * again with that digit, so the buffer never holds more than three digits.
	 */
	private void appendDigit(String digitNumber) {
		// Resets threads and animations if any
		cancelNumberFade();

		if (numberBuffer.length() > 2) {
			numberBuffer = "";
		}
		numberBuffer += digitNumber;

		selectedChannelText.setText(numberBuffer);
		selectedChannelText.setVisibility(View.VISIBLE);
		scheduleNumberFade();
	}

	/**
	 * Stops a pending delay thread and any running fade so earlier digits are not acted on before
	 * the new one is added.
	 */
	private void cancelNumberFade() {
		if (numberResetThread != null)
			numberResetThread.interrupt(); // kill previous
		if (selectedChannelText.getAnimation() != null) {
			selectedChannelText.getAnimation().cancel();
			selectedChannelText.clearAnimation();
		}
	}

	// Fades out the typed number after a short delay, which then selects the category
	private void scheduleNumberFade() {
		numberResetThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt during this sleep throws InterruptedException and the fade is
					// skipped; otherwise the fade is started through runOnUiThread because views
					// are touched only on the UI thread.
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
		numberResetThread.start();
	}

	/**
	 * Without network it shows a notification and returns. The request carries no parameters; the
	 * key string is passed unchanged to buildApiUrl. A response code other than 100 is treated as
	 * a connection failure and an empty body as data being updated; both open the exit or
	 * try-again dialog.
	 */
	@SuppressLint("NewApi")
	private void loadCategories() {
		if (AppController.getInstance().isInternetAvailable() == false) {
			showNotificationDialog(
					getString(R.string.txt_check_error_network), true);
			return;
		}

		new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				List<RequestParam> postParam = new ArrayList<RequestParam>();

				String url = AppController.getInstance().buildApiUrl(
						"=I2b4ZUas1WQsxGTpNHd");
				return new HttpClient(FilmActivity.this)
						.request(url, "POST", postParam);
			}

			@Override
			protected void onResult(ServerResponse result) {
				if (result.getCode() != 100) {
					showErrorDialog(getString(R.string.txt_not_connect_server));
					return;
				}

				String responseData = result.getBody();
				if (responseData == null || responseData.trim().isEmpty()) {
					showErrorDialog(getString(R.string.txt_updating_data));
					return;
				}
				parseCategories(responseData);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Success needs two checks: transport code 100 in the caller and the JSON field "code" equal
	 * to 1 here, otherwise the server's "message" is shown. film_category holds the categories as
	 * a string, and film_list_data in the same response is the first page of films for the
	 * initially selected category.
	 */
	private void parseCategories(String responseData) {
		try {
			JSONObject jsonObject = new JSONObject(responseData);
			int resultCode = JsonParser.getIntOrZero(jsonObject, "code");
			if (resultCode != 1) {
				showErrorDialog(JsonParser.getStringOrNull(jsonObject,
						"message"));
				return;
			}

			String filmCategory = JsonParser.getStringOrNull(jsonObject,
					"film_category");
			if (filmCategory == null || filmCategory.trim().isEmpty()) {
				showErrorDialog(getString(R.string.txt_updating_data));
				return;
			}

			categories = JsonParser
					.parseFilmCategories(filmCategory.trim());
			if (categories == null || categories.size() == 0) {
				showNotificationDialog(getString(R.string.txt_updating_data),
						true);
				return;
			}

			// The content is revealed once categories are known and before the film list is
			// checked, so a film-list failure shows its dialog over the visible layout.
			contentLayout.setVisibility(View.VISIBLE);
			mainProgressBar.setVisibility(View.GONE);

			String filmListData = JsonParser.getStringOrNull(jsonObject,
					"film_list_data");
			// A missing film_list_data ends in the generic catch below, with the same
			// updating-data dialog.
			films = JsonParser.parseFilmList(filmListData
					.trim());
			if (films == null || films.size() == 0) {
				showErrorDialog(getString(R.string.txt_updating_data));
				return;
			}
			showCategories();
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			showErrorDialog(getString(R.string.txt_updating_data));
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog(getString(R.string.txt_updating_data));
		}
	}

	/**
	 * Runs only after parseCategories has found at least one server category, so after the two
	 * inserts index 2 exists and is the first server category, whose films are already in films.
	 */
	private void showCategories() {
		categories.add(
				0,
				new FilmCategory(
						-3,
						getString(R.string.txt_favourite_film),
						R.drawable.ic_favorite_activated));

		categories.add(
				1,
				new FilmCategory(
						-2,
						getString(R.string.txt_search),
						R.drawable.ic_search));

		categoryAdapter = new FilmCategoryAdapter(this, categories);
		categoryList.setAdapter(categoryAdapter);

		selectedCategory = categories.get(2);
		highlightCategory(selectedCategory.getId());

		filmAdapter = new FilmAdapter(this, films);
		gridContent.setAdapter(filmAdapter);

		// Listeners are attached only now because they read categories and films, which are set at
		// this point.
		initListeners();
	}

	// Marks the category with this id as selected in the category list
	private void highlightCategory(int categoryId) {
		// Selection is tracked by id; notifyDataSetChanged redraws the rows so the adapter can
		// mark the one with this id.
		categoryAdapter.setSelectedCategoryId(categoryId);
		categoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Also called from loadFilms whenever a new first page replaces the film adapter; each setter
	 * keeps a single listener, so earlier listeners are replaced, and the new scroll listener
	 * starts with lastFirstVisible at 0.
	 */
	private void initListeners() {

		categoryList
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> av, View view,
							int position, long id) {
						// Only the first selection event acts, moving the highlight to the
						// favorites entry (id -3); later selections change nothing.
						if (firstSelection) {
							highlightCategory(-3);
							firstSelection = false;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		categoryList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(
							android.widget.AdapterView<?> parentView,
							View childView, int position, long id) {
						onCategoryClicked(position);
					}
				});

		gridContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Film film = films.get(position);
				openFilmDetail(film);
			}
		});

		gridContent.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstVisible;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Acts only when scrolling forward. Example: 20 films, first visible 12 and 8
				// visible: 12 + 8 >= 20, so filmOffset becomes 20 and the next page is requested
				// with start 20.
				if (lastFirstVisible < firstVisibleItem) {
					if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
						// loadingMore keeps repeated scroll callbacks from requesting the same
						// page twice; an open alert dialog also stops the request, after
						// filmOffset has been set.
						if (!loadingMore) {
							filmOffset = films.size();

							Dialog dialog = getAlertDialog();
							if (dialog != null && dialog.isShowing())
								return;

							loadMoreLayout.setVisibility(View.VISIBLE);

							loadFilms();
						}
					}
				}
				// Stored on every callback so the direction test compares against the previous
				// position.
				lastFirstVisible = firstVisibleItem;
			}
		});
	}

	/**
	 * The position indexes categories, so callers pass a list position from a click or a 0-based
	 * typed number. Search (id -2) opens the search screen, and favorites (id -3) swaps in the
	 * favorites layout without touching films or selectedCategory, so returning to the category
	 * already shown swaps the grid back without a reload.
	 */
	private void onCategoryClicked(int position) {
		FilmCategory selectCategory = categories.get(position);
		if (selectCategory == null) {
			return;
		}
		categoryList.setSelection(position);
		highlightCategory(selectCategory.getId());

		if (selectCategory.getId() == -2) {
			openScreen(FilmSearchActivity.class);
			return;
		}

		if (selectCategory.getId() == -3) {
			favoriteLayout.setVisibility(View.VISIBLE);
			gridContent.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			loadMoreLayout.setVisibility(View.GONE);
			return;
		}

		favoriteLayout.setVisibility(View.GONE);
		gridContent.setVisibility(View.VISIBLE);
		// Only a different category reloads: films is cleared and the adapter notified so the old
		// items vanish, then the grid is hidden behind the progress bar until loadFilms ends from
		// offset 0.
		if (selectCategory.getId() != selectedCategory.getId()) {
			selectedCategory = selectCategory;
			filmOffset = 0;
			films.clear();
			filmAdapter.notifyDataSetChanged();

			gridContent.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			loadFilms();
		}
	}

	/**
	 * Sends start=filmOffset and the id of selectedCategory, both read when runTask runs on the
	 * background thread. Without network it shows a notification and returns before loadingMore is
	 * set.
	 */
	@SuppressLint("NewApi")
	private void loadFilms() {
		if (AppController.getInstance().isInternetAvailable() == false) {
			showNotificationDialog(
					getString(R.string.txt_check_error_network), false);
			return;
		}

		// Set before the task starts and cleared in onResult. While true, the scroll listener
		// starts no new page request.
		loadingMore = true;
		new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				List<RequestParam> postParam = new ArrayList<RequestParam>();
				postParam.add(new RequestParam("start", filmOffset + ""));
				postParam.add(new RequestParam("category_id",
						selectedCategory.getId() + ""));

				String url = AppController.getInstance().buildApiUrl(
						"mlGbtxUazRnQ5NUY0V2ZvJXe");
				return new HttpClient(FilmActivity.this)
						.request(url, "POST", postParam);
			}

			@Override
			protected void onResult(ServerResponse result) {
				// The flag is cleared and every loading indicator hidden before any check, so each
				// outcome below, silent failures included, leaves the grid usable.
				loadingMore = false;

				loadMoreLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				gridContent.setVisibility(View.VISIBLE);

				// Failures here are silent: a code other than 100, an empty body, a JSON code
				// other than 1 or an empty page just end the load.
				if (result.getCode() != 100) {
					return;
				}

				String responseData = result.getBody();
				if (responseData == null
						|| responseData.trim().isEmpty()) {
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(responseData);
					int resultCode = JsonParser.getIntOrZero(jsonObject,
							"code");
					if (resultCode != 1) {
						return;
					}

					ArrayList<Film> loadedFilms = JsonParser
							.parseFilmList(JsonParser.getStringOrNull(
									jsonObject, "film_list_data"));
					if (loadedFilms == null || loadedFilms.size() == 0) {
						return;
					}

					// Offset 0 means a new category: the list and adapter are replaced and the
					// listeners attached again; otherwise the page is appended to the current
					// list.
					if (filmOffset == 0) {
						films = loadedFilms;
						filmAdapter = new FilmAdapter(FilmActivity.this,
								films);
						gridContent.setAdapter(filmAdapter);

						initListeners();
					} else {
						films.addAll(loadedFilms);
						filmAdapter.notifyDataSetChanged();
					}
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void openFilmDetail(Film film) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("film", film);
		// Opens the detail screen with the film in the bundle under "film", using request code
		// 102.
		openScreenForResult(FilmDetailActivity.class, bundle, 102);
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose: exit finishes the activity, try
	 * again reruns the whole category load. Nothing is shown when the activity is already
	 * finishing.
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notification);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.txt_tryagain, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loadCategories();
			}
		});
		if (!isFinishing())
			builder.show();
	}

	/**
	 * The stored ids go to the server as one raw string in film_id_list; a null string means no
	 * favorites and no request is made. The empty-favorites text doubles as the status line for no
	 * favorites, no network or a failed request.
	 */
	private void loadFavorites() {
		FavoriteStore favoriteStore = new FavoriteStore(this);
		final String favoriteIds = favoriteStore.getRawIds();
		if (favoriteIds == null) {
			emptyFavoriteText.setText(R.string.txt_no_favourite_channel);
			emptyFavoriteText.setVisibility(View.VISIBLE);
			favoriteProgressBar.setVisibility(View.GONE);
			return;
		}

		if (!AppController.getInstance().isInternetAvailable()) {
			emptyFavoriteText.setText(R.string.txt_not_connect_tryagain);
			emptyFavoriteText.setVisibility(View.VISIBLE);
			favoriteProgressBar.setVisibility(View.GONE);
			return;
		}
		emptyFavoriteText.setVisibility(View.GONE);
		favoriteProgressBar.setVisibility(View.VISIBLE);

		new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				List<RequestParam> postParam = new ArrayList<RequestParam>();
				postParam.add(new RequestParam("film_id_list", favoriteIds));

				String url = AppController.getInstance().buildApiUrl(
						"==gZpxWbGFmdvJXa0VGTpNHd");
				return new HttpClient(FilmActivity.this)
						.request(url, "POST", postParam);
			}

			@Override
			protected void onResult(ServerResponse result) {
				favoriteProgressBar.setVisibility(View.GONE);

				// A transport failure shows the try-again text, while an empty body counts as
				// having no favorites.
				if (result.getCode() != 100) {
					emptyFavoriteText
							.setText(R.string.txt_not_connect_tryagain);
					emptyFavoriteText.setVisibility(View.VISIBLE);
					return;
				}

				String responseData = result.getBody();
				if (responseData == null
						|| responseData.trim().isEmpty()) {
					showNoFavorites();
					return;
				}
				parseFavorites(responseData);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Replaces favoriteFilms and its adapter as a whole. A JSON code other than 1 or an empty list
	 * shows the no-favorites text; parse exceptions are only logged, leaving the grid as it was.
	 */
	private void parseFavorites(String responseData) {
		try {
			JSONObject jsonObject = new JSONObject(responseData);
			int resultCode = JsonParser.getIntOrZero(jsonObject, "code");
			if (resultCode != 1) {
				showNoFavorites();
				return;
			}

			String listData = JsonParser.getStringOrNull(jsonObject,
					"film_list_data");
			favoriteFilms = JsonParser
					.parseFilmList(listData.trim());
			if (favoriteFilms == null || favoriteFilms.size() == 0) {
				showNoFavorites();
				return;
			}

			emptyFavoriteText.setVisibility(View.GONE);
			gridFavorite.setVisibility(View.VISIBLE);

			favoriteAdapter = new FilmAdapter(this, favoriteFilms);
			gridFavorite.setAdapter(favoriteAdapter);

		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the text and its visibility; the visibility of gridFavorite is left as it is.
	 */
	private void showNoFavorites() {
		emptyFavoriteText.setText(R.string.txt_no_favourite_channel);
		emptyFavoriteText.setVisibility(View.VISIBLE);
	}

	/**
	 * Digit keys are consumed by returning true and feed the number buffer; every other key goes
	 * to the base class.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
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
			result = super.onKeyUp(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void finish() {
		// The receiver registered in registerFavoriteReceiver is removed here. Unregistering one that is
		// not registered throws IllegalArgumentException, which is caught so finish still
		// completes.
		if (favoriteReceiver != null) {
			try {
				unregisterReceiver(favoriteReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish(), e.g. on a configuration change, the receiver is removed here.
		if (!isFinishing() && favoriteReceiver != null)
			unregisterReceiver(favoriteReceiver);
		super.onDestroy();
	}

}
