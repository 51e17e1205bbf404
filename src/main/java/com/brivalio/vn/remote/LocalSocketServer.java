/*
 * Listens for TCP connections on port 8080 on a background thread and starts a ClientHandler for
 * each one, forwarding every message to this server's listener. stopServer sets the stopped flag
 * and closes the server socket. This makes a blocked accept throw and ends the loop; the finally
 * block then closes the server socket and the most recently accepted client.
 */
package com.brivalio.vn.remote;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class LocalSocketServer extends Thread {
	private Context context;

	private ServerSocket serverSocket;
	private boolean stopped = false;
	private MessageListener listener;

	public LocalSocketServer(Context context) {
		super();
		this.context = context;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public void stopServer()
	{
		stopped = true;
		closeServerSocket();
	}

	private void closeServerSocket()
	{
		try {
			if(serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run(){
		Socket client = null;
		try
		{
			// If binding fails, for example because the port is already in use, run ends at once
			// through the catch.
			serverSocket = new ServerSocket(8080);

			while(!stopped)
			{
				client = serverSocket.accept();

				ClientSession session = new ClientSession();
				ClientHandler clientHandler = new ClientHandler(this.context, session, client);
				clientHandler.setListener(new MessageListener() {

					@Override
					public void onMessage(String message) {

						if(listener != null)
							listener.onMessage(message);
					}
				});
				clientHandler.start();

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();

		}

		finally
		{
			closeServerSocket();
			if(client != null)
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
