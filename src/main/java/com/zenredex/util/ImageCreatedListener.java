/*
 * Declares a single no-argument callback, imageSavedSuccessfully, for notifying implementers.
 */
package com.zenredex.util;

public interface ImageCreatedListener {

    void imageSavedSuccessfully();
}
