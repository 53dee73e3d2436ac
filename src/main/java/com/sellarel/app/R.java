package com.sellarel.app;

public final class R {

	private R() {}

	public static final class drawable {
		public static int __documents_sellarel_node_modules_exporouter_assets_arrow_down = 0x7f080028;
		public static int __documents_sellarel_node_modules_exporouter_assets_error = 0x7f080029;
		public static int __documents_sellarel_node_modules_exporouter_assets_file = 0x7f08002a;
		public static int __documents_sellarel_node_modules_exporouter_assets_forward = 0x7f08002b;
		public static int __documents_sellarel_node_modules_exporouter_assets_pkg = 0x7f08002c;
		public static int __documents_sellarel_node_modules_exporouter_assets_sitemap = 0x7f08002d;
		public static int __documents_sellarel_node_modules_exporouter_assets_unmatched = 0x7f08002e;
		public static int __documents_sellarel_node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 0x7f08002f;
		public static int __documents_sellarel_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080030;
		public static int __documents_sellarel_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080031;
		public static int __documents_sellarel_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080032;
		public static int __documents_sellarel_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080033;
		public static int __documents_sellarel_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080034;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_funnel_funnel = 0x7f080035;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_backspace = 0x7f080036;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_ban = 0x7f080037;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_clock = 0x7f080038;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_close = 0x7f080039;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_flag = 0x7f08003a;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_football = 0x7f08003b;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_lightbulb = 0x7f08003c;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_pizza = 0x7f08003d;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_plane = 0x7f08003e;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_questionmark = 0x7f08003f;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_search = 0x7f080040;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_smile = 0x7f080041;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_trees = 0x7f080042;
		public static int __documents_sellarel_node_modules_rnemojikeyboard_src_assets_icons_users = 0x7f080043;
		public static int assets_branding_liketuinterlockicon = 0x7f080095;
		public static int assets_branding_liketuinterlockiconblack = 0x7f080096;
		public static int assets_digitalassets_stylepresets_apothecarycourtanimefemalefullbody = 0x7f080097;
		public static int assets_digitalassets_stylepresets_apothecarycourtanimefemalepfp = 0x7f080098;
		public static int assets_digitalassets_stylepresets_apothecarycourtanimemalefullbody = 0x7f080099;
		public static int assets_digitalassets_stylepresets_apothecarycourtanimemalepfp = 0x7f08009a;
		public static int assets_digitalassets_stylepresets_hunteradventureanimefemalefullbody = 0x7f08009b;
		public static int assets_digitalassets_stylepresets_hunteradventureanimefemalepfp = 0x7f08009c;
		public static int assets_digitalassets_stylepresets_hunteradventureanimemalefullbody = 0x7f08009d;
		public static int assets_digitalassets_stylepresets_hunteradventureanimemalepfp = 0x7f08009e;
		public static int assets_digitalassets_stylepresets_mechadramaanimefemalefullbody = 0x7f08009f;
		public static int assets_digitalassets_stylepresets_mechadramaanimefemalepfp = 0x7f0800a0;
		public static int assets_digitalassets_stylepresets_mechadramaanimemalefullbody = 0x7f0800a1;
		public static int assets_digitalassets_stylepresets_mechadramaanimemalepfp = 0x7f0800a2;
		public static int assets_digitalassets_stylepresets_moonlightshojofemalefullbody = 0x7f0800a3;
		public static int assets_digitalassets_stylepresets_moonlightshojofemalepfp = 0x7f0800a4;
		public static int assets_digitalassets_stylepresets_moonlightshojomalefullbody = 0x7f0800a5;
		public static int assets_digitalassets_stylepresets_moonlightshojomalepfp = 0x7f0800a6;
		public static int assets_digitalassets_stylepresets_occultacademyanimefemalefullbody = 0x7f0800a7;
		public static int assets_digitalassets_stylepresets_occultacademyanimefemalepfp = 0x7f0800a8;
		public static int assets_digitalassets_stylepresets_occultacademyanimemalefullbody = 0x7f0800a9;
		public static int assets_digitalassets_stylepresets_occultacademyanimemalepfp = 0x7f0800aa;
		public static int assets_digitalassets_stylepresets_pixelpunkfemalefullbody = 0x7f0800ab;
		public static int assets_digitalassets_stylepresets_pixelpunkfemalepfp = 0x7f0800ac;
		public static int assets_digitalassets_stylepresets_pixelpunkmalefullbody = 0x7f0800ad;
		public static int assets_digitalassets_stylepresets_pixelpunkmalepfp = 0x7f0800ae;
		public static int assets_digitalassets_stylepresets_softanimefantasyfemalefullbody = 0x7f0800af;
		public static int assets_digitalassets_stylepresets_softanimefantasyfemalepfp = 0x7f0800b0;
		public static int assets_digitalassets_stylepresets_softanimefantasymalefullbody = 0x7f0800b1;
		public static int assets_digitalassets_stylepresets_softanimefantasymalepfp = 0x7f0800b2;
		public static int assets_digitalassets_stylepresets_soulbladeshonenfemalefullbody = 0x7f0800b3;
		public static int assets_digitalassets_stylepresets_soulbladeshonenfemalepfp = 0x7f0800b4;
		public static int assets_digitalassets_stylepresets_soulbladeshonenmalefullbody = 0x7f0800b5;
		public static int assets_digitalassets_stylepresets_soulbladeshonenmalepfp = 0x7f0800b6;
		public static int assets_digitalassets_stylepresets_superherocomicfemalefullbody = 0x7f0800b7;
		public static int assets_digitalassets_stylepresets_superherocomicfemalepfp = 0x7f0800b8;
		public static int assets_digitalassets_stylepresets_superherocomicmalefullbody = 0x7f0800b9;
		public static int assets_digitalassets_stylepresets_superherocomicmalepfp = 0x7f0800ba;
		public static int assets_digitalassets_stylepresets_wuxiainkfantasyfemalefullbody = 0x7f0800bb;
		public static int assets_digitalassets_stylepresets_wuxiainkfantasyfemalepfp = 0x7f0800bc;
		public static int assets_digitalassets_stylepresets_wuxiainkfantasymalefullbody = 0x7f0800bd;
		public static int assets_digitalassets_stylepresets_wuxiainkfantasymalepfp = 0x7f0800be;
		public static int assets_digitalassets_styletraitexamples_apothecarycourtanimefemalefullbody = 0x7f0800bf;
		public static int assets_digitalassets_styletraitexamples_apothecarycourtanimefemalepfp = 0x7f0800c0;
		public static int assets_digitalassets_styletraitexamples_apothecarycourtanimemalefullbody = 0x7f0800c1;
		public static int assets_digitalassets_styletraitexamples_apothecarycourtanimemalepfp = 0x7f0800c2;
		public static int assets_digitalassets_styletraitexamples_hunteradventureanimefemalefullbody = 0x7f0800c3;
		public static int assets_digitalassets_styletraitexamples_hunteradventureanimefemalepfp = 0x7f0800c4;
		public static int assets_digitalassets_styletraitexamples_hunteradventureanimemalefullbody = 0x7f0800c5;
		public static int assets_digitalassets_styletraitexamples_hunteradventureanimemalepfp = 0x7f0800c6;
		public static int assets_digitalassets_styletraitexamples_mechadramaanimefemalefullbody = 0x7f0800c7;
		public static int assets_digitalassets_styletraitexamples_mechadramaanimefemalepfp = 0x7f0800c8;
		public static int assets_digitalassets_styletraitexamples_mechadramaanimemalefullbody = 0x7f0800c9;
		public static int assets_digitalassets_styletraitexamples_mechadramaanimemalepfp = 0x7f0800ca;
		public static int assets_digitalassets_styletraitexamples_moonlightshojofemalefullbody = 0x7f0800cb;
		public static int assets_digitalassets_styletraitexamples_moonlightshojofemalepfp = 0x7f0800cc;
		public static int assets_digitalassets_styletraitexamples_moonlightshojomalefullbody = 0x7f0800cd;
		public static int assets_digitalassets_styletraitexamples_moonlightshojomalepfp = 0x7f0800ce;
		public static int assets_digitalassets_styletraitexamples_occultacademyanimefemalefullbody = 0x7f0800cf;
		public static int assets_digitalassets_styletraitexamples_occultacademyanimefemalepfp = 0x7f0800d0;
		public static int assets_digitalassets_styletraitexamples_occultacademyanimemalefullbody = 0x7f0800d1;
		public static int assets_digitalassets_styletraitexamples_occultacademyanimemalepfp = 0x7f0800d2;
		public static int assets_digitalassets_styletraitexamples_pixelpunkfemalefullbody = 0x7f0800d3;
		public static int assets_digitalassets_styletraitexamples_pixelpunkfemalepfp = 0x7f0800d4;
		public static int assets_digitalassets_styletraitexamples_pixelpunkmalefullbody = 0x7f0800d5;
		public static int assets_digitalassets_styletraitexamples_pixelpunkmalepfp = 0x7f0800d6;
		public static int assets_digitalassets_styletraitexamples_softanimefantasyfemalefullbody = 0x7f0800d7;
		public static int assets_digitalassets_styletraitexamples_softanimefantasyfemalepfp = 0x7f0800d8;
		public static int assets_digitalassets_styletraitexamples_softanimefantasymalefullbody = 0x7f0800d9;
		public static int assets_digitalassets_styletraitexamples_softanimefantasymalepfp = 0x7f0800da;
		public static int assets_digitalassets_styletraitexamples_soulbladeshonenfemalefullbody = 0x7f0800db;
		public static int assets_digitalassets_styletraitexamples_soulbladeshonenfemalepfp = 0x7f0800dc;
		public static int assets_digitalassets_styletraitexamples_soulbladeshonenmalefullbody = 0x7f0800dd;
		public static int assets_digitalassets_styletraitexamples_soulbladeshonenmalepfp = 0x7f0800de;
		public static int assets_digitalassets_styletraitexamples_superherocomicfemalefullbody = 0x7f0800df;
		public static int assets_digitalassets_styletraitexamples_superherocomicfemalepfp = 0x7f0800e0;
		public static int assets_digitalassets_styletraitexamples_superherocomicmalefullbody = 0x7f0800e1;
		public static int assets_digitalassets_styletraitexamples_superherocomicmalepfp = 0x7f0800e2;
		public static int assets_digitalassets_styletraitexamples_wuxiainkfantasyfemalefullbody = 0x7f0800e3;
		public static int assets_digitalassets_styletraitexamples_wuxiainkfantasyfemalepfp = 0x7f0800e4;
		public static int assets_digitalassets_styletraitexamples_wuxiainkfantasymalefullbody = 0x7f0800e5;
		public static int assets_digitalassets_styletraitexamples_wuxiainkfantasymalepfp = 0x7f0800e6;
		public static int assets_images_speak_backdrops_citybokeh = 0x7f0800e7;
		public static int assets_images_speak_backdrops_coastfog = 0x7f0800e8;
		public static int assets_images_speak_backdrops_concretebeam = 0x7f0800e9;
		public static int assets_images_speak_backdrops_dusksea = 0x7f0800ea;
		public static int assets_images_speak_backdrops_goldenclouds = 0x7f0800eb;
		public static int assets_images_speak_backdrops_lakereeds = 0x7f0800ec;
		public static int assets_images_speak_backdrops_linenfolds = 0x7f0800ed;
		public static int assets_images_speak_backdrops_mistyforest = 0x7f0800ee;
		public static int assets_images_speak_backdrops_mountainhaze = 0x7f0800ef;
		public static int assets_images_speak_backdrops_rainglass = 0x7f0800f0;
		public static int assets_images_speak_backdrops_rosesky = 0x7f0800f1;
		public static int assets_images_speak_backdrops_snowdusk = 0x7f0800f2;
		public static int assets_images_speak_backdrops_studioslate = 0x7f0800f3;
		public static int assets_images_speak_backdrops_sunlitleaves = 0x7f0800f4;
		public static int assets_images_speak_backdrops_twilightdunes = 0x7f0800f5;
		public static int assets_images_speak_backdrops_windowlight = 0x7f0800f6;
		public static int assets_images_splashmark = 0x7f0800f7;
		public static int assets_images_wild_parktall = 0x7f0800f8;
		public static int assets_images_wild_parkwide = 0x7f0800f9;
		public static int assets_images_wild_stepnamed = 0x7f0800fa;
		public static int assets_images_wild_stepsnap = 0x7f0800fb;
		public static int assets_images_wild_stepyours = 0x7f0800fc;
		public static int assets_linkpageplatforms_actifit = 0x7f0800fd;
		public static int assets_linkpageplatforms_ecency = 0x7f0800fe;
		public static int assets_linkpageplatforms_inleo = 0x7f0800ff;
		public static int assets_linkpageplatforms_sellarel = 0x7f080100;
		public static int assets_linkpageplatforms_peakd = 0x7f080101;
		public static int assets_linkpageplatforms_threespeak = 0x7f080102;
		public static int assets_linkpageplatforms_travelfeed = 0x7f080103;
		public static int assets_linkpageplatforms_waivio = 0x7f080104;
		public static int assets_linkpagetemplates_darkroom = 0x7f080105;
		public static int assets_linkpagetemplates_overcast = 0x7f080106;
		public static int assets_linkpagetemplates_signal = 0x7f080107;
		public static int ic_launcher_background = 0x7f080190;
		public static int notification_icon = 0x7f08022d;
		public static int rn_edit_text_material = 0x7f080238;
		public static int splashscreen_logo = 0x7f080240;

		private drawable() {}
	}

	public static final class color {
		public static int colorPrimary = 0x7f060036;
		public static int iconBackground = 0x7f06007e;
		public static int notification_icon_color = 0x7f0603ba;
		public static int splashscreen_background = 0x7f0603ca;

		private color() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f14000d;
		public static int Theme_App_SplashScreen = 0x7f140287;

		private style() {}
	}

	public static final class string {
		public static int app_name = 0x7f13001d;
		public static int expo_runtime_version = 0x7f1300b3;
		public static int expo_splash_screen_resize_mode = 0x7f1300b4;
		public static int gcm_defaultSenderId = 0x7f1300c3;
		public static int google_api_key = 0x7f1300c7;
		public static int google_app_id = 0x7f1300c8;
		public static int google_crash_reporting_api_key = 0x7f1300c9;
		public static int google_storage_bucket = 0x7f1300ca;
		public static int project_id = 0x7f130157;
		public static int react_native_dev_server_ip = 0x7f130159;

		private string() {}
	}

	public static final class xml {
		public static int file_paths = 0x7f160002;

		private xml() {}
	}

	public static final class raw {
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120000;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120001;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120002;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120003;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120004;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120005;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f120006;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f120007;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f120008;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f120009;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000a;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000b;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f12000c;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f12000d;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f12000e;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f12000f;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120010;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120011;
		public static int __documents_sellarel_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120012;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_400regular_instrumentsans_400regular = 0x7f120013;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_400regular_italic_instrumentsans_400regular_italic = 0x7f120014;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_500medium_instrumentsans_500medium = 0x7f120015;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_500medium_italic_instrumentsans_500medium_italic = 0x7f120016;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_600semibold_instrumentsans_600semibold = 0x7f120017;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_600semibold_italic_instrumentsans_600semibold_italic = 0x7f120018;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_700bold_instrumentsans_700bold = 0x7f120019;
		public static int __documents_sellarel_node_modules_expogooglefonts_instrumentsans_700bold_italic_instrumentsans_700bold_italic = 0x7f12001a;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 0x7f12001b;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 0x7f12001c;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 0x7f12001d;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12001e;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 0x7f12001f;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 0x7f120020;
		public static int __documents_sellarel_node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 0x7f120021;
		public static int __documents_sellarel_node_modules_expogooglefonts_syne_400regular_syne_400regular = 0x7f120022;
		public static int __documents_sellarel_node_modules_expogooglefonts_syne_500medium_syne_500medium = 0x7f120023;
		public static int __documents_sellarel_node_modules_expogooglefonts_syne_600semibold_syne_600semibold = 0x7f120024;
		public static int __documents_sellarel_node_modules_expogooglefonts_syne_700bold_syne_700bold = 0x7f120025;
		public static int __documents_sellarel_node_modules_expogooglefonts_syne_800extrabold_syne_800extrabold = 0x7f120026;
		public static int __documents_sellarel_node_modules_hiveio_wax_wasm_dist_bundle_build_wasm_waxcommon = 0x7f120027;
		public static int keep = 0x7f120029;

		private raw() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f100000;
		public static int ic_launcher_background = 0x7f100001;
		public static int ic_launcher_foreground = 0x7f100002;
		public static int ic_launcher_monochrome = 0x7f100003;
		public static int ic_launcher_round = 0x7f100004;

		private mipmap() {}
	}

	public static final class integer {
		public static int react_native_dev_server_port = 0x7f0b0049;

		private integer() {}
	}
}
