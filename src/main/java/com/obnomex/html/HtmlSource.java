package com.obnomex.html;

/**
 * HtmlSource provides HTML content files and creates corresponding pager
 * adapter.
 * 
 * load() runs on a background thread, createAdapter() and close() on the UI
 * thread.
 * */
public abstract class HtmlSource {
	public abstract HtmlPagerAdapter createAdapter();

	public abstract boolean load();

	public abstract void close();
}
