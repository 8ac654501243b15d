/*
 * Fills an HTML template with values from a TemplateDataSource and shows the result in a WebView.
 * The constructor reads the template once and collects its {{key}} placeholders. Each RenderedPage
 * copies that text, substitutes every placeholder through the data source, and appends a body
 * font-size rule. Pages are cached per data-source key, so loadToWebView builds a page once and
 * afterwards only refreshes its font size. The font-size index is shared with the template, so the
 * size a page last set is the starting size for pages built later.
 */
package com.obnomex.p4p.article;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.ByteFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplate {
	public static interface TemplateDataSource {
		public Object getKey();
		public String getValue(String key);
	}
	
	
	protected String html;
	protected File baseDir;
	protected String baseUrl;	
	
	protected String resourceBaseUrl;
	protected File resourceDir;
	protected File indexFile;
	
	protected List<TemplateBlock> blocks;
	protected Pattern blockPattern = null;
	
	protected String[] fontSizes;
	protected int fontSizeIndex = 0;
	
	protected HashMap<Object, RenderedPage> renderedPages = new HashMap<Object, HtmlTemplate.RenderedPage>();
	
	private static final String logTag = "a";
	
	
	public HtmlTemplate(File baseDir, File resourceDir, String[] fontSizes, int fontSizeIndex) {
		this.baseDir = baseDir;
		this.baseUrl = "file://" + this.baseDir.getAbsolutePath() + "/";
		
		this.indexFile = new File(this.baseDir, "index.html"); 
		if (!indexFile.exists()) {
			this.indexFile = new File(this.baseDir, "template.html");
		}
		
		this.resourceDir = resourceDir;
		this.resourceBaseUrl = "file://" + this.resourceDir.getAbsolutePath() + "/";
		
		this.fontSizes = fontSizes;
		this.fontSizeIndex = fontSizeIndex;
		
		this.html = ByteFormat.readText(this.indexFile);
		// The base-URL marker is replaced before findBlocks runs, so it never becomes a block; for
		// example "{{AV_TEMPLATE_BASE_URL}}/style.css" becomes the file URL of baseDir followed by
		// "style.css".
		this.html = this.html.replace("{{AV_TEMPLATE_BASE_URL}}/", this.baseUrl);
		
		this.blocks = this.findBlocks(this.html);
	}
	
	private HashMap<String,String> replacements = null;
	
	
	
	/**
	 * Returns the cached page for data.getKey() or renders a new one, then applies fontSizeIndex
	 * and loads the page into webview when one is given; a null webview only renders. Any error,
	 * including a font index outside fontSizes, is logged and yields null.
	 */
	public RenderedPage loadToWebView(TemplateDataSource data, WebView webview, int fontSizeIndex) {
		try {
			RenderedPage page = this.renderedPages.get(data.getKey());
			if (page == null) {
				page = new RenderedPage(data);
				this.renderedPages.put(data.getKey(), page);
			}
			page.setFontSize(fontSizeIndex);
			
			// In debug mode, relative links resolve against the template directory; otherwise they
			// resolve against the resource directory.
			String baseUrl = (PdfArticleViewActivity.debugMode) ? this.baseUrl : this.resourceBaseUrl;
		
			if (webview != null) {
				webview.loadDataWithBaseURL(baseUrl, page.html, "text/html", "utf-8", null);
			}	
			
			return page;
			
		}
		catch (Throwable e) {
			Log.d(logTag, "loadToWebView ERROR", e);
		}
		
		return null;
	}
	
	public RenderedPage getPage(Object key) {
		return this.renderedPages.get(key);
	}
	
	
	/**
	 * Each {{...}} whose inner text holds no angle or curly brackets becomes one block, in
	 * document order. A placeholder used twice yields two blocks; the second does nothing, because
	 * String.replace on the first block already replaced every copy.
	 */
	public List<TemplateBlock> findBlocks(String html) {
		if (this.blockPattern == null) {
			this.blockPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
		}
		
		Matcher matches = this.blockPattern.matcher(html);
		
		ArrayList<TemplateBlock> result = new ArrayList<HtmlTemplate.TemplateBlock>();
		
		while (matches.find()) {
			result.add(new TemplateBlock(matches));
		}
		
		return result;
	}
	
	class TemplateBlock {
		String jsonKey;
		String htmlKey;
		
		String htmlBlockRegex;	//VERY dangerous !
		
		TemplateBlock(Matcher m) {
			this.htmlKey = m.toMatchResult().group();
			// Strips two brace characters from each end, so "{{title}}" gives "title"; inner
			// spaces are kept and left for the data source to handle.
			this.jsonKey = this.htmlKey.substring(2, this.htmlKey.length() - 2);
			
			this.htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", this.jsonKey);
			
		}
		
		public String toString() {
			return "Block [jsonKey=" + this.jsonKey + ", htmlKey=" + this.htmlKey + ", htmlBlockRegex=" + this.htmlBlockRegex + "]";
		}
	}
	
	public class RenderedPage {
		protected String baseHtml;
		protected String html;
		protected int fontSizeIndex = -1;
		
		public RenderedPage(TemplateDataSource data) {
			this.baseHtml = HtmlTemplate.this.html;
			
			// Substitutions build up in this page's baseHtml copy; the template's own html is
			// never modified.
			for (int i=0; i<HtmlTemplate.this.blocks.size(); i++) {
				TemplateBlock block = HtmlTemplate.this.blocks.get(i);
				String value = data.getValue(block.jsonKey);
				
				// An image placeholder survives only when it resolves. An empty value, or a
				// relative name with no matching file in resourceDir, removes the whole img tag
				// that uses it. http, https and data:image values are inserted as they are.
				if (block.htmlKey.equals("{{image}}")) {
					if ((value == null) || (value.isEmpty())) {
						this.baseHtml = this.baseHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
					}
					else if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:image")) {
						this.baseHtml = this.baseHtml.replace(block.htmlKey, value);
					}	
					else {
						File imgFile = new File(HtmlTemplate.this.resourceDir, value);
						if (imgFile.exists()) {
							value = "file://" + imgFile.getAbsolutePath();
							this.baseHtml = this.baseHtml.replace(block.htmlKey, value);
						}
						else {
							this.baseHtml = this.baseHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
						}
					}
				}
				else if (value == null) {
					// A missing value falls back to the replacements map when that map has the
					// key; a null mapping inserts nothing. Without a mapping, the placeholder is
					// erased.
					if (HtmlTemplate.this.replacements != null && (HtmlTemplate.this.replacements.containsKey(block.jsonKey))) {
						String regex = String.format("\\{\\{%1$s\\}\\}", block.jsonKey);
						this.baseHtml = this.baseHtml.replaceAll(regex, HtmlTemplate.this.replacements.get(block.jsonKey) != null ? HtmlTemplate.this.replacements.get(block.jsonKey) :"");
					}
					else {
						this.baseHtml = this.baseHtml.replaceAll(block.htmlBlockRegex, "");
					}
				}
				else {
					this.baseHtml = this.baseHtml.replace(block.htmlKey, value);
				}
			}
			
			this.setFontSize(HtmlTemplate.this.fontSizeIndex);
		}
		
		public String getHtml(boolean withStyle) {
			if (withStyle) {
				return this.html;
			}
			else {
				return this.baseHtml;
			}				
		}
		
		/**
		 * Rebuilds html only when the index changes or html was never built. The style goes just
		 * before "</html>", so a template without that tag gets no font rule.
		 */
		public void setFontSize(int fontSizeIndex) {
			if ((this.fontSizeIndex != fontSizeIndex) || (this.html == null)) {
				this.html = this.baseHtml.replace("</html>", String.format("<style type='text/css'>body { font-size:%1$s; }</style></html>", HtmlTemplate.this.fontSizes[fontSizeIndex]));
				this.fontSizeIndex = fontSizeIndex;
				HtmlTemplate.this.fontSizeIndex = fontSizeIndex;
			}
		}
	}
}
