package com.obnomex.p4p;

/**
 * App-wide content helper, created lazily by App.getContentHelper(); an app replaces it through
 * App.createContentHelper().
 */
public class ContentHelper {
}
