package com.obnomex.p4p;

/**
 * App-wide UI helper, created lazily by App.getUiHelper(); an app replaces it through
 * App.createUiHelper().
 */
public class UiHelper {
}
