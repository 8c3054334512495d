package androidx.asynclayoutinflater;

public final class R {
	public final static class attr {
		public static int alpha = 0x7f040035;
		public static int font = 0x7f040272;
		public static int fontProviderAuthority = 0x7f040274;
		public static int fontProviderCerts = 0x7f040275;
		public static int fontProviderFetchStrategy = 0x7f040277;
		public static int fontProviderFetchTimeout = 0x7f040278;
		public static int fontProviderPackage = 0x7f040279;
		public static int fontProviderQuery = 0x7f04027a;
		public static int fontStyle = 0x7f04027c;
		public static int fontVariationSettings = 0x7f04027d;
		public static int fontWeight = 0x7f04027e;
		public static int ttcIndex = 0x7f0405ef;
	}

	public final static class color {
		public static int notification_action_color_filter = 0x7f0603fa;
		public static int notification_icon_bg_color = 0x7f0603fb;
		public static int ripple_material_light = 0x7f060407;
		public static int secondary_text_default_material_light = 0x7f060409;
	}

	public final static class dimen {
		public static int compat_button_inset_horizontal_material = 0x7f07006f;
		public static int compat_button_inset_vertical_material = 0x7f070070;
		public static int compat_button_padding_horizontal_material = 0x7f070071;
		public static int compat_button_padding_vertical_material = 0x7f070072;
		public static int compat_control_corner_material = 0x7f070073;
		public static int compat_notification_large_icon_max_height = 0x7f070074;
		public static int compat_notification_large_icon_max_width = 0x7f070075;
		public static int notification_action_icon_size = 0x7f07046f;
		public static int notification_action_text_size = 0x7f070470;
		public static int notification_big_circle_margin = 0x7f070471;
		public static int notification_content_margin_start = 0x7f070472;
		public static int notification_large_icon_height = 0x7f070473;
		public static int notification_large_icon_width = 0x7f070474;
		public static int notification_main_column_padding_top = 0x7f070475;
		public static int notification_media_narrow_margin = 0x7f070476;
		public static int notification_right_icon_size = 0x7f070477;
		public static int notification_right_side_padding_top = 0x7f070478;
		public static int notification_small_icon_background_padding = 0x7f070479;
		public static int notification_small_icon_size_as_large = 0x7f07047a;
		public static int notification_subtext_size = 0x7f07047b;
		public static int notification_top_pad = 0x7f07047c;
		public static int notification_top_pad_large_text = 0x7f07047d;
	}

	public final static class drawable {
		public static int notification_action_background = 0x7f080269;
		public static int notification_bg = 0x7f08026a;
		public static int notification_bg_low = 0x7f08026b;
		public static int notification_bg_low_normal = 0x7f08026c;
		public static int notification_bg_low_pressed = 0x7f08026d;
		public static int notification_bg_normal = 0x7f08026e;
		public static int notification_bg_normal_pressed = 0x7f08026f;
		public static int notification_icon_background = 0x7f080270;
		public static int notification_template_icon_bg = 0x7f080272;
		public static int notification_template_icon_low_bg = 0x7f080273;
		public static int notification_tile_bg = 0x7f080274;
		public static int notify_panel_notification_icon_bg = 0x7f080275;
	}

	public final static class id {
		public static int action_container = 0x7f090042;
		public static int action_divider = 0x7f090044;
		public static int action_image = 0x7f090047;
		public static int action_text = 0x7f090052;
		public static int actions = 0x7f090053;
		public static int async = 0x7f090079;
		public static int blocking = 0x7f090094;
		public static int chronometer = 0x7f0900e7;
		public static int forever = 0x7f0901a3;
		public static int icon = 0x7f0901dc;
		public static int icon_group = 0x7f0901de;
		public static int info = 0x7f0901ee;
		public static int italic = 0x7f0901f6;
		public static int line1 = 0x7f09020f;
		public static int line3 = 0x7f090210;
		public static int normal = 0x7f09028e;
		public static int notification_background = 0x7f090292;
		public static int notification_main_column = 0x7f090293;
		public static int notification_main_column_container = 0x7f090294;
		public static int right_icon = 0x7f090321;
		public static int right_side = 0x7f090322;
		public static int tag_transition_group = 0x7f0903ef;
		public static int tag_unhandled_key_event_manager = 0x7f0903f0;
		public static int tag_unhandled_key_listeners = 0x7f0903f1;
		public static int text = 0x7f0903f4;
		public static int text2 = 0x7f0903f5;
		public static int time = 0x7f09041f;
		public static int title = 0x7f090420;
	}

	public final static class integer {
		public static int status_bar_notification_info_maxnum = 0x7f0a004c;
	}

	public final static class layout {
		public static int notification_action = 0x7f0c00e1;
		public static int notification_action_tombstone = 0x7f0c00e2;
		public static int notification_template_custom_big = 0x7f0c00e9;
		public static int notification_template_icon_group = 0x7f0c00ea;
		public static int notification_template_part_chronometer = 0x7f0c00ee;
		public static int notification_template_part_time = 0x7f0c00ef;
	}

	public final static class string {
		public static int status_bar_notification_info_overflow = 0x7f1204d7;
	}

	public final static class style {
		public static int TextAppearance_Compat_Notification = 0x7f13027a;
		public static int TextAppearance_Compat_Notification_Info = 0x7f13027b;
		public static int TextAppearance_Compat_Notification_Line2 = 0x7f13027d;
		public static int TextAppearance_Compat_Notification_Time = 0x7f130280;
		public static int TextAppearance_Compat_Notification_Title = 0x7f130282;
		public static int Widget_Compat_NotificationActionContainer = 0x7f130495;
		public static int Widget_Compat_NotificationActionText = 0x7f130496;
	}

	public final static class styleable {
		public static int[] ColorStateListItem = new int[] { 0x010101a5, 0x0101031f, 0x01010647, 0x7f040035, 0x7f0402fb };
		public static int ColorStateListItem_alpha = 3;
		public static int ColorStateListItem_android_alpha = 1;
		public static int ColorStateListItem_android_color = 0;
		public static int ColorStateListItem_android_lStar = 2;
		public static int ColorStateListItem_lStar = 4;
		public static int[] FontFamily = new int[] { 0x7f040274, 0x7f040275, 0x7f040276, 0x7f040277, 0x7f040278, 0x7f040279, 0x7f04027a, 0x7f04027b };
		public static int[] FontFamilyFont = new int[] { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040272, 0x7f04027c, 0x7f04027d, 0x7f04027e, 0x7f0405ef };
		public static int FontFamilyFont_android_font = 0;
		public static int FontFamilyFont_android_fontStyle = 2;
		public static int FontFamilyFont_android_fontVariationSettings = 4;
		public static int FontFamilyFont_android_fontWeight = 1;
		public static int FontFamilyFont_android_ttcIndex = 3;
		public static int FontFamilyFont_font = 5;
		public static int FontFamilyFont_fontStyle = 6;
		public static int FontFamilyFont_fontVariationSettings = 7;
		public static int FontFamilyFont_fontWeight = 8;
		public static int FontFamilyFont_ttcIndex = 9;
		public static int FontFamily_fontProviderAuthority = 0;
		public static int FontFamily_fontProviderCerts = 1;
		public static int FontFamily_fontProviderFallbackQuery = 2;
		public static int FontFamily_fontProviderFetchStrategy = 3;
		public static int FontFamily_fontProviderFetchTimeout = 4;
		public static int FontFamily_fontProviderPackage = 5;
		public static int FontFamily_fontProviderQuery = 6;
		public static int FontFamily_fontProviderSystemFontFamily = 7;
		public static int[] GradientColor = new int[] { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
		public static int GradientColorItem_android_color = 0;
		public static int GradientColorItem_android_offset = 1;
		public static int[] GradientColorItem = new int[] { 0x010101a5, 0x01010514 };
		public static int GradientColor_android_centerColor = 7;
		public static int GradientColor_android_centerX = 3;
		public static int GradientColor_android_centerY = 4;
		public static int GradientColor_android_endColor = 1;
		public static int GradientColor_android_endX = 10;
		public static int GradientColor_android_endY = 11;
		public static int GradientColor_android_gradientRadius = 5;
		public static int GradientColor_android_startColor = 0;
		public static int GradientColor_android_startX = 8;
		public static int GradientColor_android_startY = 9;
		public static int GradientColor_android_tileMode = 6;
		public static int GradientColor_android_type = 2;
	}
}
