/*
 * Copies each layout id into a public static final int of the same name, so other code can name
 * layouts through this one class. The class keeps no state, and each value is set once when the
 * class initializes.
 */
package app.res;

/**
 * Re-exports R.layout ids under one class. Resource ids can change between builds, so use them
 * only at runtime and never persist them.
 */
public final class LayoutResources {

	/**
	 * Each initializer names its R.layout field directly, so renaming or removing a layout file
	 * breaks compilation here instead of failing at runtime.
	 */
	public static final int act_inapp_browser = R.layout.act_inapp_browser;
	public static final int act_sso_inapp_browser = R.layout.act_sso_inapp_browser;
	/**
	 * The plain and _fullscreen variants are separate layouts with separate ids; editing one
	 * leaves the other as it is.
	 */
	public static final int hello_message_dialog_fullscreen = R.layout.hello_message_dialog_fullscreen;
	public static final int html_reader_activity = R.layout.html_reader_activity;
	public static final int in_app_message_dialog = R.layout.in_app_message_dialog;
	public static final int in_app_message_dialog_fullscreen = R.layout.in_app_message_dialog_fullscreen;
	/**
	 * Entries are kept in name order, so a new layout goes in its alphabetical place and a
	 * duplicate shows up beside its original.
	 */
	public static final int p4p_tmgs_bookmarks_fragment = R.layout.p4p_tmgs_bookmarks_fragment;
	public static final int p4p_tmgs_filter_dates_popup = R.layout.p4p_tmgs_filter_dates_popup;
	public static final int p4p_tmgs_filter_options_popup = R.layout.p4p_tmgs_filter_options_popup;
	public static final int p4p_tmgs_filter_pdfplaces_popup = R.layout.p4p_tmgs_filter_pdfplaces_popup;
	public static final int p4p_tmgs_img_item = R.layout.p4p_tmgs_img_item;
	public static final int p4p_tmgs_item = R.layout.p4p_tmgs_item;
	/**
	 * Each entry and its _compact twin are distinct layouts; code that picks one must pass the
	 * matching id.
	 */
	public static final int p4p_tmgs_item_bm_av = R.layout.p4p_tmgs_item_bm_av;
	public static final int p4p_tmgs_item_bm_av_compact = R.layout.p4p_tmgs_item_bm_av_compact;
	public static final int p4p_tmgs_item_bm_cut = R.layout.p4p_tmgs_item_bm_cut;
	public static final int p4p_tmgs_item_bm_cut_compact = R.layout.p4p_tmgs_item_bm_cut_compact;
	public static final int p4p_tmgs_item_bm_page = R.layout.p4p_tmgs_item_bm_page;
	public static final int p4p_tmgs_item_bm_page_compact = R.layout.p4p_tmgs_item_bm_page_compact;
	public static final int p4p_tmgs_item_compact = R.layout.p4p_tmgs_item_compact;
	public static final int p4p_tmgs_item_date_sep = R.layout.p4p_tmgs_item_date_sep;
	public static final int p4p_tmgs_item_displaying_other_results = R.layout.p4p_tmgs_item_displaying_other_results;
	public static final int p4p_tmgs_item_load_more = R.layout.p4p_tmgs_item_load_more;
	public static final int p4p_tmgs_option_btn = R.layout.p4p_tmgs_option_btn;
	public static final int p4p_tmgs_search_fragment = R.layout.p4p_tmgs_search_fragment;
	public static final int p4p_tmgs_search_info_popup = R.layout.p4p_tmgs_search_info_popup;
	public static final int p4p_tmgs_selectable_list_item = R.layout.p4p_tmgs_selectable_list_item;
	public static final int p4p_tmgs_topic_add_item = R.layout.p4p_tmgs_topic_add_item;
	public static final int p4p_tmgs_topic_item = R.layout.p4p_tmgs_topic_item;
	public static final int p4p_tmgs_topic_monitor_fragment = R.layout.p4p_tmgs_topic_monitor_fragment;
	/**
	 * p4pstorage_ names have no underscore after the prefix, so they sort after every p4p_tmgs_
	 * entry.
	 */
	public static final int p4pstorage_manager_options_dialog = R.layout.p4pstorage_manager_options_dialog;
	public static final int p4pstorage_migration_progress_dialog = R.layout.p4pstorage_migration_progress_dialog;
	/**
	 * A value here is an id, the int that calls such as LayoutInflater.inflate or
	 * Activity.setContentView take, not a view.
	 */
	public static final int pdf_article_activity = R.layout.pdf_article_activity;
	public static final int pdf_article_page_ctrl_item = R.layout.pdf_article_page_ctrl_item;
	public static final int pdf_html5_activity = R.layout.pdf_html5_activity;
	public static final int pdf_index_item = R.layout.pdf_index_item;
	public static final int pdf_page_fragment = R.layout.pdf_page_fragment;
	public static final int pdf_page_thumb_item = R.layout.pdf_page_thumb_item;
	public static final int pdf_reader_index_activity = R.layout.pdf_reader_index_activity;
	public static final int pdf_text_search_result_item = R.layout.pdf_text_search_result_item;
}
