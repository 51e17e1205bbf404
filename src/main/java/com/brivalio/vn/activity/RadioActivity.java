/*
 * Shows a grid of radio channels fetched from a server and plays the chosen one as a stream in a
 * VideoView. onCreate sets up the views, starts the asynchronous list request and wires the
 * listeners. A successful response fills radios, copies it into allRadios and binds an adapter,
 * after which the search box filters radios in place against that copy. A channel is chosen by
 * tapping a grid item or by typing digits on a remote; the digits build a number that a delayed
 * fade-out animation turns into a zero-based index. Playback state is shared through selectedRadio
 * and isPaused, and the player callbacks start or pause the stream without overriding a user
 * pause.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.RadioAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.model.Radio;
import com.brivalio.vn.service.AuthHttpService;

import cz.msebera.android.httpclient.Header;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private GridView gridContent;
    private ProgressBar progressBar;
    /**
     * The list the grid adapter is bound to. After showRadios, filterRadios filters it in place,
     * so both digit and tap selection index into what is currently shown.
     */
    private ArrayList<Radio> radios = new ArrayList<>();
    /**
     * Unfiltered copy of the last loaded list, which filterRadios rebuilds radios from; null until
     * a list has loaded.
     */
    private ArrayList<Radio> allRadios;
    private RadioAdapter radioAdapter;
    private TextView textNotConnect;

    private ImageButton playButton;
    private Radio selectedRadio;
    private TextView textName;
    private EditText searchEdit;
    private ProgressBar progressBarPlayer;
    private TextView downloadRateText, loadRateText;
    private VideoView videoView;
    private AuthHttpService radioApiClient;

    // user input
    private String numberInput = "";
    /**
     * Background timer started by scheduleChannelFade. Interrupting it while it sleeps stops the
     * fade, so each new digit restarts the wait. numberInput above holds the typed digits.
     */
    private Thread fadeOutThread;
    private Animation fadeOutAnimation;
    private TextView selectedChannelText;

    /**
     * True only after the user paused. Buffering callbacks check it so they do not restart a
     * stream the user paused, and it is reset to false whenever a new channel is chosen.
     */
    private boolean isPaused = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);

        try {
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        }  catch (ExceptionInInitializerError ex) {
            ex.printStackTrace();
            showToast(R.string.txt_msg_error_not_init_vitamio);
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            showToast(R.string.txt_msg_error_not_init_vitamio);
        }catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.txt_msg_error_occurred), Toast.LENGTH_SHORT).show();
        }

        // Views must be looked up before loadRadios, because requestRadios touches progressBar and
        // textNotConnect at once. The request is asynchronous, so listeners set afterwards are in
        // place before any response arrives.
        initViews();
        loadRadios();
        initListeners();
        refreshBannerAds();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);

        textNotConnect = (TextView) findViewById(R.id.text_not_connect);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBarPlayer = (ProgressBar) findViewById(R.id.progressbar_player);
        gridContent = (GridView) findViewById(R.id.gridContent);

        playButton = (ImageButton) findViewById(R.id.button_play);
        textName = (TextView)findViewById(R.id.text_name);
        videoView = (VideoView) findViewById(R.id.surface_view);
        loadRateText = (TextView) findViewById(R.id.textview_load_rate);
        downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
        searchEdit = (EditText) findViewById(R.id.editSearch);

        AppController.getInstance().getSdkVersion();

        gridContent.setFastScrollEnabled(true);

        // The commit of a typed channel number happens when this fade-out ends, not when the digit
        // is typed.
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The index is zero-based: typing "3" picks radios.get(3), the fourth visible
                    // entry. An empty buffer throws NumberFormatException, which is caught below,
                    // so nothing plays.
                    int radioIndex = Integer.parseInt(numberInput);
                    // Cleared before the range checks, so the next digit starts a new number even
                    // when this index is out of range.
                    numberInput = "";

                    selectedChannelText.setVisibility(View.GONE);

                    if (radios == null || radios.size() == 0) {
                        return;
                    }
                    // Only digits reach the buffer, so radioIndex is never negative. A non-null
                    // radioAdapter means the list has loaded.
                    if (radioIndex < radios.size() && radioAdapter != null) {
                        Radio radio = radios.get(radioIndex);
                        if (radio != null) {
                            // A channel with a blank link shows the updating-data dialog instead
                            // of trying to play.
                            if (radio.getLink().trim().isEmpty()) {
                                showMessageDialog(getString(R.string.notification), getString(R.string.txt_channel_updating_data));
                            } else {
                                isPaused = false;
                                playButton.setSelected(isPaused);
                                selectedRadio = radio;
                                playSelectedRadio();
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The buffer holds at most five digits. With "12345" shown, a sixth key press finds length 5 >
     * 4, clears the buffer, and the display becomes just the new digit.
     */
    private void appendDigit(String number) {
        // Cancels any pending fade so a partial number is not committed while the user is still
        // typing.
        cancelChannelFade();

        if (numberInput.length() > 4) {
            numberInput = "";
        }
        numberInput += number;
        selectedChannelText.setText(numberInput);
        selectedChannelText.setVisibility(View.VISIBLE);

        scheduleChannelFade();
    }

    /**
     * Interrupting the thread during its sleep raises InterruptedException inside it, which skips
     * startAnimation. A fade already running is also cancelled and cleared.
     */
    private void cancelChannelFade() {
        if (fadeOutThread != null) {
            fadeOutThread.interrupt();
        }
        if (selectedChannelText.getAnimation() != null) {
            selectedChannelText.getAnimation().cancel();
            selectedChannelText.clearAnimation();
        }
    }

    private void scheduleChannelFade() {
        fadeOutThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The fade starts after 1500 ms with no further digit; the channel is
                    // committed when the animation ends.
                    Thread.sleep(1500);
                    // startAnimation touches a view, so it is posted to the UI thread from this
                    // background thread.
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
        fadeOutThread.start();
    }

    @SuppressLint("NewApi")
    private void loadRadios() {
        requestRadios();
    }

    @SuppressLint("NewApi")
    private void requestRadios() {

        // When offline, the message goes into textNotConnect, which initListeners makes clickable
        // to retry.
        if (!AppController.getInstance().isInternetAvailable()) {
            progressBar.setVisibility(View.GONE);
            textNotConnect.setText(getString(R.string.txt_unavailable_network));
            textNotConnect.setVisibility(View.VISIBLE);

            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        textNotConnect.setVisibility(View.GONE);

        // A new client is created for each request. finish cancels requests only on the one stored
        // here.
        radioApiClient = new AuthHttpService(this);
        String radioApi = AppController.getInstance().buildApiUrl("=IXYkl2b");
        radioApiClient.post(radioApi, null, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                showConnectError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                progressBar.setVisibility(View.GONE);

                // A blank body, a "code" other than 1 (a missing code reads as 0) or a null parse
                // result or a JSON error all show the empty-data message.
                if (res != null && !res.trim().isEmpty()) {
                    // radios is replaced before parsing, so a failed parse leaves an empty list in
                    // the field rather than the previous one.
                    radios = new ArrayList<>();
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(res);
                        if (JsonParser.getIntOrZero(jsonObject, "code") == 1) {
                            radios = JsonParser.parseRadios(jsonObject);
                            if (radios == null) {
                                showEmptyData();
                            } else {
                                showRadios();
                            }
                        } else {
                            showEmptyData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showEmptyData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showEmptyData();
                    }
                } else {
                    showEmptyData();
                }
            }
        });
    }

    /**
     * The adapter receives radios itself, not a copy. That is why filterRadios can clear and
     * refill radios and then only notify.
     */
    private void showRadios() {
        if (radios == null || radios.size() == 0) {
            showEmptyData();
        } else {
            // Cache for search
            allRadios = new ArrayList<>();
            // The copy is taken before any filtering, so search can always restore the full list.
            allRadios.addAll(radios);

            textNotConnect.setVisibility(View.GONE);
            gridContent.setVisibility(View.VISIBLE);
            radioAdapter = new RadioAdapter(RadioActivity.this, radios);
            gridContent.setAdapter(radioAdapter);
        }
    }

    private void showEmptyData() {
        textNotConnect.setText(getString(R.string.txt_empty_data));
        textNotConnect.setVisibility(View.VISIBLE);

        gridContent.setVisibility(View.GONE);
    }

    private void initListeners() {

        // Tapping the offline or empty-data message repeats the request.
        textNotConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestRadios();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        gridContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the current, possibly filtered, radios, which matches what the
                // adapter shows.
                if (radios != null && radios.size() > position) {
                    Radio radio = radios.get(position);
                    if (radio != null) {
                        isPaused = false;
                        playButton.setSelected(isPaused);
                        selectedRadio = radio;
                        // Redraws the grid after selectedRadio changes.
                        radioAdapter.notifyDataSetChanged();
                        playSelectedRadio();
                    }
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lower-cased with Locale.ENGLISH to match how getName() is lower-cased in filterRadios.
                filterRadios(s.toString().trim().toLowerCase(Locale.ENGLISH));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Needs a selected radio with a non-blank link. Without one it shows a toast and leaves
     * isPaused and the button unchanged.
     */
    private void togglePlayback() {
        if (videoView == null || selectedRadio == null || selectedRadio.getLink().trim().length() == 0) {
            showToast(R.string.txt_msg_error_empty_radio_selected);
            return;
        }
        try {
            // The button's selected state is set to the new value of isPaused before the flip.
            // While playing, isPaused is false, so the button becomes selected, the stream pauses,
            // and isPaused becomes true.
            playButton.setSelected(!isPaused);
            if (!isPaused) {
                videoView.pause();
                isPaused = true;
            } else {
                isPaused = false;
                videoView.start();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Case-insensitive substring match on the name. An empty query matches every name because
     * contains("") is true, so clearing the search box restores the full list. The query "fm"
     * keeps a radio named "Hit FM", since its name lower-cases to "hit fm".
     */
    private void filterRadios(String query) {
        // Nothing to filter until the list has been loaded
        if (radios == null || allRadios == null || radioAdapter == null) {
            return;
        }
        // Cleared in place rather than reassigned because the adapter holds this same list object.
        radios.clear();
        for (int i = 0; i < allRadios.size(); i++) {
            Radio radio = allRadios.get(i);
            if (radio.getName().toLowerCase(Locale.ENGLISH).contains(query)) {
                radios.add(radio);
            }
        }
        radioAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void playSelectedRadio() {
        // The player progress bar is shown before any check and is hidden by buffering callbacks
        // or by the cannot-play dialog.
        progressBarPlayer.setVisibility(View.VISIBLE);

        videoView.clearFocus();

        if (selectedRadio == null || selectedRadio.getLink().trim().length() == 0) {
            Toast.makeText(this, getString(R.string.txt_channel_updating_data), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            final String streamUrl = selectedRadio.getLink();
            textName.setText("" + selectedRadio.getName());

            if (streamUrl == null || streamUrl.trim().isEmpty()) {
                showCannotPlayDialog();
                return;
            }
            // The value from getLink() is passed through CryptoUtils.decryptField. A null result shows
            // the cannot-play dialog instead of playing.
            String decStreamUrl = CryptoUtils.decryptField(streamUrl);
            if (decStreamUrl == null) {
                showCannotPlayDialog();
                return;
            }
            // The decrypted value is trimmed before it is parsed into a Uri.
            Uri video = Uri.parse(decStreamUrl.trim());
            // This method never calls start. The stream starts from onBufferingUpdate once it
            // reports 5% or more, or from onInfo at buffering end.
            videoView.setVideoURI(video);
            videoView.setMediaController(null);
            videoView.requestFocus();

            // The four listeners are this activity, so all player events come back to the
            // callbacks below.
            videoView.setOnInfoListener(this);
            videoView.setOnBufferingUpdateListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Runs once the stream is prepared: it fixes normal speed and keeps the screen
                    // on during playback.
                    mediaPlayer.setPlaybackSpeed(1.0f);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                }
            });
        } catch (ExceptionInInitializerError ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.txt_msg_error_not_init_vitamio), Toast.LENGTH_SHORT).show();
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.txt_msg_error_occurred), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getString(R.string.txt_msg_error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        showCannotPlayDialog();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the stream ends, the view is paused. isPaused is not changed, so a later buffering
        // update can start it again.
        try {
            if (videoView != null) {
                videoView.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        loadRateText.setText(percent + "%");
        // With percent 3, the text reads "3%" and the rate labels show. At 5 or more, the labels
        // and the player spinner hide and the stream starts unless isPaused.
        if (percent < 5) {
            downloadRateText.setVisibility(View.VISIBLE);
            loadRateText.setVisibility(View.VISIBLE);
        } else {
            progressBarPlayer.setVisibility(View.GONE);
            downloadRateText.setVisibility(View.GONE);
            loadRateText.setVisibility(View.GONE);
            try {
                // Guarded so a buffering update does not undo the user's pause.
                if (!isPaused) {
                    videoView.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Acts only while playing. The labels are cleared so stale values do not show
                // until new updates arrive.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBarPlayer.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    loadRateText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    loadRateText.setVisibility(View.VISIBLE);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Resumes only if the view is not already playing and the user has not paused. The
                // indicators hide in every case.
                if (!videoView.isPlaying()) {
                    try {
                        if (!isPaused) {
                            videoView.start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                progressBarPlayer.setVisibility(View.GONE);
                downloadRateText.setVisibility(View.GONE);
                loadRateText.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // extra is shown as-is followed by "kb/s": an extra of 128 gives "128kb/s  ".
                downloadRateText.setText("" + extra + "kb/s" + "  ");
                break;
        }
        // Returns true for every info code, including ones this switch does not handle.
        return true;
    }

    @SuppressWarnings("deprecation")
    private void showCannotPlayDialog() {
        // Hides the spinner that playSelectedRadio showed before its checks.
        progressBarPlayer.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(RadioActivity.this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.txt_msg_cannot_play_radio);
        builder.setCancelable(true);
        // The listener is empty, so the button only dismisses the dialog.
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    @SuppressWarnings("deprecation")
    private void showConnectError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RadioActivity.this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.txt_not_connect_server);
        // Not cancellable, so the user must either exit or retry. Retry repeats the request
        // through loadRadios.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.txt_tryagain, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // loadRadios only calls requestRadios, which checks connectivity again before
                // sending.
                loadRadios();
            }
        });

        builder.create().show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit keys 0–9 feed the channel number buffer. Keys handled here return true; all others
        // go to super.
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
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayback();
                break;
            case KeyEvent.KEYCODE_MENU:
                searchEdit.requestFocus();
                showKeyboard(this, searchEdit);
                break;
            case KeyEvent.KEYCODE_BACK: {
                // Back first clears a non-empty search, and the text watcher then refilters to the
                // full list. Only when the search box is empty does it hide the keyboard and
                // leave.
                if (!searchEdit.getText().toString().trim().isEmpty()) {
                    searchEdit.setText("");
                    break;
                }

                hideKeyboard(searchEdit);
                finish();
                break;
            }
            default:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public void finish() {
        try {
            // stopPlayback is called only while the view reports that it is playing.
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (radioApiClient != null) {
            radioApiClient.cancelRequests();
        }

        super.finish();
    }
}
