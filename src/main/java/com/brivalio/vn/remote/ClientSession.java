/*
 * Mutable holder that ties a client socket to its handler and the last message received.
 */
package com.brivalio.vn.remote;

import java.net.Socket;

public class ClientSession
{
	public Socket socket;
	public String message;
	public ClientHandler handler;
}
