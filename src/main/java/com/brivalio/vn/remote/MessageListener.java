/*
 * Single-method callback that receives each text message from a connected client.
 */
package com.brivalio.vn.remote;

public interface MessageListener {
	public void onMessage(String message);
}
