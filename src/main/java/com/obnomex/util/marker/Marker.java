package com.obnomex.util.marker;

/**
 * Marker interface
 */
public interface Marker {

}
