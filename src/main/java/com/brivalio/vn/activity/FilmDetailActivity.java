/*
 * Shows one film passed in through the launching intent: title, description, poster and HTML
 * content, plus a side menu for playing, favoriting, info and related films, and a grid of related
 * films fetched from the server. onCreate finds the views, then showFilm builds the menu before
 * setting the play label, then starts the related-films request and wires the play button. A play
 * request decrypts the stored link only to choose a player screen, passes the stored link on, and
 * calls reportView. Series episodes are picked from a dialog or by typing digits on a remote,
 * which a background countdown thread turns into an episode number. Picking a related film swaps
 * the film field and reruns showFilm in place, and finish cancels both network tasks.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.FilmAdapter;
import com.brivalio.vn.adapter.FilmDetailCategoryAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.CategoryItem;
import com.brivalio.vn.model.Film;
import com.brivalio.vn.model.TapFilm;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.FavoriteStore;
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.ScreenSize;
import com.brivalio.vn.widget.TouchWebview;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose shared state is the current film and its episode list. The menu, play button,
 * digit entry and related grid all read the film field, and a related-film pick can replace it
 * while the screen stays open.
 */
@SuppressLint("NewApi")
public class FilmDetailActivity extends BaseActivity {
    private TextView titleText;
    private TextView descriptionText;
    private ImageView filmImage;
    private Button playButton;
    private ListView categoryList;
    private TouchWebview contentWebView;
    private GridView relatedGrid;
    /**
     * Menu rows in display order. Rows are matched by their id (0 favorite, 1 info, 2 related, 3
     * play), not by their position.
     */
    private ArrayList<CategoryItem> menuItems;
    private FilmDetailCategoryAdapter menuAdapter;
    private FilmAdapter relatedAdapter;
    /**
     * Episodes of the current film when it is a series. It is null for a single film, and after a
     * film switch until showFilm refills it.
     */
    private ArrayList<TapFilm> tapFilms;
    private ArrayList<Film> relatedFilms;

    private FavoriteStore favoriteManager;
    private boolean isFavorite;

    private Film film;

    private LinearLayout detailLayout;
    private RelativeLayout relatedLayout;
    private ProgressBar relatedProgress;
    private TextView networkText;

    /**
     * Digits typed so far for episode selection. It never holds more than three characters and is
     * cleared once parsed.
     */
    private String tapInput = "";
    private TextView selectedChannelText;
    private AlertDialog episodeDialog;
    private Animation fadeOutAnimation;
    /**
     * Sleeps before the fade-out that commits the typed number. Each new digit interrupts it and
     * starts a new one.
     */
    private Thread countdownThread;

    /**
     * Both HTTP clients are kept in fields so finish can cancel a request still in flight.
     */
    private HttpClient relatedRequest;
    private HttpClient viewRequest;

    private ForegroundAsyncTask<Void, ServerResponse> relatedTask, viewTask;
    /**
     * Set once a view is reported for the current film and cleared when a related film replaces
     * it, so repeated plays of one film post a single view.
     */
    private boolean viewLogged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_film_detail_mobile);

        Intent intent = getIntent();
        Bundle bundleGet = intent.getExtras();
        film = bundleGet.getParcelable("film");

        // Without a film nothing is built and the screen closes at once.
        if (film == null) {
            finish();
        } else {
            // Order matters: views must be found before showFilm fills them, and showFilm sets
            // tapFilms and the episode dialog that the play button and digit keys depend on.
            initViews();
            showFilm();
            loadRelatedFilms();
            initPlayButton();
            refreshBannerAds();
        }
    }

    private void initViews() {
        playButton = (Button) findViewById(R.id.buttonPlay);
        descriptionText = (TextView) this.findViewById(R.id.textDescription);
        titleText = (TextView) this.findViewById(R.id.textFilmTitle);
        filmImage = (ImageView) this.findViewById(R.id.imageFilm);
        contentWebView = (TouchWebview) findViewById(R.id.webContent);
        categoryList = (ListView) findViewById(R.id.listFilmCate);
        relatedGrid = (GridView) findViewById(R.id.gridContent);
        detailLayout = (LinearLayout) findViewById(R.id.layoutDetail);
        relatedLayout = (RelativeLayout) findViewById(R.id.layoutRalated);
        relatedProgress = (ProgressBar) findViewById(R.id.progressbarRelated);
        networkText = (TextView) findViewById(R.id.textNetwork);
        selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);

        // The end of this fade is the commit point for typed digits: it only runs after the user
        // has paused 1.5 seconds without another key.
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Example: typed "12" parses to 12 and plays tapFilms index 11 if the list has
                    // at least 12 entries. "0" or a number past the end is dropped without a
                    // message. An empty string throws NumberFormatException, which is only logged,
                    // leaving tapInput and the label unchanged.
                    int episodeNumber = Integer.parseInt(tapInput);
                    tapInput = "";
                    selectedChannelText.setVisibility(View.GONE);

                    // The typed number is 1-based.
                    if (episodeNumber > 0
                            && tapFilms != null
                            && tapFilms.size() != 0
                            && episodeNumber - 1 < tapFilms.size()) {
                        TapFilm tf = tapFilms.get(episodeNumber - 1);
                        if (tf != null) {
                            playTapFilm(tf);
                        }
                    }

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Collects digits typed on the remote to pick an episode by number.
    private void appendDigit(String key) {

        // Digits are ignored for single films or empty episode lists, so no label appears in those
        // cases.
        if (tapFilms != null && tapFilms.size() != 0) {
            // Stops the pending commit so the number keeps growing instead of firing the shorter
            // number typed so far.
            cancelCountdown();
            // Input wraps after three digits: with "123" shown, pressing 4 starts over at "4"
            // rather than building "1234".
            if (tapInput.length() > 2) {
                tapInput = "";
            }

            tapInput += key;
            selectedChannelText.setText(tapInput);
            selectedChannelText.setVisibility(View.VISIBLE);
            // Every accepted digit restarts the full 1.5 second window.
            startCountdown();
        }
    }

    private void cancelCountdown() {
        if (countdownThread != null) {
            // Interrupting wakes the sleeping thread with InterruptedException, so it never posts
            // its fade-out.
            countdownThread.interrupt();
        }

        // Also stops a fade that is already running, so the label stays visible while the user
        // keeps typing.
        if (selectedChannelText.getAnimation() != null) {
            selectedChannelText.getAnimation().cancel();
            selectedChannelText.clearAnimation();
        }
    }

    private void startCountdown() {

        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This pause is the window for entering the next digit.
                    Thread.sleep(1500);
                    // Animations must start on the UI thread, so this worker thread posts the fade
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedChannelText.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        countdownThread.start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showFilm() {
        // Title and description are stored as HTML and are shown as styled text.
        titleText.setText(HtmlUtils.fromHtml(film.getTitle()));
        descriptionText.setText(HtmlUtils.fromHtml(film.getDescription()));

        // initMenu must run before initPlayLabel, because updatePlayLabel renames the play row
        // inside menuItems and does nothing while that list is null.
        initMenu();
        ScreenSize screenSize = new ScreenSize(this);
        ViewGroup.LayoutParams para = filmImage.getLayoutParams();
        // The poster is sized from the screen width at a 3:4 aspect. On a screen 1920 pixels wide,
        // width is 1920*3/16 = 360 and height is 360*4/3 = 480, and integer division truncates
        // each step.
        para.width = screenSize.getWidth() * 3 / 16;
        para.height = para.width * 4 / 3;
        filmImage.setLayoutParams(para);

        // A blank or missing URL skips loading, leaving whatever the image view already shows.
        if (film.getImageUrl() != null && !film.getImageUrl().trim().isEmpty()) {
            ImageLoader.getInstance().displayImage(film.getImageUrl(), filmImage,
                    AppController.getInstance().getPosterOptions());
        }

        initPlayLabel();
        // Setting a WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser.
        contentWebView.setWebViewClient(new FilmWebViewClient());
        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        contentWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        contentWebView.setScrollbarFadingEnabled(false);
        contentWebView.setBackgroundColor(Color.BLACK);
        contentWebView.setScrollbarFadingEnabled(true);

        // The film content is an HTML fragment. The prepended style justifies text in light gray
        // against the black background and scales images down to the view width.
        contentWebView.loadDataWithBaseURL(null, "<style>*{text-align: justify; text-justify: inter-word; color:#efefef; font-size:26px;} img{display: inline;height: auto;max-width: 100%;}</style>" + film
                .getContent(), "text/html", "utf-8", null);

    }

    private void initMenu() {
        menuItems = new ArrayList<>();

        // Favorite state is read from the store on each showFilm. After that, the click handler
        // keeps isFavorite and the row icon in step with the store.
        favoriteManager = new FavoriteStore(FilmDetailActivity.this);
        isFavorite = favoriteManager.isFavorite(film.getId());


        int favoriteIcon = R.drawable.ic_favorite_normal;
        if (isFavorite) {
            favoriteIcon = R.drawable.ic_favorite_activated;
        }

        // The play row is first on screen but has id 3. Ids drive the switch below, while
        // positions only index menuItems.
        menuItems.add(new CategoryItem(3, getString(R.string.play_movie),
                R.drawable.ic_play_movie));
        menuItems.add(new CategoryItem(0, getString(R.string.add_film_favorite),
                favoriteIcon));
        menuItems.add(new CategoryItem(1, getString(R.string.film_info),
                R.drawable.ic_about));
        menuItems.add(new CategoryItem(2, getString(R.string.related_film),
                R.drawable.ic_display_type));

        menuAdapter = new FilmDetailCategoryAdapter(FilmDetailActivity.this,
                menuItems);
        categoryList.setAdapter(menuAdapter);

        // Highlights the play row by its id when the menu first appears.
        menuAdapter.setSelectedId(3);
        menuAdapter.notifyDataSetChanged();

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes menuItems directly, since the adapter is built over that
                // same list.
                CategoryItem item = menuItems.get(position);

                if (item == null) {
                    showToast(getResources().getString(R.string.txt_updating_data) + " (400)");
                    return;
                }

                // The tapped row is highlighted before acting, for the favorite and play rows as
                // well as the panel switches.
                menuAdapter.setSelectedId(item.getId());
                menuAdapter.notifyDataSetChanged();
                switch (item.getId()) {
                    case 0:
                        // Other screens learn of the change through a "film_favorite" broadcast.
                        // It carries the film and a change type: 1 for added, 2 for removed.
                        Intent intent = new Intent("film_favorite");
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("film", film);

                        if (isFavorite) {
                            favoriteManager.removeFavorite(film.getId());
                            isFavorite = false;
                            // Finds the favorite row by id 0 and swaps its icon, so reordering the
                            // rows would not break this.
                            for (int i = 0; i < menuItems.size(); i++) {
                                CategoryItem menuItem = menuItems.get(i);
                                if (menuItem.getId() == 0) {
                                    menuItem.setIcon(R.drawable.ic_favorite_normal);
                                    menuAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                            showToast(R.string.txt_removed_film_favorite);

                            bundle.putInt("film_favorite_type_change", 2);
                            intent.putExtras(bundle);
                            sendBroadcast(intent);
                        } else {
                            favoriteManager.addFavorite(film.getId());
                            isFavorite = true;
                            for (int i = 0; i < menuItems.size(); i++) {
                                CategoryItem menuItem = menuItems.get(i);
                                if (menuItem.getId() == 0) {
                                    menuItem.setIcon(R.drawable.ic_favorite_activated);
                                    menuAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                            showToast(R.string.txt_added_film_favorite);

                            bundle.putInt("film_favorite_type_change", 1);
                            intent.putExtras(bundle);
                            sendBroadcast(intent);
                        }

                        break;
                    case 1:
                        // The info and related rows toggle between the detail panel and the
                        // related panel, leaving one of the two visible.
                        detailLayout.setVisibility(View.VISIBLE);
                        relatedLayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        detailLayout.setVisibility(View.GONE);
                        relatedLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        if (!film.isSeries()) {
                            // The stored link is decrypted only to test for emptiness and for the
                            // "ytb=" prefix. The bundle carries the stored value, so the player
                            // screens receive it as stored.
                            String videoLink = CryptoUtils.decryptField(film.getVideoLink());

                            if (videoLink == null || videoLink.trim().isEmpty()) {
                                showToast(getResources().getString(R.string.txt_updating_data));
                                break;
                            }
                            Bundle bundleget = new Bundle();

                            // An indexOf of 0 means the decrypted link starts with "ytb=", which
                            // opens YoutubePlayerActivity. Any other link opens a player chosen by
                            // the saved player type.
                            if (videoLink.indexOf("ytb=") == 0) {
                                bundleget.putString("video_link", film.getVideoLink());
                                openScreenWithExtras(YoutubePlayerActivity.class, bundleget);
                                reportView();
                            } else {
                                bundleget.putString("video_link", film.getVideoLink());
                                bundleget.putString("video_title", film.getTitle());
                                // A player type of 1 or 2 opens PlayerEntertainmentActivity, and
                                // any other value opens PlayerEntertainmentDefaultActivity.
                                int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
                                if (playerType == 1) {
                                    openScreenWithExtras(PlayerEntertainmentActivity.class, bundleget);
                                } else if (playerType == 2) {
                                    openScreenWithExtras(PlayerEntertainmentActivity.class, bundleget);
                                } else {
                                    openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, bundleget);
                                }
                                reportView();
                            }

                        } else {
                            if (tapFilms != null && tapFilms.size() != 0) {
                                // episodeDialog exists only when tapFilms is non-empty, which this
                                // check guarantees.
                                episodeDialog.show();
                            } else {
                                showToast(getResources().getString(R.string.txt_updating_data));
                            }
                        }
                        break;
                }
            }
        });
    }

    private void initPlayLabel() {
        // A single film gets the play caption. A series loads its episode list and builds the
        // selection dialog, then shows the episode caption on both the button and the menu row.
        if (!film.isSeries()) {
            playButton.setText(R.string.play_movie);
            updatePlayLabel(getString(R.string.play_movie));
        } else {
            playButton.setText(R.string.chon_tap);
            // tapFilms must be set before buildEpisodeDialog, which reads it.
            tapFilms = film.getTapFilms();
            buildEpisodeDialog();
            updatePlayLabel(getString(R.string.chon_tap));
        }
    }

    private void updatePlayLabel(String caption) {
        // Renames only the first row with id 3, then stops.
        if (menuItems != null) {
            for (int i = 0; i < menuItems.size(); i++) {
                CategoryItem item = menuItems.get(i);
                if (item.getId() == 3) {
                    item.setTitle(caption);
                    menuAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    private void buildEpisodeDialog() {

        // With no episodes no dialog is built, so callers check tapFilms before showing it.
        if (tapFilms != null && tapFilms.size() != 0) {
            ArrayList<String> displayItemList = new ArrayList<>();
            // Titles are copied in list order, so a dialog index maps straight back to the same
            // tapFilms entry.
            for (int i = 0; i < tapFilms.size(); i++) {
                displayItemList.add(tapFilms.get(i).getTitle());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    FilmDetailActivity.this);
            builder.setTitle("" + film.getTitle());

            // The -1 preselects no row. Picking row n plays tapFilms entry n.
            builder.setSingleChoiceItems(displayItemList.toArray(new CharSequence[displayItemList.size()]), -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    TapFilm tapFilm = tapFilms.get(which);
                    playTapFilm(tapFilm);
                }

            });

            episodeDialog = builder.create();
        }
    }

    private void playTapFilm(TapFilm tapFilm) {

        if (tapFilm == null) {
            showToast(getResources().getString(R.string.txt_updating_data));
            return;
        }

        // Routes the same way single films do. The title passed to the non-YouTube players is
        // "film title - episode title", for example "Film - Episode 3".
        String link = CryptoUtils.decryptField(tapFilm.getLink());

        if (link == null || link.trim().isEmpty()) {
            showToast(getResources().getString(R.string.txt_updating_data));
            return;
        }

        Bundle bunble = new Bundle();


        if (link.indexOf("ytb=") == 0) {
            bunble.putString("video_link", tapFilm.getLink());
            openScreenWithExtras(YoutubePlayerActivity.class, bunble);
        } else {
            bunble.putString("video_link", tapFilm.getLink());
            bunble.putString("video_title", film.getTitle() + " - " + tapFilm.getTitle());
            int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
            if (playerType == 1) {
                openScreenWithExtras(PlayerEntertainmentActivity.class, bunble);
            } else if (playerType == 2) {
                openScreenWithExtras(PlayerEntertainmentActivity.class, bunble);
            } else {
                openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, bunble);
            }

        }

        // Reached on every successful route, YouTube included. viewLogged keeps this to one post
        // per film.
        reportView();
    }

    private void loadRelatedFilms() {

        // With no connection, a notification dialog is shown and no task starts, leaving the
        // related panel as it was.
        if (!AppController.getInstance().isInternetAvailable()) {
            showNotificationDialog(getString(R.string.txt_check_error_network), true);
        } else {
            relatedTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {

                @Override
                protected void onPreExecute() {
                    // The progress bar shows while the grid and message are hidden, until
                    // showRelatedFilms or showRelatedError swaps them.
                    relatedProgress.setVisibility(View.VISIBLE);
                    relatedGrid.setVisibility(View.GONE);
                    networkText.setVisibility(View.GONE);
                }

                @Override
                protected ServerResponse runTask(Void... params)
                        throws Exception {
                    List<RequestParam> requestParams = new ArrayList<>();
                    // Related films are fetched by the current film's category id, sent as a POST
                    // parameter.
                    requestParams.add(new RequestParam("category_id", "" + film.getCategoryId()));

                    String apiUrl = AppController.getInstance().buildApiUrl(
                            "=I2b4ZUas1mUlxWY0VGZ");
                    relatedRequest = new HttpClient(
                            FilmDetailActivity.this);
                    return relatedRequest.request(apiUrl, "POST", requestParams);
                }

                @Override
                protected void onResult(ServerResponse result) {
                    // A transport code other than 100 is treated as no connection to the server,
                    // and the body is only read after this check.
                    if (result.getCode() != 100) {
                        showRelatedError(getString(R.string.txt_not_connect_server));
                        return;
                    }

                    String data = result.getBody();
                    if (data == null || data.trim().isEmpty()) {
                        showRelatedError(getString(R.string.msg_empty_film_related));
                        return;
                    }
                    parseRelatedResponse(data);
                }

            };

            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            relatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void parseRelatedResponse(String data) {
        try {

            // The body is JSON whose own "code" must be 1, or else its "message" text is shown. A
            // missing code reads as 0 and fails the check.
            JSONObject respJson = new JSONObject(data);

            int code = JsonParser.getIntOrZero(respJson, "code");

            if (code != 1) {
                showRelatedError(JsonParser.getStringOrNull(respJson, "message"));
                return;
            }

            // "film_list_data" holds the film list as a string, which parseFilmList turns into
            // Film objects.
            String filmList = JsonParser.getStringOrNull(respJson,
                    "film_list_data").trim();

            relatedFilms = JsonParser.parseFilmList(filmList);

            // An empty list counts as an error, so the user sees the empty message with a retry
            // tap.
            if (relatedFilms == null || relatedFilms.size() == 0) {
                showRelatedError(getString(R.string.msg_empty_film_related));
                return;
            }

            showRelatedFilms();

        } catch (JSONException e) {
            // Any parse failure falls back to the empty-related message, so the progress bar does
            // not keep spinning.
            e.printStackTrace();
            showRelatedError(getString(R.string.msg_empty_film_related));
        } catch (Exception e) {
            e.printStackTrace();
            showRelatedError(getString(R.string.msg_empty_film_related));
        }
    }

    private void showRelatedFilms() {
        // A new adapter is built for each load, so a retry replaces the grid contents.
        relatedAdapter = new FilmAdapter(FilmDetailActivity.this,
                relatedFilms);
        relatedGrid.setAdapter(relatedAdapter);

        networkText.setVisibility(View.GONE);
        relatedGrid.setVisibility(View.VISIBLE);
        relatedProgress.setVisibility(View.GONE);
        relatedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes relatedFilms directly, since the adapter wraps that list.
                Film rFilm = relatedFilms.get(position);
                if (rFilm == null) {
                    showToast(R.string.txt_msg_error_occurred);
                    return;
                }

                // Replaces the shown film in place. tapFilms and viewLogged are reset for the new
                // film, showFilm rebuilds the menu, poster, content and episode dialog, and the
                // detail panel returns to the front. The related grid keeps listing the earlier
                // film's category.
                film = rFilm;
                tapFilms = null;
                viewLogged = false;
                showFilm();
                detailLayout.setVisibility(View.VISIBLE);
                relatedLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the progress bar and grid, and makes the message a retry button that reruns
     * loadRelatedFilms.
     */
    private void showRelatedError(String message) {
        relatedProgress.setVisibility(View.GONE);
        relatedGrid.setVisibility(View.GONE);
        networkText.setText(message);
        networkText.setVisibility(View.VISIBLE);
        networkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRelatedFilms();
            }

        });

    }

    private void initPlayButton() {

        // Acts like the menu's play row (id 3) without the highlight. It adds a coded toast if no
        // film is set.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (film == null) {
                    showToast(getResources().getString(R.string.txt_updating_data) + " (401)");
                    return;
                }

                if (!film.isSeries()) {

                    // As in the menu, the decrypted link only decides the route, and the stored
                    // link is what gets passed on.
                    String videoLink = CryptoUtils.decryptField(film.getVideoLink());

                    if (videoLink == null || videoLink.trim().isEmpty()) {
                        showToast(getResources().getString(R.string.txt_updating_data));
                        return;
                    }

                    Bundle bundleget = new Bundle();


                    if (videoLink.indexOf("ytb=") == 0) {
                        bundleget.putString("video_link", film.getVideoLink());
                        openScreenWithExtras(YoutubePlayerActivity.class, bundleget);
                        reportView();
                    } else {
                        bundleget.putString("video_link", film.getVideoLink());
                        bundleget.putString("video_title", film.getTitle());
                        int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
                        if (playerType == 1) {
                            openScreenWithExtras(PlayerEntertainmentActivity.class, bundleget);
                        } else if (playerType == 2) {
                            openScreenWithExtras(PlayerEntertainmentActivity.class, bundleget);
                        } else {
                            openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, bundleget);
                        }
                        reportView();
                    }

                } else {
                    // The episode dialog is shown only when episodes exist, the same condition
                    // under which buildEpisodeDialog creates it.
                    if (tapFilms != null && tapFilms.size() != 0) {
                        episodeDialog.show();
                    } else {
                        showToast(getResources().getString(R.string.txt_updating_data));
                    }
                }
            }
        });
    }

    /**
     * Each override only calls the superclass, so this client behaves as the default one.
     */
    private class FilmWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }
    }

    // Reports a view of the film to the server once per screen.
    private void reportView() {
        // Skips the post when no film is set or a view was already sent for this film.
        if (film != null && !viewLogged) {
            viewTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {

                @Override
                protected ServerResponse runTask(Void... params)
                        throws Exception {
                    // Marked at the start of the request, so a failed post still counts as sent
                    // and is not repeated.
                    viewLogged = true;
                    List<RequestParam> requestParams = new ArrayList<>();
                    // The server receives only the film id, sent as a POST parameter.
                    requestParams.add(new RequestParam("film_id", "" + film.getId()));

                    String apiUrl = AppController.getInstance().buildApiUrl(
                            "=YWas1WQkRmVpV2d");
                    viewRequest = new HttpClient(
                            FilmDetailActivity.this);
                    return viewRequest.request(apiUrl, "POST", requestParams);
                }

                @Override
                protected void onResult(ServerResponse result) {
                    // The response is not used.
                }

            };

            viewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen, and the event is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit keys are consumed by returning true. All other keys go to the superclass, whose
        // answer is returned.
        boolean flag = true;

        switch (keyCode) {
            // Each digit key appends its character on key-up, so a held key counts once.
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
                flag = super.onKeyUp(keyCode, event);
                break;
        }

        return flag;
    }

    @Override
    public void finish() {
        // After finishing, each task that was created and not yet cancelled has its HTTP request
        // cancelled and is then cancelled itself with interruption allowed.
        super.finish();

        if (relatedTask != null && !relatedTask.isCancelled()) {

            if (relatedRequest != null) {
                relatedRequest.cancel();
            }
            relatedTask.cancel(true);
        }

        if (viewTask != null && !viewTask.isCancelled()) {
            if (viewRequest != null) {
                viewRequest.cancel();
            }
            viewTask.cancel(true);
        }
    }

}
