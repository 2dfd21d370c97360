/*
 * Callback contract that passes a count together with an untyped object to a listener.
 */
package com.zenredex.listeners;

public interface DataChangedListener {
	void dataChanged(int count,Object allImages);
}
