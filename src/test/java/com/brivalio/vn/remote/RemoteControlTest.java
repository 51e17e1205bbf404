/*
 * Tests the phone remote, in which a phone writes commands as modified-UTF-8 strings on a TCP
 * connection and the app turns them into broadcasts or actions. The first test drives
 * ClientHandler directly over a loopback socket pair. The other two use the listener that screens
 * start on fixed port 8080. They take a file lock through remotePort so runs on one machine do not
 * collide, send commands with phoneSends, and pump the main looper with idleUntil until an effect
 * shows. Both stop the remote in a finally block and wait until the port refuses connections.
 */
package com.brivalio.vn.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.widget.CheckBox;

import com.brivalio.vn.R;
import com.brivalio.vn.activity.MainScreenActivity;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.activity.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Test
    public void everyMessageFromThePhoneBecomesARemoteBroadcast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<String>();
        // Each broadcast on broadcast_remote carries a phone command in broadcast_message, and the
        // list keeps them in arrival order.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getStringExtra("broadcast_message"));
            }
        }, new IntentFilter("broadcast_remote"));

        // Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
        // phone.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort())) {
            ClientSession session = new ClientSession();
            // accept returns the server side of the phone's connection. ClientHandler reads it on
            // its own thread and keeps the last command in the session.
            new ClientHandler(context, session, server.accept()).start();
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            // writeUTF prefixes each string with its length, which lets the handler read the two
            // commands apart.
            out.writeUTF("KEYCODE_DPAD_UP");
            out.writeUTF("KEYCODE_POWER");
            out.flush();

            // Broadcasts are delivered on the main looper, so it is idled until both arrive or
            // five seconds pass.
            long end = System.currentTimeMillis() + 5000;
            while (received.size() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("KEYCODE_POWER", session.message);
        }
        List<String> expected = new ArrayList<String>();
        expected.add("KEYCODE_DPAD_UP");
        expected.add("KEYCODE_POWER");
        assertEquals(expected, received);
    }

    private static void phoneSends(String command) throws Exception {
        // Retries every 50 ms while the connection is refused and rethrows the refusal after five
        // seconds. The first connection that opens gets the command.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
                new DataOutputStream(phone.getOutputStream()).writeUTF(command);
                return;
            } catch (ConnectException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }

    private static boolean listening() throws Exception {
        // An open connection means something listens on 8080. Only a refusal counts as not
        // listening, and other errors propagate.
        try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), 8080)) {
            return true;
        } catch (ConnectException refused) {
            return false;
        }
    }

    // The remote's port is fixed: test runs on one machine take turns with it.
    private static FileChannel remotePort() throws Exception {
        FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "brivalio-remote-port.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // lock blocks until no other process holds this file's lock. Closing the returned channel
        // releases it.
        lock.lock();
        return lock;
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Idles the main looper every 20 ms until done is true or five seconds pass, then asserts
        // done so that a timeout fails the test.
        for (long end = System.currentTimeMillis() + 5000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void theAnnouncerAnnouncesTheDeviceAndPowerFromThePhoneClosesTheOpenScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, so the broadcast goes to 127.255.255.255
        dhcp.netmask = 0x000000FF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        AppController.getInstance().setAllowRemote(true);
        UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // UDP port 3333 receives the announcement, and the remote-port lock is held for the whole
        // test.
        try (FileChannel port = remotePort(); DatagramSocket listener = new DatagramSocket(3333)) {
            listener.setSoTimeout(5000);
            BroadcastAnnouncer announcer = new BroadcastAnnouncer(context);
            try {
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                listener.receive(packet);
                // The announcement payload is the device model name.
                assertEquals(Build.MODEL, new String(packet.getData(), 0, packet.getLength()));
                // POWER from the phone must finish the open login screen.
                phoneSends("POWER");
                idleUntil(screen::isFinishing);
            } finally {
                // Waiting until 8080 refuses connections ensures a later test does not find the
                // port still taken.
                announcer.stop();
                idleUntil(() -> !listening());
            }
        }
    }

    @Test
    public void muteFromThePhoneTogglesTheSoundAndTheHomeBoxStopsAndRestartsTheRemote() throws Exception {
        // The lock is taken before the home screen can open the port and released only at the very
        // end.
        FileChannel port = remotePort();
        // With the remote allowed in the stored settings, the home screen listens on 8080 as soon
        // as it is set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE)
                .edit().putBoolean("allow_remote", true).commit();
        MainScreenActivity home = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        CheckBox allowRemote = (CheckBox) home.findViewById(R.id.checkboxAllowRemote);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is what the second MUTE must restore. The first MUTE drops the volume to 0, and
        // the second, sent after the box restarts the listener, brings it back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        try {
            phoneSends("MUTE");
            idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
            // Unchecking the box stops the listener, and checking it again starts a new one.
            allowRemote.performClick();
            idleUntil(() -> !listening());
            allowRemote.performClick();
            phoneSends("MUTE");
            idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        } finally {
            // Leaves the remote off whichever step failed, so 8080 is free before the lock goes.
            if (allowRemote.isChecked()) {
                allowRemote.performClick();
            }
            idleUntil(() -> !listening());
            port.close();
        }
    }
}
