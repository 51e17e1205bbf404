/*
 * Turns incoming Firebase data messages into notifications or in-app signals. onMessageReceived
 * copies the known keys of the data map into the pushMessage field, and dispatchMessage branches
 * on its type: 1 shows a plain notification, 2 shows one that opens a link, and 3 and 4 set flags
 * in the app's settings store and send broadcasts. Notifications are built after optional image
 * downloads, chained icon first and then picture, through AsyncTasks whose results call into
 * showSimpleNotification or showLinkNotification. Those methods read pushMessage, set
 * notificationManager before createChannel uses it, and number each notification from the shared
 * AppConstants.notificationId counter.
 */
package com.brivalio.vn.fcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.brivalio.vn.R;
import com.brivalio.vn.activity.MainScreenActivity;
import com.brivalio.vn.activity.SplashActivity;
import com.brivalio.vn.application.AppConstants;
import com.brivalio.vn.application.AppController;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Message being handled; the download callbacks read it later, so it stays in use until the
     * last notification step runs.
     */
    private PushMessage pushMessage;
    /**
     * Set by the show methods just before createChannel, which calls it on Android 8 and later.
     */
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages whose data map is missing or empty are dropped here.
        if (remoteMessage == null) return;
        if (remoteMessage.getData() == null) return;
        if (remoteMessage.getData().size() == 0) return;
        Map<String, String> dataMap = remoteMessage.getData();
        pushMessage = new PushMessage();
        // Keys are matched after trimming, so " title" also counts, and unknown keys are ignored.
        // Missing keys leave their field null; a missing "type" leaves type 0, which
        // dispatchMessage ignores.
        for (String variableName : dataMap.keySet()) {
            if (variableName == null) continue;
            String value = dataMap.get(variableName);
            // A "type" that is not an integer drops the whole message, because the return skips
            // dispatchMessage. Example: "abc" becomes -1 and returns; "-1" is dropped the same way
            // because it equals the failure marker.
            if (variableName.trim().equals("type")) {
                int type = 0;
                try {
                    type = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    type = -1;
                }
                if (type != -1)
                    pushMessage.setType(type);
                else return;
            } else if (variableName.trim().equals("title")) {
                pushMessage.setTitle(value);
            } else if (variableName.trim().equals("message")) {
                pushMessage.setMessage(value);
            } else if (variableName.trim().equals("icon")) {
                pushMessage.setIcon(value);
            } else if (variableName.trim().equals("picture")) {
                pushMessage.setPicture(value);
            } else if (variableName.trim().equals("link")) {
                pushMessage.setLink(value);
            }
        }
        dispatchMessage();
    }
    private void dispatchMessage() {
        // Type 1 is shown only while "enable_notification" in "prefs_setting" is on, which is the
        // default; only a picture is loaded, with no icon.
        if (this.pushMessage.getType() == 1) {
            boolean notificationEnabled = this.getSharedPreferences("prefs_setting", MODE_PRIVATE).getBoolean("enable_notification", true);
            if (notificationEnabled) {
                loadPictureThenNotify(true, null);
            }
        } else if (this.pushMessage.getType() == 2) {
            loadIconThenNotify();
        } else if (this.pushMessage.getType() == 3) {
            // Type 3 sets the refresh flag only while MainScreenActivity.getInstance() returns an
            // object, but the "refresh_live" broadcast is sent in every case.
            if (MainScreenActivity.getInstance() != null) {
                AppController.getInstance().getSettingsStore().setRefreshLive(true);
            }
            this.sendBroadcast(new Intent("refresh_live"));
        } else if (this.pushMessage.getType() == 4) {
            // Type 4 does nothing unless MainScreenActivity.getInstance() returns an object. The
            // message text is saved before the "show_info_player" broadcast, so it is already in
            // the settings store when the broadcast goes out.
            if (MainScreenActivity.getInstance() != null) {
                AppController.getInstance().getSettingsStore().setShowInfoPlayer(true);
                String message = this.pushMessage.getMessage();
                AppController.getInstance().getSettingsStore().setInfoPlayerMessage(message);
                this.sendBroadcast(new Intent("show_info_player"));
            }
        }
    }
    @SuppressLint("NewApi")
    private void loadIconThenNotify() {
        // Lifts every StrictMode check on the calling thread; if that fails, the failure is only
        // logged.
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String iconUrl = pushMessage.getIcon();
        // Without an icon URL, the chain goes straight to the picture step with no large icon.
        if (iconUrl == null || iconUrl.isEmpty()) {
            loadPictureThenNotify(false, null);
            return;
        }
        // Downloads on the shared thread pool; onPostExecute returns to the main thread and hands
        // the result to the picture step.
        AsyncTask<Void, Void, Bitmap> downloadIconTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return downloadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                handleBitmap(bitmap);
            }

            // Any failure, such as a bad URL, no connection or undecodable data, yields null, and
            // the chain carries on without the icon. The connect timeout is 20000 ms, that is 20
            // seconds.
            protected Bitmap downloadBitmap(Void... params) {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(iconUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(20000);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            // The icon, or null, is passed on with isSimple false, so the link notification is
            // chosen at the end.
            protected void handleBitmap(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                loadPictureThenNotify(false, bitmap);
            }
        };
        downloadIconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    @SuppressLint("NewApi")
    private void loadPictureThenNotify(final boolean isSimple, final Bitmap iconBitmap) {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String pictureUrl = pushMessage.getPicture();
        if (pictureUrl == null || pictureUrl.isEmpty()) {
            if (!isSimple) {
                showLinkNotification(iconBitmap, null);
            } else {
                showSimpleNotification(null);
            }
            return;
        }
        // Works like the icon task; a null picture makes the show methods fall back to big-text
        // style.
        AsyncTask<Void, Void, Bitmap> downloadPictureTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return downloadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                handleBitmap(bitmap);
            }

            protected Bitmap downloadBitmap(Void... params) {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(pictureUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(20000);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            // Final step of the chain on the main thread. Example: type 2 with both URLs runs the
            // icon task, then the picture task, then showLinkNotification(icon, picture).
            protected void handleBitmap(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (!isSimple) {
                    showLinkNotification(iconBitmap, bitmap);
                } else {
                    showSimpleNotification(bitmap);
                }
            }
        };
        downloadPictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    // the platform shows a notification, and plays its sound, only through a channel from Android 8 on
    private String createChannel(Uri sound) {
        // The id "push" is returned on every version; before Android 8 the builder takes it
        // without effect. Creating an existing channel again does not change its sound, so the
        // sound set when the channel was first created stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("push",
                    getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        return "push";
    }

    private void showSimpleNotification(Bitmap pictureBitmap) {
        // Nothing is shown without a title; the message may be null.
        String title = pushMessage.getTitle();
        if (title == null || title.isEmpty()) {
            return;
        }
        String message = pushMessage.getMessage();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap open SplashActivity once; FLAG_IMMUTABLE stops the intent
        // from being changed by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // notification sound from the app's raw resources
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

        // On Android 8 and later, the channel's settings take over from the builder's sound,
        // lights and vibration. The vibration pattern waits 1000 ms, vibrates 1000 ms, then pauses
        // 1000 ms; the lights blink 500 ms on and 500 ms off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createChannel(alarmSound))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.YELLOW, 500, 500)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setSound(alarmSound);

        // A picture gives the expanded big-picture view with the message as its summary; otherwise
        // the whole message is shown as expandable big text.
        if (pictureBitmap != null) {
            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
            bps.bigPicture(pictureBitmap);
            bps.setSummaryText(message);
            builder.setStyle(bps);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        builder.setContentIntent(pendingIntent);
        // Using the counter and then incrementing it gives each notification its own id, for
        // example 7 and then 8, so a new notification does not replace the last one.
        notificationManager.notify(AppConstants.notificationId, builder.build());

        AppConstants.notificationId++;
    }

    private void showLinkNotification(Bitmap iconBitmap, Bitmap pictureBitmap) {
        // Title and link are both required; without either, the message is dropped silently.
        String title = pushMessage.getTitle();
        if (title == null || title.isEmpty()) {
            return;
        }
        String link = pushMessage.getLink();
        if (link == null || link.isEmpty()) {
            return;
        }
        String message = pushMessage.getMessage();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = null;
        try {
            // ACTION_VIEW opens the link in whatever app handles its scheme, for example a browser
            // for an http link.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, createChannel(alarmSound))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.YELLOW, 500, 500)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setSound(alarmSound);
        builder.setContentIntent(pendingIntent);

        // The downloaded icon becomes the large icon; a failed download leaves the default.
        if (iconBitmap != null) {
            builder.setLargeIcon(iconBitmap);
        }
        if (pictureBitmap != null) {
            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
            bps.bigPicture(pictureBitmap);
            bps.setSummaryText(message);
            builder.setStyle(bps);
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        notificationManager.notify(AppConstants.notificationId, builder.build());
        AppConstants.notificationId++;
    }
}
