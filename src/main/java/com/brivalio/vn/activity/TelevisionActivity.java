/*
 * Shows live channel categories in a list and the channels of the selected category in a grid, and
 * opens a player screen for the chosen channel. Category and channel data come from AppController.
 * When that data is empty, or when a "refresh_live" broadcast or the menu's refresh item arrives,
 * refreshData posts the config request again, stores the reply through JsonParser and rebuilds the
 * screen through loadCategories. Number keys build a channel number shown on screen; 1.5 seconds
 * after the last digit a fade-out starts, and when it ends the number is looked up and played.
 * Flags guard these flows against overlapping input and repeated requests.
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.CategoryAdapter;
import com.brivalio.vn.adapter.ChannelGridAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Category;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.ScreenSize;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live television screen with channel grid and digit-based channel entry.
 */
@SuppressLint("NewApi")
public class TelevisionActivity extends BaseActivity
{
    private ListView categoryList;
    private GridView channelGrid;
    private TextView selectedChannelView;

    private CategoryAdapter categoryAdapter;
    private ChannelGridAdapter channelAdapter;

    private ArrayList<Channel> channels;
    private ArrayList<Category> categories;

    /**
     * Set while the fade-out end handler resolves a typed number, and cleared in onResume.
     * appendDigit ignores digits while it is true.
     */
    private boolean switchingChannel = false;
    private Animation fadeOutAnimation;
    private Dialog menuDialog;
    private int screenWidth;
    /**
     * Non-null only while registered. onPause unregisters it and clears the field, and onResume
     * registers a new one, so broadcasts are handled only while this screen is in front.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Client of the latest refresh, kept so that finish can cancel it.
     */
    private AuthHttpService refreshRequest;

    /**
     * Background thread that waits before starting the fade. A new one is created for every digit,
     * and cancelChannelFade interrupts the previous one.
     */
    private Thread fadeThread;
    /**
     * Digits typed so far, at most seven. The string is parsed and cleared when the fade ends.
     */
    private String channelInput = "";
    /**
     * True while a refresh request is in flight, so a second refresh does not post another
     * request.
     */
    private boolean isRefreshing = false;

    /**
     * Lets loadCategories trigger one automatic refresh when no categories are stored. After that,
     * an empty list shows the updating notice instead.
     */
    boolean autoRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_television);

        initViews();
        initMenuDialog();

        loadCategories();
        refreshBannerAds();

        // onResume later sees the receiver already set and does not register a second one.
        registerRefreshReceiver();
    }

    @Override
    public void onPause()
    {
        // Unregistering and clearing the field together let onResume register a fresh receiver. If
        // unregisterReceiver throws, the field keeps its value and onResume skips registration.
        if (refreshReceiver != null)
        {
            try
            {
                unregisterReceiver(refreshReceiver);
                refreshReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    private void registerRefreshReceiver()
    {
        // A stored refresh flag causes a refresh whenever the receiver is registered, which
        // happens on create and on each resume after a pause. refreshData clears the flag in most
        // cases.
        if (AppController.getInstance().getSettingsStore().isRefreshLive())
        {
            refreshData();
        }
        if (refreshReceiver == null)
        {
            refreshReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The action is compared ignoring case, although the filter already admits
                    // only "refresh_live".
                    if (intent.getAction().equalsIgnoreCase("refresh_live"))
                    {
                        refreshData();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("refresh_live");
            registerReceiver(refreshReceiver, intentFilter);
        }
    }

    private void initViews()
    {
        categoryList = (ListView) findViewById(R.id.listContent);
        channelGrid = (GridView) findViewById(R.id.gridContent);
        selectedChannelView = (TextView) findViewById(R.id.textSelectedChannel);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
                // no-op
            }

            // Runs when the fade finishes. The input is cleared before the lookup, so the next
            // digit starts a new number. For example, pressing 1 and 2 and then waiting looks up
            // getChannelById(12) and shows a toast when no channel matches.
            @Override
            public void onAnimationEnd(Animation animation)
            {
                switchingChannel = true;
                try
                {
                    int remoteId = Integer.parseInt(channelInput);
                    channelInput = "";
                    Channel channel = AppController.getInstance().getChannelById(remoteId);
                    selectedChannelView.setVisibility(View.GONE);
                    switchingChannel = false;
                    if (channel == null)
                    {
                        showToast(R.string.msg_not_found_remoteId);
                    }
                    else
                    {
                        playChannel(channel);
                    }
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        });

        // initMenuDialog runs after initViews in onCreate and sizes the menu window to half this
        // width.
        ScreenSize screenSize = new ScreenSize(this);
        screenWidth = screenSize.getWidth();
    }

    /**
     * Each accepted digit cancels any pending fade, appends the digit, shows the text and restarts
     * the 1.5 second timer, so a number is only committed after a pause in typing. Once seven
     * digits are held, the next digit starts over: "1234567" followed by "8" becomes "8".
     */
    private void appendDigit(String digit)
    {
        if (!switchingChannel)
        {
            cancelChannelFade();
            if (channelInput.length() > 6)
            {
                channelInput = "";
            }
            channelInput += digit;
            selectedChannelView.setText(channelInput);
            selectedChannelView.setVisibility(View.VISIBLE);
            scheduleChannelFade();
        }
    }

    /**
     * Interrupting the sleeping thread stops it before it posts the fade. A fade already attached
     * to the view is cancelled and removed.
     */
    private void cancelChannelFade()
    {
        if (fadeThread != null)
        {
            fadeThread.interrupt();
        }
        if (selectedChannelView.getAnimation() != null)
        {
            selectedChannelView.getAnimation().cancel();
            selectedChannelView.clearAnimation();
        }
    }

    /**
     * The wait happens off the UI thread, and startAnimation is posted back with runOnUiThread
     * because views are touched only on the UI thread. An interrupt during the sleep ends the
     * thread without starting the fade.
     */
    private void scheduleChannelFade()
    {
        fadeThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(1500);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            selectedChannelView.startAnimation(fadeOutAnimation);
                        }
                    });
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        fadeThread.start();
    }

    /**
     * Called from onCreate and after each refresh reply. When data is present, it builds the
     * category adapter, selects the first category's id and sets the click listeners again on
     * every call.
     */
    private void loadCategories()
    {
        categories = AppController.getInstance().getCategories();
        if (categories == null || categories.size() == 0)
        {
            // refreshData replies asynchronously, so by the time its callback calls this method
            // again, autoRefresh is already false, and an empty result then shows the updating
            // notice instead of starting another request.
            if (autoRefresh)
            {
                refreshData();
                autoRefresh = false;
            }
            else
            {
                showNotificationDialog(getString(R.string.txt_updating_data), true);
            }
        }
        else
        {
            categoryAdapter = new CategoryAdapter(this, categories);
            categoryList.setAdapter(categoryAdapter);
            selectCategory(categories.get(0).getId());

            initListeners();
        }
    }

    /**
     * Marks the category as selected in the adapter, then loads its channels on the thread pool
     * executor. The shared channels field is written by the background task, then read by onResult
     * and by the grid click listener.
     */
    private void selectCategory(final int categoryId)
    {
        categoryAdapter.setSelectedId(categoryId);
        categoryAdapter.notifyDataSetChanged();
        showLoading();
        new ForegroundAsyncTask<Void, Void>(false, this)
        {
            @Override
            protected Void runTask(Void... param) throws Exception
            {
                channels = AppController.getInstance().getChannelsByGroup(categoryId);
                return null;
            }

            @Override
            protected void onResult(Void result)
            {
                hideLoading();
                // A null result becomes an empty list, so the adapter and the click handler always
                // have a list to index.
                if (channels == null)
                {
                    channels = new ArrayList<Channel>();
                }
                channelAdapter = new ChannelGridAdapter(TelevisionActivity.this, channels);
                channelGrid.setAdapter(channelAdapter);

                // Moves focus to the grid so that remote or D-pad navigation starts among the
                // channels.
                channelGrid.requestFocus();
                channelGrid.requestFocusFromTouch();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initListeners()
    {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes categories directly, because the adapter was built from this
                // same list.
                Category item = categories.get(position);
                if (item != null)
                {
                    selectCategory(item.getId());
                }
            }
        });
        channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // channels is replaced on each category selection, and clicks index whichever list
                // is current.
                Channel item = channels.get(position);
                playChannel(item);
            }
        });
    }

    /**
     * A channel needs a non-blank server string; otherwise the updating notice is shown. The
     * bundle always carries category_type 0. Player type 1 opens ExoPlayerActivity, type 2 opens
     * PlayerActivity, and any other value, 0 included, opens PlayerDefaultActivity.
     */
    private void playChannel(Channel channel)
    {
        if (channel == null || channel.getServers() == null || channel.getServers().trim().length() == 0)
        {
            showMessageDialog(getString(R.string.notification), getString(R.string.txt_updating_data));
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("channel", channel);
            bundle.putInt("category_type", 0);

            int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
            if (playerType == 1)
            {
                openScreenWithExtras(ExoPlayerActivity.class, bundle);
            }
            else if (playerType == 2)
            {
                openScreenWithExtras(PlayerActivity.class, bundle);
            }
            else
            {
                openScreenWithExtras(PlayerDefaultActivity.class, bundle);
            }
        }
    }

    /**
     * Clears switchingChannel so digit entry works again after returning from a player, and
     * registers the receiver again after onPause cleared it.
     */
    @Override
    public void onResume()
    {
        switchingChannel = false;
        if (refreshReceiver == null)
        {
            registerRefreshReceiver();
        }
        super.onResume();
    }

    /**
     * When a refresh is already running, this only clears the stored flag. When there is no
     * connection, the flag is left set, so the next registration tries again.
     */
    private void refreshData()
    {
        if (isRefreshing)
        {
            AppController.getInstance().getSettingsStore().setRefreshLive(false);
        }
        else
        {
            if (!AppController.getInstance().isInternetAvailable())
            {
                showMessageDialog(getString(R.string.notification), getString(R.string.txt_check_error_network));
            }
            else
            {
                isRefreshing = true;
                showLoading();
                AppController.getInstance().getSettingsStore().setRefreshLive(false);
                refreshRequest = new AuthHttpService(this);
                // Posts to the same config endpoint used at startup, with no parameters.
                String apiUrl = AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge");

                refreshRequest.post(apiUrl, null, new AuthHttpService.ResponseCallback()
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response,
                                           Throwable throwable)
                    {
                        // On failure, only the loading state and the in-flight flag are reset, and
                        // the current lists stay as they are.
                        hideLoading();
                        isRefreshing = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String result)
                    {
                        hideLoading();
                        isRefreshing = false;
                        if (result != null && !result.trim().isEmpty())
                        {
                            try
                            {
                                JSONObject response = new JSONObject(result);
                                int code = JsonParser.getIntOrZero(response, "code");
                                // Code 1 with version information stores the new data and rebuilds
                                // the screen. Code 1 without it changes nothing. Any other code,
                                // like a blank body, clears the categories and channels, and the
                                // following loadCategories then shows the updating notice or makes
                                // its one automatic refresh.
                                if (code == 1)
                                {
                                    JSONObject dataObj = JsonParser.getObject(response, "data");
                                    UpdateInfo updateInfo = JsonParser.parseAppVersion(dataObj);
                                    if (updateInfo != null)
                                    {
                                        JsonParser.saveEncryptKey(dataObj);
                                        JsonParser.parseCategories(dataObj);
                                        JsonParser.parseChannels(dataObj);
                                        JsonParser.parseAppConfig(dataObj);
                                        loadCategories();
                                    }
                                }
                                else
                                {
                                    AppController.getInstance().setCategories(null);
                                    AppController.getInstance().setChannels(new ArrayList<Channel>());
                                    loadCategories();
                                }
                            }
                            catch (JSONException e)
                            {
                                // Parse errors leave the current data in place; isRefreshing was
                                // already reset above.
                                e.printStackTrace();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            AppController.getInstance().setCategories(null);
                            AppController.getInstance().setChannels(new ArrayList<Channel>());
                            loadCategories();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a one-item menu once, and the Menu key reuses it. The choice is matched by comparing
     * the item's label with the refresh string. The window width is set before the dialog is first
     * shown.
     */
    private void initMenuDialog()
    {
        final String[] items = {
                getString(R.string.refresh)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (items[which].equals(getString(R.string.refresh)))
                {
                    refreshData();
                }
            }
        });
        menuDialog = builder.create();
        menuDialog.getWindow().setLayout(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Keys 0 to 9 go to appendDigit and Menu opens the refresh menu, all of them consumed on key
     * up. Every other key goes to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_0:
                appendDigit("0");
                return true;
            case KeyEvent.KEYCODE_1:
                appendDigit("1");
                return true;
            case KeyEvent.KEYCODE_2:
                appendDigit("2");
                return true;
            case KeyEvent.KEYCODE_3:
                appendDigit("3");
                return true;
            case KeyEvent.KEYCODE_4:
                appendDigit("4");
                return true;
            case KeyEvent.KEYCODE_5:
                appendDigit("5");
                return true;
            case KeyEvent.KEYCODE_6:
                appendDigit("6");
                return true;
            case KeyEvent.KEYCODE_7:
                appendDigit("7");
                return true;
            case KeyEvent.KEYCODE_8:
                appendDigit("8");
                return true;
            case KeyEvent.KEYCODE_9:
                appendDigit("9");
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (menuDialog != null)
                {
                    menuDialog.show();
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Cancels any refresh request and unregisters the receiver if it is still registered. After
     * onPause the field is null, so no second unregister is attempted.
     */
    @Override
    public void finish()
    {
        if (refreshRequest != null)
        {
            refreshRequest.cancelRequests();
        }
        if (refreshReceiver != null)
        {
            try
            {
                unregisterReceiver(refreshReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.finish();
    }
}
