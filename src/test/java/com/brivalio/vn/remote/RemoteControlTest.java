package com.brivalio.vn.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Test
    public void everyMessageFromThePhoneBecomesARemoteBroadcast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<String>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getStringExtra("broadcast_message"));
            }
        }, new IntentFilter("broadcast_remote"));

        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort())) {
            ClientSession session = new ClientSession();
            new ClientHandler(context, session, server.accept()).start();
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            out.writeUTF("KEYCODE_DPAD_UP");
            out.writeUTF("KEYCODE_POWER");
            out.flush();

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
}
