/*
 * Serves one accepted TCP connection on its own thread. It reads messages framed by
 * DataInputStream.readUTF, a two-byte length followed by modified UTF-8. Each message is stored as
 * the session's latest, passed to the listener, and rebroadcast inside the app as a
 * "broadcast_remote" intent with the text under "broadcast_message". The loop ends only when a
 * read throws, for example when the peer closes the connection, and both streams are then closed.
 */
package com.brivalio.vn.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientHandler extends Thread {
	private Context context;
	private ClientSession session;
	private Socket socket;
	private boolean stopped = false;
	private MessageListener listener;

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public ClientHandler(Context context, ClientSession session, Socket socket) {
		super();
		this.context = context;
		this.session = session;
		this.socket = socket;
		// Links the session back to this socket and handler before the thread starts.
		this.session.socket = socket;
		this.session.handler = this;
	}

	@Override
	public void run()
	{
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());
			while(!stopped)
			{
				{
					String message = dis.readUTF();
					session.message = message;

					if(listener != null)
					{
						listener.onMessage(message);
					}

					Intent intent = new Intent("broadcast_remote");
					// setPackage limits delivery to receivers in this app's own package.
					intent.setPackage(context.getPackageName());
					Bundle b = new Bundle();
					b.putString("broadcast_message", message);
					intent.putExtras(b);
					context.sendBroadcast(intent);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

		}finally
		{
			if(dis != null)
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(dos != null)
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

}
