package com.mitavio.sdk.mobileads.mintegral;

/**
 * R file answer the fetching of various resource
 */
public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int mtg_provider_paths = 0x7f0f0001;
        public static final int network_security_config = 0x7f0f0002;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f0d0005;
        public static final int MintegralAppTheme = 0x7f0d00a3;
        public static final int mintegral_reward_theme = 0x7f0d0179;
        public static final int mintegral_transparent_theme = 0x7f0d017a;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0c001b;
        public static final int mintegral_reward_appdesc = 0x7f0c001f;
        public static final int mintegral_reward_apptitle = 0x7f0c0020;
        public static final int mintegral_reward_clickable_cta_btntext = 0x7f0c0021;
        public static final int mintegral_reward_endcard_ad = 0x7f0c0022;
        public static final int mintegral_reward_endcard_vast_notice = 0x7f0c0023;
        public static final int mintegral_reward_install = 0x7f0c0024;
    }


    public static final class layout {
        private layout() {
        }

        public static final int loading_alert = 0x7f0a0024;
        public static final int mintegral_bt_container = 0x7f0a0031;
        public static final int mintegral_more_offer_activity = 0x7f0a0032;
        public static final int mintegral_playercommon_player_view = 0x7f0a0033;
        public static final int mintegral_reward_activity_video_templete = 0x7f0a0034;
        public static final int mintegral_reward_activity_video_templete_transparent = 0x7f0a0035;
        public static final int mintegral_reward_clickable_cta = 0x7f0a0036;
        public static final int mintegral_reward_endcard_h5 = 0x7f0a0037;
        public static final int mintegral_reward_endcard_native_hor = 0x7f0a0038;
        public static final int mintegral_reward_endcard_native_land = 0x7f0a0039;
        public static final int mintegral_reward_endcard_vast = 0x7f0a003a;
        public static final int mintegral_reward_videoview_item = 0x7f0a003b;
        public static final int mintegral_video_common_alertview = 0x7f0a003c;
    }


    public static final class id {
        private id() {
        }

        public static final int mintegral_bt_container = 0x7f070094;
        public static final int mintegral_bt_container_root = 0x7f070095;
        public static final int mintegral_center_view = 0x7f070096;
        public static final int mintegral_cta_layout = 0x7f070097;
        public static final int mintegral_iv_adbanner = 0x7f070098;
        public static final int mintegral_iv_adbanner_bg = 0x7f070099;
        public static final int mintegral_iv_appicon = 0x7f07009a;
        public static final int mintegral_iv_close = 0x7f07009b;
        public static final int mintegral_iv_flag = 0x7f07009c;
        public static final int mintegral_iv_icon = 0x7f07009d;
        public static final int mintegral_iv_iconbg = 0x7f07009e;
        public static final int mintegral_iv_link = 0x7f07009f;
        public static final int mintegral_iv_logo = 0x7f0700a0;
        public static final int mintegral_iv_vastclose = 0x7f0700a1;
        public static final int mintegral_iv_vastok = 0x7f0700a2;
        public static final int mintegral_native_ec_controller = 0x7f0700a3;
        public static final int mintegral_native_ec_layout = 0x7f0700a4;
        public static final int mintegral_playercommon_ll_loading = 0x7f0700a5;
        public static final int mintegral_playercommon_ll_sur_container = 0x7f0700a6;
        public static final int mintegral_playercommon_rl_root = 0x7f0700a7;
        public static final int mintegral_rl_content = 0x7f0700a8;
        public static final int mintegral_rl_playing_close = 0x7f0700a9;
        public static final int mintegral_sound_switch = 0x7f0700aa;
        public static final int mintegral_sv_starlevel = 0x7f0700ab;
        public static final int mintegral_temp_container = 0x7f0700ac;
        public static final int mintegral_title_layout = 0x7f0700ad;
        public static final int mintegral_top_control = 0x7f0700ae;
        public static final int mintegral_tv_appdesc = 0x7f0700af;
        public static final int mintegral_tv_apptitle = 0x7f0700b0;
        public static final int mintegral_tv_count = 0x7f0700b1;
        public static final int mintegral_tv_cta = 0x7f0700b2;
        public static final int mintegral_tv_desc = 0x7f0700b3;
        public static final int mintegral_tv_install = 0x7f0700b4;
        public static final int mintegral_tv_number = 0x7f0700b5;
        public static final int mintegral_tv_number_layout = 0x7f0700b6;
        public static final int mintegral_tv_vasttag = 0x7f0700b7;
        public static final int mintegral_tv_vasttitle = 0x7f0700b8;
        public static final int mintegral_vfpv = 0x7f0700b9;
        public static final int mintegral_video_common_alertview_cancel_button = 0x7f0700ba;
        public static final int mintegral_video_common_alertview_confirm_button = 0x7f0700bb;
        public static final int mintegral_video_common_alertview_contentview = 0x7f0700bc;
        public static final int mintegral_video_common_alertview_titleview = 0x7f0700bd;
        public static final int mintegral_video_templete_container = 0x7f0700be;
        public static final int mintegral_video_templete_progressbar = 0x7f0700bf;
        public static final int mintegral_video_templete_videoview = 0x7f0700c0;
        public static final int mintegral_video_templete_webview_parent = 0x7f0700c1;
        public static final int mintegral_viewgroup_ctaroot = 0x7f0700c2;
        public static final int mintegral_windwv_close = 0x7f0700c3;
        public static final int mintegral_windwv_content_rl = 0x7f0700c4;
        public static final int progressBar = 0x7f0700e3;
        public static final int progressBar1 = 0x7f0700e4;
        public static final int textView = 0x7f070117;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int mintegral_banner_close = 0x7f060086;
        public static final int mintegral_cm_backward = 0x7f060087;
        public static final int mintegral_cm_backward_disabled = 0x7f060088;
        public static final int mintegral_cm_backward_nor = 0x7f060089;
        public static final int mintegral_cm_backward_selected = 0x7f06008a;
        public static final int mintegral_cm_end_animation = 0x7f06008b;
        public static final int mintegral_cm_exits = 0x7f06008c;
        public static final int mintegral_cm_exits_nor = 0x7f06008d;
        public static final int mintegral_cm_exits_selected = 0x7f06008e;
        public static final int mintegral_cm_forward = 0x7f06008f;
        public static final int mintegral_cm_forward_disabled = 0x7f060090;
        public static final int mintegral_cm_forward_nor = 0x7f060091;
        public static final int mintegral_cm_forward_selected = 0x7f060092;
        public static final int mintegral_cm_head = 0x7f060093;
        public static final int mintegral_cm_highlight = 0x7f060094;
        public static final int mintegral_cm_progress = 0x7f060095;
        public static final int mintegral_cm_refresh = 0x7f060096;
        public static final int mintegral_cm_refresh_nor = 0x7f060097;
        public static final int mintegral_cm_refresh_selected = 0x7f060098;
        public static final int mintegral_cm_tail = 0x7f060099;
        public static final int mintegral_reward_activity_ad_end_land_des_rl_hot = 0x7f06009a;
        public static final int mintegral_reward_close = 0x7f06009b;
        public static final int mintegral_reward_close_ec = 0x7f06009c;
        public static final int mintegral_reward_end_close_shape_oval = 0x7f06009d;
        public static final int mintegral_reward_end_land_shape = 0x7f06009e;
        public static final int mintegral_reward_end_pager_logo = 0x7f06009f;
        public static final int mintegral_reward_end_shape_oval = 0x7f0600a0;
        public static final int mintegral_reward_flag_cn = 0x7f0600a1;
        public static final int mintegral_reward_flag_en = 0x7f0600a2;
        public static final int mintegral_reward_notice = 0x7f0600a3;
        public static final int mintegral_reward_shape_end_pager = 0x7f0600a4;
        public static final int mintegral_reward_shape_progress = 0x7f0600a5;
        public static final int mintegral_reward_sound_close = 0x7f0600a6;
        public static final int mintegral_reward_sound_open = 0x7f0600a7;
        public static final int mintegral_reward_user = 0x7f0600a8;
        public static final int mintegral_reward_vast_end_close = 0x7f0600a9;
        public static final int mintegral_reward_vast_end_ok = 0x7f0600aa;
        public static final int mintegral_video_common_alertview_bg = 0x7f0600ab;
        public static final int mintegral_video_common_alertview_cancel_bg = 0x7f0600ac;
        public static final int mintegral_video_common_alertview_cancel_bg_nor = 0x7f0600ad;
        public static final int mintegral_video_common_alertview_cancel_bg_pressed = 0x7f0600ae;
        public static final int mintegral_video_common_alertview_confirm_bg = 0x7f0600af;
        public static final int mintegral_video_common_alertview_confirm_bg_nor = 0x7f0600b0;
        public static final int mintegral_video_common_alertview_confirm_bg_pressed = 0x7f0600b1;
        public static final int mintegral_video_common_full_star = 0x7f0600b2;
        public static final int mintegral_video_common_full_while_star = 0x7f0600b3;
        public static final int mintegral_video_common_half_star = 0x7f0600b4;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int mintegral_video_common_alertview_bg_padding = 0x7f050068;
        public static final int mintegral_video_common_alertview_button_height = 0x7f050069;
        public static final int mintegral_video_common_alertview_button_margintop = 0x7f05006a;
        public static final int mintegral_video_common_alertview_button_radius = 0x7f05006b;
        public static final int mintegral_video_common_alertview_button_textsize = 0x7f05006c;
        public static final int mintegral_video_common_alertview_button_width = 0x7f05006d;
        public static final int mintegral_video_common_alertview_content_margintop = 0x7f05006e;
        public static final int mintegral_video_common_alertview_content_size = 0x7f05006f;
        public static final int mintegral_video_common_alertview_contentview_maxwidth = 0x7f050070;
        public static final int mintegral_video_common_alertview_contentview_minwidth = 0x7f050071;
        public static final int mintegral_video_common_alertview_title_size = 0x7f050072;
    }

    public static final class color {
        private color() {
        }

        public static final int mintegral_reward_black = 0x7f040054;
        public static final int mintegral_reward_cta_bg = 0x7f040055;
        public static final int mintegral_reward_desc_textcolor = 0x7f040056;
        public static final int mintegral_reward_endcard_hor_bg = 0x7f040057;
        public static final int mintegral_reward_endcard_land_bg = 0x7f040058;
        public static final int mintegral_reward_endcard_line_bg = 0x7f040059;
        public static final int mintegral_reward_endcard_vast_bg = 0x7f04005a;
        public static final int mintegral_reward_kiloo_background = 0x7f04005b;
        public static final int mintegral_reward_minicard_bg = 0x7f04005c;
        public static final int mintegral_reward_six_black_transparent = 0x7f04005d;
        public static final int mintegral_reward_title_textcolor = 0x7f04005e;
        public static final int mintegral_reward_white = 0x7f04005f;
        public static final int mintegral_video_common_alertview_bg = 0x7f040060;
        public static final int mintegral_video_common_alertview_cancel_button_bg_default = 0x7f040061;
        public static final int mintegral_video_common_alertview_cancel_button_bg_pressed = 0x7f040062;
        public static final int mintegral_video_common_alertview_cancel_button_textcolor = 0x7f040063;
        public static final int mintegral_video_common_alertview_confirm_button_bg_default = 0x7f040064;
        public static final int mintegral_video_common_alertview_confirm_button_bg_pressed = 0x7f040065;
        public static final int mintegral_video_common_alertview_confirm_button_textcolor = 0x7f040066;
        public static final int mintegral_video_common_alertview_content_textcolor = 0x7f040067;
        public static final int mintegral_video_common_alertview_title_textcolor = 0x7f040068;
    }

    public static final class anim {
        private anim() {
        }

        public static final int mintegral_reward_activity_open = 0x7f010018;
        public static final int mintegral_reward_activity_stay = 0x7f010019;
    }
}
