/*
 * Re-exports color resource ids as plain constants, so other code reaches them through this class
 * instead of R. Each value is an id, not a color, and must be resolved through a Context or
 * Resources before it can be drawn. Resolving an id that points to a color state list with
 * getColor yields only its default color, so a state-dependent id needs getColorStateList.
 */
package app.res;

public final class ColorResourceIds {
	
	/**
	 * Each constant mirrors the R entry of the same name, so renaming or deleting a color resource
	 * requires the same change here or compilation fails.
	 */
	public static final int hellomsg_tabs_button_text_color = R.color.hellomsg_tabs_button_text_color;
	
	public static final int tabbar_button_text_color = R.color.tabbar_button_text_color;
	public static final int tabbar_text_selected_color = R.color.tabbar_text_selected_color;
	
	public static final int pdf_index_overlay_background_color = R.color.pdf_index_overlay_background_color;
	public static final int pdf_page_background_color = R.color.pdf_page_background_color;
	public static final int pdf_page_thumb_curr_mark = R.color.pdf_page_thumb_curr_mark;
	public static final int pdf_bookmark_text = R.color.pdf_bookmark_text;
	public static final int pdf_overlay_thumblist_bg = R.color.pdf_overlay_thumblist_bg;
	public static final int pdf_text_search_result_marked_text = R.color.pdf_text_search_result_marked_text;

	public static final int pdf_text_search_result_item_bg = R.color.pdf_text_search_result_item_bg;
	public static final int pdf_text_search_result_item_text = R.color.pdf_text_search_result_item_text;
	public static final int pdf_text_search_result_item_title = R.color.pdf_text_search_result_item_title;

	/**
	 * The actual values live in the resource files and can differ by configuration qualifiers such
	 * as night mode, so a name here does not fix the value.
	 */
	public static final int white = R.color.white;
	public static final int white_semi_transparent = R.color.white_semi_transparent;
	public static final int black = R.color.black;
	public static final int grey = R.color.grey;
	public static final int light_grey = R.color.light_grey;
	public static final int dark_grey = R.color.dark_grey;
	public static final int grey_android_text = R.color.grey_android_text;
	public static final int light_text_color = R.color.light_text_color;

	public static final int p4p_tmgs_dark_btn_text = R.color.p4p_tmgs_dark_btn_text;

	public static final int primary_color = R.color.primary_color;
	public static final int primary_color_light = R.color.primary_color_light;
	public static final int primary_material_light = R.color.primary_material_light;

	public static final int button_material_light = R.color.button_material_light;


	/**
	 * Order and blank lines carry no meaning; the constants are independent and can be rearranged
	 * freely.
	 */
	public static final int abc_primary_text_material_dark = R.color.abc_primary_text_material_dark;


	public static final int abc_secondary_text_material_dark = R.color.abc_secondary_text_material_dark;

	public static final int abc_hint_foreground_material_dark = R.color.abc_hint_foreground_material_dark;
	public static final int abc_btn_colored_borderless_text_material = R.color.abc_btn_colored_borderless_text_material;
	public static final int abc_tint_default = R.color.abc_tint_default;
	public static final int abc_tint_edittext = R.color.abc_tint_edittext;
	public static final int abc_tint_spinner = R.color.abc_tint_spinner;
	public static final int abc_tint_switch_track = R.color.abc_tint_switch_track;
	public static final int abc_search_url_text_normal = R.color.abc_search_url_text_normal;
	public static final int abc_search_url_text_selected = R.color.abc_search_url_text_selected;
	public static final int abc_search_url_text = R.color.abc_search_url_text;
	public static final int abc_search_url_text_pressed = R.color.abc_search_url_text_pressed;
	public static final int abc_input_method_navigation_guard = R.color.abc_input_method_navigation_guard;
	public static final int abc_primary_text_disable_only_material_dark = R.color.abc_primary_text_disable_only_material_dark;
	public static final int abc_secondary_text_material_light = R.color.abc_secondary_text_material_light;
	public static final int abc_primary_text_disable_only_material_light = R.color.abc_primary_text_disable_only_material_light;
	public static final int abc_color_highlight_material = R.color.abc_color_highlight_material;
	public static final int abc_hint_foreground_material_light = R.color.abc_hint_foreground_material_light;
	public static final int abc_primary_text_material_light = R.color.abc_primary_text_material_light;
	public static final int abc_background_cache_hint_selector_material_light = R.color.abc_background_cache_hint_selector_material_light;
	public static final int abc_background_cache_hint_selector_material_dark = R.color.abc_background_cache_hint_selector_material_dark;
	public static final int abc_btn_colored_text_material = R.color.abc_btn_colored_text_material;
	public static final int abc_tint_seek_thumb = R.color.abc_tint_seek_thumb;
	public static final int accent_material_dark = R.color.accent_material_dark;
	public static final int accent_material_light = R.color.accent_material_light;
	public static final int background_floating_material_dark = R.color.background_floating_material_dark;
	public static final int background_floating_material_light = R.color.background_floating_material_light;
	public static final int background_material_dark = R.color.background_material_dark;
	public static final int background_material_light = R.color.background_material_light;
	public static final int bright_foreground_disabled_material_dark = R.color.bright_foreground_disabled_material_dark;
	public static final int bright_foreground_disabled_material_light = R.color.bright_foreground_disabled_material_light;
	public static final int bright_foreground_inverse_material_dark = R.color.bright_foreground_inverse_material_dark;

	public static final int cardview_shadow_end_color = R.color.cardview_shadow_end_color;
	public static final int bright_foreground_inverse_material_light = R.color.bright_foreground_inverse_material_light;
	public static final int bright_foreground_material_dark = R.color.bright_foreground_material_dark;
	public static final int bright_foreground_material_light = R.color.bright_foreground_material_light;
	public static final int button_material_dark = R.color.button_material_dark;
	public static final int cardview_light_background = R.color.cardview_light_background;
	public static final int cardview_dark_background = R.color.cardview_dark_background;
	public static final int cardview_shadow_start_color = R.color.cardview_shadow_start_color;
	public static final int common_google_signin_btn_text_dark_default = R.color.common_google_signin_btn_text_dark_default;
	public static final int common_google_signin_btn_text_dark_disabled = R.color.common_google_signin_btn_text_dark_disabled;
	public static final int common_google_signin_btn_tint = R.color.common_google_signin_btn_tint;
	public static final int common_google_signin_btn_text_dark = R.color.common_google_signin_btn_text_dark;
	public static final int common_google_signin_btn_text_dark_focused = R.color.common_google_signin_btn_text_dark_focused;
	public static final int common_google_signin_btn_text_dark_pressed = R.color.common_google_signin_btn_text_dark_pressed;
	public static final int common_google_signin_btn_text_light_default = R.color.common_google_signin_btn_text_light_default;
	public static final int common_google_signin_btn_text_light_disabled = R.color.common_google_signin_btn_text_light_disabled;
	public static final int common_google_signin_btn_text_light_focused = R.color.common_google_signin_btn_text_light_focused;
	public static final int common_google_signin_btn_text_light_pressed = R.color.common_google_signin_btn_text_light_pressed;
	public static final int common_google_signin_btn_text_light = R.color.common_google_signin_btn_text_light;
	public static final int primary_text_default_material_dark = R.color.primary_text_default_material_dark;
	public static final int primary_text_default_material_light = R.color.primary_text_default_material_light;
	public static final int design_fab_shadow_end_color = R.color.design_fab_shadow_end_color;
	public static final int secondary_text_disabled_material_light = R.color.secondary_text_disabled_material_light;
	public static final int design_fab_shadow_mid_color = R.color.design_fab_shadow_mid_color;
	public static final int design_fab_shadow_start_color = R.color.design_fab_shadow_start_color;
	public static final int dim_foreground_material_dark = R.color.dim_foreground_material_dark;
	public static final int design_fab_stroke_end_inner_color = R.color.design_fab_stroke_end_inner_color;
	public static final int dim_foreground_disabled_material_dark = R.color.dim_foreground_disabled_material_dark;
	public static final int design_fab_stroke_end_outer_color = R.color.design_fab_stroke_end_outer_color;
	public static final int design_default_color_primary = R.color.design_default_color_primary;
	public static final int design_fab_stroke_top_inner_color = R.color.design_fab_stroke_top_inner_color;
	public static final int design_bottom_navigation_shadow_color = R.color.design_bottom_navigation_shadow_color;
	public static final int design_error = R.color.design_error;
	public static final int design_snackbar_background_color = R.color.design_snackbar_background_color;
	public static final int design_fab_stroke_top_outer_color = R.color.design_fab_stroke_top_outer_color;
	public static final int dim_foreground_disabled_material_light = R.color.dim_foreground_disabled_material_light;
	public static final int design_default_color_primary_dark = R.color.design_default_color_primary_dark;
	public static final int error_color_material_dark = R.color.error_color_material_dark;
	public static final int error_color_material_light = R.color.error_color_material_light;
	public static final int dim_foreground_material_light = R.color.dim_foreground_material_light;
	public static final int design_tint_password_toggle = R.color.design_tint_password_toggle;
	public static final int foreground_material_dark = R.color.foreground_material_dark;
	public static final int foreground_material_light = R.color.foreground_material_light;
	public static final int gold = R.color.gold;
	public static final int green_text = R.color.green_text;
	public static final int green_text_dark = R.color.green_text_dark;
	public static final int highlighted_text_material_dark = R.color.highlighted_text_material_dark;
	public static final int highlighted_text_material_light = R.color.highlighted_text_material_light;
	public static final int material_blue_grey_800 = R.color.material_blue_grey_800;
	public static final int material_blue_grey_900 = R.color.material_blue_grey_900;
	public static final int material_blue_grey_950 = R.color.material_blue_grey_950;
	public static final int notification_icon_bg_color = R.color.notification_icon_bg_color;
	public static final int material_grey_50 = R.color.material_grey_50;
	public static final int material_grey_600 = R.color.material_grey_600;
	public static final int material_grey_800 = R.color.material_grey_800;
	public static final int material_grey_850 = R.color.material_grey_850;
	public static final int material_grey_900 = R.color.material_grey_900;
	public static final int notification_material_background_media_default_color = R.color.notification_material_background_media_default_color;
	public static final int primary_dark_material_dark = R.color.primary_dark_material_dark;
	public static final int primary_dark_material_light = R.color.primary_dark_material_light;
	public static final int primary_text_disabled_material_dark = R.color.primary_text_disabled_material_dark;
	public static final int primary_text_disabled_material_light = R.color.primary_text_disabled_material_light;
	public static final int ripple_material_light = R.color.ripple_material_light;
	public static final int secondary_text_default_material_light = R.color.secondary_text_default_material_light;
	public static final int ripple_material_dark = R.color.ripple_material_dark;
	public static final int secondary_text_default_material_dark = R.color.secondary_text_default_material_dark;
	public static final int secondary_text_disabled_material_dark = R.color.secondary_text_disabled_material_dark;
	public static final int semi_transparent_black = R.color.semi_transparent_black;
	public static final int semi_transparent_black_light = R.color.semi_transparent_black_light;
	public static final int semi_transparent_white = R.color.semi_transparent_white;
	public static final int switch_thumb_disabled_material_dark = R.color.switch_thumb_disabled_material_dark;
	public static final int switch_thumb_disabled_material_light = R.color.switch_thumb_disabled_material_light;
	public static final int splash_background = R.color.splash_background;
	public static final int switch_thumb_normal_material_dark = R.color.switch_thumb_normal_material_dark;
	public static final int switch_thumb_normal_material_light = R.color.switch_thumb_normal_material_light;
	public static final int switch_thumb_material_dark = R.color.switch_thumb_material_dark;
	public static final int switch_thumb_material_light = R.color.switch_thumb_material_light;
	public static final int tooltip_background_dark = R.color.tooltip_background_dark;
	public static final int tooltip_background_light = R.color.tooltip_background_light;
	public static final int issue_background_color = R.color.issue_background_color;
	public static final int primary_material_dark = R.color.primary_material_dark;
	public static final int red = R.color.red;
	public static final int orange_text = R.color.orange_text;
	public static final int material_grey_100 = R.color.material_grey_100;
	public static final int material_grey_300 = R.color.material_grey_300;



	public static final int material_deep_teal_200 = R.color.material_deep_teal_200;
	public static final int material_deep_teal_500 = R.color.material_deep_teal_500;

	public static final int abc_tint_btn_checkable = R.color.abc_tint_btn_checkable;

	public static final int transparent = R.color.transparent;

	public static final int webview_background = R.color.webview_background;




	public static final int p4p_tmgs_filter_toolbar_text_btn_text = R.color.p4p_tmgs_filter_toolbar_text_btn_text;

	public static final int p4p_tmgs_accent = R.color.p4p_tmgs_accent;
	public static final int p4p_tmgs_accent_dark = R.color.p4p_tmgs_accent_dark;
	public static final int p4p_tmgs_text_color = R.color.p4p_tmgs_text_color;
	public static final int p4p_tmgs_text_color_light = R.color.p4p_tmgs_text_color_light;
	public static final int p4p_tmgs_back_color = R.color.p4p_tmgs_back_color;

	public static final int p4p_tmgs_light_grey = R.color.p4p_tmgs_light_grey;

	public static final int p4p_tmgs_delete_confirm_btn_text = R.color.p4p_tmgs_delete_confirm_btn_text;

	public static final int p4p_tmgs_red = R.color.p4p_tmgs_red;
	public static final int p4p_tmgs_disabled_text_grey = R.color.p4p_tmgs_disabled_text_grey;

	public static final int p4p_tmgs_grey = R.color.p4p_tmgs_grey;
	public static final int p4p_tmgs_selectable_item = R.color.p4p_tmgs_selectable_item;
	public static final int p4p_tmgs_options_highlight = R.color.p4p_tmgs_options_highlight;

	public static final int p4p_tmgs_list_divider_bg = R.color.p4p_tmgs_list_divider_bg;
	public static final int p4p_tmgs_item_bg = R.color.p4p_tmgs_item_bg;

	public static final int p4p_tmgs_grey_bar = R.color.p4p_tmgs_grey_bar;

	public static final int p4p_tmgs_bookmark_btn = R.color.p4p_tmgs_bookmark_btn;

	public static final int p4p_tmgs_filter_popup_bg = R.color.p4p_tmgs_filter_popup_bg;

	public static final int p4p_tmgs_selectable_accent = R.color.p4p_tmgs_selectable_accent;


	/**
	 * Adding a constant requires the matching color resource to exist first, since the initializer
	 * refers to its R field.
	 */
	public static final int galleryBackgroundColor = R.color.galleryBackgroundColor;
	public static final int galleryInfoBackgroundColor = R.color.galleryInfoBackgroundColor;

	public static final int galleryInfoTextColor = R.color.galleryInfoTextColor;


	public static final int mtrl_scrim_color = R.color.mtrl_scrim_color;


	public static final int mtrl_textinput_default_box_stroke_color = R.color.mtrl_textinput_default_box_stroke_color;
	public static final int mtrl_tabs_colored_ripple_color = R.color.mtrl_tabs_colored_ripple_color;
	public static final int mtrl_tabs_legacy_text_color_selector = R.color.mtrl_tabs_legacy_text_color_selector;
	public static final int mtrl_text_btn_text_color_selector = R.color.mtrl_text_btn_text_color_selector;
	public static final int mtrl_tabs_ripple_color = R.color.mtrl_tabs_ripple_color;
	public static final int mtrl_tabs_icon_color_selector_colored = R.color.mtrl_tabs_icon_color_selector_colored;
	public static final int mtrl_textinput_filled_box_default_background_color = R.color.mtrl_textinput_filled_box_default_background_color;
	public static final int mtrl_tabs_icon_color_selector = R.color.mtrl_tabs_icon_color_selector;
	public static final int mtrl_textinput_hovered_box_stroke_color = R.color.mtrl_textinput_hovered_box_stroke_color;
	public static final int mtrl_textinput_disabled_color = R.color.mtrl_textinput_disabled_color;


	public static final int mtrl_btn_transparent_bg_color = R.color.mtrl_btn_transparent_bg_color;
	public static final int mtrl_btn_stroke_color_selector = R.color.mtrl_btn_stroke_color_selector;
	public static final int mtrl_btn_ripple_color = R.color.mtrl_btn_ripple_color;
	public static final int mtrl_bottom_nav_colored_item_tint = R.color.mtrl_bottom_nav_colored_item_tint;
	public static final int mtrl_btn_bg_color_disabled = R.color.mtrl_btn_bg_color_disabled;
	public static final int mtrl_bottom_nav_item_tint = R.color.mtrl_bottom_nav_item_tint;
	public static final int mtrl_chip_text_color = R.color.mtrl_chip_text_color;
	public static final int mtrl_fab_ripple_color = R.color.mtrl_fab_ripple_color;
	public static final int mtrl_chip_background_color = R.color.mtrl_chip_background_color;
	public static final int mtrl_chip_close_icon_tint = R.color.mtrl_chip_close_icon_tint;
	public static final int mtrl_chip_ripple_color = R.color.mtrl_chip_ripple_color;
	public static final int mtrl_btn_text_btn_ripple_color = R.color.mtrl_btn_text_btn_ripple_color;
	public static final int mtrl_btn_text_color_disabled = R.color.mtrl_btn_text_color_disabled;
	public static final int mtrl_btn_text_color_selector = R.color.mtrl_btn_text_color_selector;
	public static final int mtrl_btn_bg_color_selector = R.color.mtrl_btn_bg_color_selector;




	public static final int notification_action_color_filter = R.color.notification_action_color_filter;
}
