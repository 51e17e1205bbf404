/*
 * Takes a keyword from the search box, posts it to a server endpoint on a background thread, and
 * shows the returned films in a grid whose items open a detail screen. The button handler checks
 * the keyword, search() checks connectivity and starts a ForegroundAsyncTask, and that task's
 * onResult parses the JSON reply and either rebuilds the grid or shows a dialog. The searchEnabled
 * flag is cleared when the task runs and set again in onResult, so the button ignores taps while a
 * request is pending. finish() cancels a pending request.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.FilmAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Film;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FilmSearchActivity extends BaseActivity {

	private EditText searchInput;
	private ImageButton searchButton;

	private GridView resultGrid;

	private FilmAdapter adapter;
	/**
	 * Kept in fields so that finish() can cancel the running task and its HTTP client.
	 */
	private ForegroundAsyncTask<Void, ServerResponse> searchTask;
	private HttpClient requester;

	/**
	 * Backing list for the grid; the position from an item click indexes into it.
	 */
	private ArrayList<Film> films;

	private boolean searchEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film_search);
		initViews();
		refreshBannerAds();
	}

	private void initViews() {
		searchButton = (ImageButton) findViewById(R.id.buttonSearch);
		searchInput = (EditText) findViewById(R.id.editSearch);
		resultGrid = (GridView) findViewById(R.id.gridContent);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a request is pending this is false, so a tap does nothing instead of
				// starting a second search.
				if (searchEnabled) {
					String keyword = searchInput.getText().toString().trim();
					// A keyword of only spaces trims to empty, so it gets the alert instead of a
					// request.
					if (keyword.trim().isEmpty()) {
						String alertTitle = getString(R.string.notification);
						String alertMsg = getString(R.string.txt_empty_search);
						showMessageDialog(alertTitle, alertMsg);
					} else {
						hideKeyboard(searchInput);
						search(keyword);
					}
				}
			}
		});
	}

	private void search(final String keyword) {
		// Without a connection no task is created and searchEnabled stays true.
		if (!AppController.getInstance().isInternetAvailable()) {
			String msg = getString(R.string.txt_check_error_network);
			showNotificationDialog(msg, false);
		} else {
			showLoading();
			searchTask = new ForegroundAsyncTask<Void, ServerResponse>(false,
					this) {

				@Override
				protected ServerResponse runTask(Void... params)
						throws Exception {
					// Set false here and back to true only in onResult.
					searchEnabled = false;
					List<RequestParam> parametters = new ArrayList<RequestParam>();
					parametters.add(new RequestParam("keyword", keyword));
					String serviceUrl = AppController.getInstance()
							.buildApiUrl("=YWas1GTpNHdTVWYyNGa");
					requester = new HttpClient(FilmSearchActivity.this);
					return requester.request(serviceUrl, "POST", parametters);
				}

				@Override
				protected void onResult(ServerResponse result) {
					hideLoading();
					searchEnabled = true;
					// Two checks apply. The transport result must have code 100, and then the JSON
					// body must have "code" equal to 1. For example, a 100 response with body
					// {"code":0,"message":"..."} shows that server message in a notification.
					if (result.getCode() != 100) {
						showMessageDialog(
								getString(R.string.notification),
								getString(R.string.txt_not_connect_tryagain));
					} else {
						String stringResponse = result.getBody();
						if (stringResponse != null
								&& !stringResponse.trim().isEmpty()) {
							try {
								JSONObject jsonObject = new JSONObject(
										stringResponse);

								int code = JsonParser.getIntOrZero(jsonObject,
										"code");
								if (code != 1) {
									String msg = JsonParser.getStringOrNull(
											jsonObject, "message");
									showNotificationDialog(msg, false);
								} else {
									// The list arrives as a string under "film_list_data" and is
									// parsed separately. A null or empty list leaves the previous
									// grid in place and only shows the no-results notice.
									final ArrayList<Film> tmpFilms = JsonParser
											.parseFilmList(JsonParser.getStringOrNull(
													jsonObject, "film_list_data"));
									if (tmpFilms == null
											|| tmpFilms.size() == 0) {
										String msg = getString(R.string.msg_search_film_empty);
										showNotificationDialog(msg, false);
									} else {
										// Each successful search replaces the previous result list
										// with a fresh copy. showResults() then binds a new
										// adapter to that list.
										films = new ArrayList<Film>();
										films.addAll(tmpFilms);
										showResults();
									}
								}
							} catch (JSONException e) {
								// Malformed JSON and any other parse error both get the same retry
								// message.
								e.printStackTrace();
								showMessageDialog(getString(R.string.notification),
										getString(R.string.txt_not_connect_tryagain));
							} catch (Exception e) {
								e.printStackTrace();
								showMessageDialog(getString(R.string.notification),
										getString(R.string.txt_not_connect_tryagain));
							}
						} else {
							// An empty body counts as no results, not as a connection error.
							String alertTitle = getString(R.string.notification);
							String alertMsg = getString(R.string.msg_search_film_empty);
							showMessageDialog(alertTitle, alertMsg);
						}
					}
				}
			};
			// The thread-pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the default serial executor.
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void showResults() {
		// Building a new adapter each time keeps the adapter and films pointing at the same list.
		adapter = new FilmAdapter(this, films);
		resultGrid.setAdapter(adapter);

		resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes films, the same list the adapter was built from. films must only be
				// replaced together with a new adapter.
				Film film = films.get(position);
				// A null entry only shows a toast. Otherwise the film goes to the detail screen as
				// a Parcelable under "film".
				if (film == null) {
					showToast(R.string.txt_updating_data);
				} else {
					Bundle bundle = new Bundle();
					bundle.putParcelable("film", film);
					openScreenForResult(FilmDetailActivity.class, bundle, 102);
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Acts only if a task was started and is not already cancelled. The HTTP client is
		// cancelled first, then the task, with interruption allowed.
		if (searchTask != null && !searchTask.isCancelled()) {
			if (requester != null)
				requester.cancel();
			searchTask.cancel(true);
		}
	}
}
