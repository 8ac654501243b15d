package com.obnomex.epaper.base;

/**
 * Handler for back button
 */

public interface BackHandler {

    /**
     * Override and handle back pressed respectively act on back history
     *
     * @return true if back was consumed, otherwise false
     */

    boolean handleBackPressed();
}
