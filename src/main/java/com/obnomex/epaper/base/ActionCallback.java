/*
 * Declares one callback, dismissKeyboard, for implementers to provide.
 */
package com.obnomex.epaper.base;

public interface ActionCallback {
    public void dismissKeyboard();
}
