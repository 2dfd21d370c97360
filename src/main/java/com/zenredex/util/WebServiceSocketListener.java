/*
 * Callbacks through which WebServiceSocket reports a request's start, its response text and its
 * errors.
 */
package com.zenredex.util;

public interface WebServiceSocketListener {
	public void onConnectionDone(int type, String response, boolean fromCache);

	public void onConnectionError(String text);
	
	public void onConnectionOpen(int type);
}
