/*
 * Gates app startup. It sets a fullscreen window and a permissive thread policy, then checks the
 * package and looks for emulator markers, then checks connectivity, and finally posts a
 * configuration request through AuthHttpService. A reply with code 1 is parsed into UpdateInfo and
 * compared with the installed version code. The app then either opens MainScreenActivity at once
 * or first shows an update dialog, whose buttons choose between exiting, downloading, opening a
 * URL or continuing. Every failure path ends in a dialog that either retries continueStartup or
 * calls finish, which cancels any pending request and ends the process.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.IntentHelper;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.UpdateDownloader;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup / Splash screen. Performs device checks, fetches app configuration
 * from the API, and navigates to MainScreenActivity on success.
 */
@SuppressLint("NewApi")
public class SplashActivity extends AppCompatActivity
{
    /**
     * Holds the client from the latest requestConfig call so that finish can cancel its requests.
     * It stays null when the package or emulator checks stop startup before any request is made.
     */
    private AuthHttpService apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fullscreen
        Window window = getWindow();
        // The flag is applied before setContentView, so the layout is shown without the status
        // bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // An inflation failure is only logged, and startup goes on; any dialogs shown later still
        // appear over the bare window.
        try
        {
            setContentView(R.layout.activity_splash);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Allow network on main thread
        try
        {
            // permitAll lifts every StrictMode thread check, including disk and network, for the
            // main thread and not only for this activity.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A failed package check ends the app through finish with no message shown, before any
        // dialog or network request.
        if (!CryptoUtils.isOfficialPackage(this))
        {
            finish();
            return;
        }

        // Refuse to run on emulators (BlueStacks, Nox)
        if (CryptoUtils.isEmulator())
        {
            // All three emulator checks lead to the same non-cancelable message, whose only button
            // calls finish, so startup never continues on such a device.
            showMessage(getString(R.string.msg_device_not_support));
        }
        else if (isBstFolderPresent())
        {
            showMessage(getString(R.string.msg_device_not_support));
        }
        else if (isBigNoxFolderPresent())
        {
            showMessage(getString(R.string.msg_device_not_support));
        }
        else
        {
            // This branch is reached only when both folder checks returned false, so these calls
            // store false. They repeat the file lookups instead of reusing the earlier results.
            AppController.getInstance().getSettingsStore().setBluestacks(isBstFolderPresent());
            AppController.getInstance().getSettingsStore().setNoxApp(isBigNoxFolderPresent());
            continueStartup();
        }
    }

    /**
     * Renders msg as HTML in a dialog that back and outside touches cannot dismiss. Its only
     * button calls finish, which ends the process. It is used for the emulator checks and for
     * server replies whose code is not 1.
     */
    private void showMessage(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notification));
        builder.setMessage(HtmlUtils.fromHtml(msg));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Serves as the retry entry point: both error dialogs call it again. Each retry therefore
     * re-checks connectivity and re-reads the stored flag before posting a fresh config request.
     */
    private void continueStartup()
    {
        boolean canRequest = true;
        if (!AppController.getInstance().isInternetAvailable())
        {
            showNetworkErrorDialog();
            canRequest = false;
        }
        else
        {
            SharedPreferences prefs = getSharedPreferences("prefs_setting",
                    MODE_PRIVATE);
            // The flag defaults to false when it has never been written. It is copied into
            // AppController before the request is sent.
            boolean dataLoaded = prefs.getBoolean("is_showed_category_18", false);
            AppController.getInstance().setDataLoaded(dataLoaded);
        }
        if (canRequest)
        {
            requestConfig();
        }
    }

    /**
     * Shown both when no connection is detected and when the config request fails. Try again
     * reruns the whole continueStartup sequence; Exit ends the process through finish.
     */
    private void showNetworkErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.txt_check_error_network);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setPositiveButton(R.string.txt_tryagain, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                continueStartup();
            }
        });
        builder.show();
    }

    /**
     * Shown when the reply cannot be parsed or carries no version information. It offers the same
     * retry and exit choices as the network dialog, with a different message.
     */
    private void showErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.txt_msg_error_occurred);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setPositiveButton(R.string.txt_tryagain, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                continueStartup();
            }
        });
        builder.show();
    }

    /**
     * Each call replaces apiClient with a new client, so finish only ever cancels the most recent
     * request. The path segment is passed to buildApiUrl as written.
     */
    @SuppressLint("NewApi")
    private synchronized void requestConfig()
    {
        apiClient = new AuthHttpService(this);
        String apiUrl = AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge");

        apiClient.post(apiUrl, null, new AuthHttpService.ResponseCallback()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable)
            {
                showNetworkErrorDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response)
            {
                // A null, empty or whitespace-only body ends the app at once, without any dialog.
                if (response == null || response.trim().isEmpty())
                {
                    finish();
                    return;
                }

                try
                {
                    JSONObject root = new JSONObject(response);
                    // If reading "code" throws, code stays 0, so the reply falls into the message
                    // branch instead of aborting the parse.
                    int code = 0;
                    try
                    {
                        code = JsonParser.getIntOrZero(root, "code");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Only code 1 counts as success. For example, code 0 or 2 shows the server's
                    // "message" text, and that dialog's button exits.
                    if (code == 1)
                    {
                        JSONObject dataObj = JsonParser.getObject(root, "data");
                        UpdateInfo updateInfo = JsonParser.parseAppVersion(dataObj);
                        // With no version information the data is never stored and the user is
                        // offered a retry instead.
                        if (updateInfo == null)
                        {
                            showErrorDialog();
                        }
                        else
                        {
                            checkVersion(updateInfo, dataObj);
                        }
                    }
                    else
                    {
                        String message = JsonParser.getStringOrNull(root, "message");
                        showMessage(message);
                    }
                }
                catch (JSONException e)
                {
                    // Parse failures, including exceptions from the JsonParser helpers, lead to
                    // the retry dialog rather than to an exit.
                    e.printStackTrace();
                    showErrorDialog();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showErrorDialog();
                }
            }
        });
    }

    /**
     * Decides whether an update prompt is needed. If a lookup throws, its value stays 0. For
     * example, if both fail, 0 >= 0 and the main screen opens. With installed 12 and latest 12 the
     * main screen opens; with installed 11 and latest 12 the dialog is shown.
     */
    private void checkVersion(final UpdateInfo updateInfo, final JSONObject dataObj)
    {
        int currentVersion = 0;
        int latestVersion = 0;

        try
        {
            currentVersion = AppController.getInstance().getVersionCode(this);
            latestVersion = updateInfo.getVersionCode();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (currentVersion >= latestVersion)
        {
            startMainScreen(dataObj);
            return;
        }

        // The update notes are HTML shown in a WebView that serves as the dialog body, while the
        // title is converted from HTML separately.
        WebView wvNotification = new WebView(this);
        wvNotification.loadDataWithBaseURL(null, updateInfo.getContent(), "text/html", "utf-8", null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(HtmlUtils.fromHtml(updateInfo.getTitle()));
        dialogBuilder.setView(wvNotification);
        // The server decides whether back or an outside touch may dismiss the prompt. When it may,
        // the cancel listener continues to the main screen.
        dialogBuilder.setCancelable(updateInfo.isCancelable());

        dialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Force exit is checked first, so it ends the app even when a URL is present. A
                // blank URL continues to the main screen, just as Later does.
                if (updateInfo.isForceExit())
                {
                    finish();
                }
                else if (updateInfo.getUrl() == null || updateInfo.getUrl().trim().isEmpty())
                {
                    dialog.dismiss();
                    startMainScreen(dataObj);
                }
                else
                {
                    if (updateInfo.isCancelable())
                    {
                        dialog.dismiss();
                    }
                    String updateUrl = updateInfo.getUrl();
                    if (updateUrl == null || updateUrl.trim().isEmpty())
                    {
                        startMainScreen(dataObj);
                    }
                    else
                    {
                        // Chooses between an in-app download through UpdateDownloader and handing
                        // the URL to IntentHelper.openUrl. Neither branch opens the main screen,
                        // so the splash screen stays in front.
                        if (updateInfo.isDirectDownload())
                        {
                            UpdateDownloader downloader = new UpdateDownloader(SplashActivity.this);
                            downloader.downloadUpdate(updateUrl);
                        }
                        else
                        {
                            IntentHelper.openUrl(SplashActivity.this, updateUrl);
                        }
                    }
                }
            }
        });

        // For a non-cancelable update, Later calls System.exit directly rather than finish. For a
        // cancelable one, it continues to the main screen.
        dialogBuilder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (!updateInfo.isCancelable())
                {
                    System.exit(0);
                }
                else
                {
                    startMainScreen(dataObj);
                }
            }
        });

        // This fires only when the dialog was made cancelable, on back or an outside touch, and it
        // behaves the same as Later.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                startMainScreen(dataObj);
            }
        });

        dialogBuilder.show();
    }

    /**
     * Every exit path in this class passes through here. Any in-flight config request is
     * cancelled, then System.exit(0) ends the whole process, so the app closes rather than
     * returning to an earlier screen.
     */
    @Override
    public void finish()
    {
        if (apiClient != null)
        {
            apiClient.cancelRequests();
        }
        System.exit(0);
        super.finish();
    }

    /**
     * Hands the data object to the JsonParser storers in a fixed order, encryption key first, then
     * categories, channels and app config, all before MainScreenActivity is created. The splash
     * screen is not finished here.
     */
    private void startMainScreen(JSONObject dataObj)
    {
        JsonParser.saveEncryptKey(dataObj);
        JsonParser.parseCategories(dataObj);
        JsonParser.parseChannels(dataObj);
        JsonParser.parseAppConfig(dataObj);

        Intent intent = new Intent(this, MainScreenActivity.class);
        startActivity(intent);
    }

    /**
     * Shown when back is pressed. Cancel only closes the dialog; Exit calls finish, which ends the
     * process.
     */
    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_exit_title_splash_screen);
        builder.setMessage(R.string.txt_exit_msg_splash_screen);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // no-op
            }
        });
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Back is consumed on key up and replaced by the exit prompt. All other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Checks only whether a "windows/BstSharedFolder" path exists under the external storage root.
     * For example, with the root at /sdcard it tests /sdcard/windows/BstSharedFolder.
     */
    private boolean isBstFolderPresent()
    {
        String path1 = Environment.getExternalStorageDirectory().toString() + File.separatorChar
                + "windows" + File.separatorChar + "BstSharedFolder";
        File bstFile = new File(path1);
        return bstFile.exists();
    }

    /**
     * Checks whether a "BigNoxGameHD" entry exists directly under the external storage root.
     */
    private boolean isBigNoxFolderPresent()
    {
        String path = Environment.getExternalStorageDirectory().toString() + File.separatorChar
                + "BigNoxGameHD";
        File noxFile = new File(path);
        return noxFile.exists();
    }
}
