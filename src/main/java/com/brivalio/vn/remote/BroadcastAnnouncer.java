/*
 * Makes the device visible on the local Wi-Fi network and accepts remote messages. The constructor
 * at once starts a thread that sends the device model as a UDP broadcast to port 3333 every two
 * seconds, and starts a LocalSocketServer whose listener does nothing. Incoming messages therefore
 * reach the app only through the intents that ClientHandler broadcasts. stop sets the shared
 * stopped flag and interrupts both threads.
 */
package com.brivalio.vn.remote;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StrictMode;

import com.brivalio.vn.application.DebugLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BroadcastAnnouncer  {

	/**
	 * Set by stop; the broadcast loop checks it before each send and exits once it is true.
	 */
	private boolean stopped;
	private Context context;
	private Thread thread ;
	private LocalSocketServer server;

	public BroadcastAnnouncer(Context context)
	{
		stopped = false;
		this.context = context;

		startServices();

	}

	private void startServices() {
		final String model = Build.MODEL;

		thread = new Thread(new Runnable() {
			public void run() {

				broadcastMessage(model);

			}
		});

		thread.start();

		server = new LocalSocketServer(this.context);
		server.setListener(new MessageListener() {

			@Override
			public void onMessage(String message) {
			}
		});
		server.start();


	}
	public void stop()
	{

		stopped = true;
		if(thread != null)
		{
			try {
				thread.interrupt();
			}
			catch (Exception ea)
			{
				ea.printStackTrace();
			}

		}

		if(server != null)
		{
			try {
				server.stopServer();
				server.interrupt();
			}
			catch (Exception ea)
			{
				ea.printStackTrace();
			}
		}

	}

	public void broadcastMessage(final String model) {
		// Permits all operations in this worker thread's StrictMode policy, so its network I/O is
		// not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);

			while(!stopped)
			{
				try
				{
					byte[] sendData = model.getBytes();
					// The broadcast address is worked out again for every send, so a change of
					// Wi-Fi network is picked up. An interrupt during the sleep is caught and the
					// loop continues, so only the stopped flag ends it.
					DatagramPacket packet = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), 3333);
					socket.send(packet);
					DebugLog.logEvent("sendBroadcast", getBroadcastAddress().getHostAddress() + "");
					Thread.sleep(2000);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			if(socket != null)
				socket.close();
		}
	}

	private InetAddress getBroadcastAddress() throws IOException {

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
		return InetAddress.getByAddress(quads);
	}


}
