package com.obnomex.p4p.model;

/**
 * Per-user information carried by the app state. The app clears it once a loaded state is
 * parsed.
 */
public class UserInfo {
}
