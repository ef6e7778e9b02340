/*
 * String constants that name app events, grouped by area: search, reading, book detail, ratings,
 * downloads, text-to-speech, VIP purchase and payment, ads, home tabs and settings. Most values
 * are the same text as the constant's name, and the exceptions are noted where they are declared.
 * The class has no methods and no state, and its static final fields can only be read.
 */
package com.milevia.um;

public class UMEvt {
    /**
     * The string value is the key that consumers see, not the field name. Renaming a field leaves
     * that key unchanged, but editing a value starts a new key and splits the counts for that
     * event.
     */
    public static final String evt_user_evt_do_search = "evt_user_evt_do_search";//用户点击搜索事件属性
    public static final String evt_user_evt_do_search_no_data = "evt_user_evt_do_search_no_data";//根据关键词搜索不到数据
    public static final String evt_user_evt_do_read_style = "evt_user_evt_do_read_style";//打开阅读样式
    public static final String evt_frame_search = "evt_frame_search";//打开搜索
    public static final String evt_frame_goto_store = "evt_frame_goto_store";//打开VIP
    //搜索错误
    public static final String evt_search_book_error = "evt_search_book_error";
    /**
     * This has its own value, apart from evt_user_evt_do_search_no_data, so the two are counted
     * under separate keys.
     */
    public static final String evt_search_book_nodata = "evt_search_book_nodata";

    //阅读
    public static final String evt_read_error = "evt_read_error";
    /**
     * This value is distinct from evt_read_error, so open failures and other read errors are
     * counted apart.
     */
    public static final String evt_read_open_error = "evt_read_open_error";
    public static final String evt_read_get_new_config = "evt_read_get_new_config";//从服务器获取阅读相关的配置
    public static final String evt_read_get_book_detail_error = "evt_read_get_book_detail_error";//获取书籍详情错误
    /**
     * The value is the same string as evt_search_book_error, so this event and the search error
     * arrive under one key and cannot be separated by name.
     */
    public static final String evt_read_get_book_content_failed = "evt_search_book_error";//获取章节内容错误
    /**
     * This also uses the evt_search_book_error value, so three constants resolve to one key.
     */
    public static final String evt_read_get_dir_failed = "evt_search_book_error";//获取目录错误
    public static final String evt_read_quit_read_by_not_dir = "evt_read_quit_read_by_not_dir";//因无章节，退出阅读
    /**
     * The jump pair records the tap and the plain next/prev pair records the finished move. A gap
     * between matching counts therefore shows turns that were started but not completed.
     */
    public static final String evt_read_jump_next_chapter = "evt_read_jump_next_chapter";//下翻章节点击
    public static final String evt_read_jump_prev_chapter = "evt_read_jump_prev_chapter";//上翻章节点击
    public static final String evt_read_next_chapter = "evt_read_next_chapter";//完成下翻操作
    public static final String evt_read_prev_chapter = "evt_read_prev_chapter";//完成上翻操作
    public static final String evt_read_unknown_error = "evt_read_unknown_error";//未知错误

    public static final String evt_book_detail_error = "evt_book_detail_error";

    public static final String evt_sys_no_sdcard = "evt_sys_no_sdcard";


    public static final String evt_read_change_lan_mode = "evt_read_change_lan_mode";

    public static final String evt_user_rate_us = "evt_user_rate_us";
    public static final String evt_user_rate_us_left = "evt_user_rate_us_left";
    public static final String evt_user_rate_us_cancel = "evt_user_rate_us_cancel";

    public static final String evt_download_book_buy_ok = "evt_download_book_buy_ok";
    public static final String evt_download_book_buy_show_earn_dialog = "evt_download_book_buy_show_earn_dialog";

    /**
     * Text-to-speech outcomes come as failed/success pairs for init and for the verify step. The
     * spelling vertify is part of the values as well, so correcting it in a value would start new
     * keys.
     */
    public static final String evt_tts_init_failed = "evt_tts_init_failed";
    public static final String evt_tts_init_success = "evt_tts_init_success";
    public static final String evt_tts_vertify_failed = "evt_tts_vertify_failed";
    public static final String evt_tts_vertify_success = "evt_tts_vertify_success";

    /**
     * The payment click has two variants, one per item and one on exception, and each has its own
     * value next to the success and failed results.
     */
    public static final String evt_user_buy_vip = "evt_user_buy_vip";
    public static final String evt_user_buy_vip_error = "evt_user_buy_vip_error";
    public static final String evt_user_exchange_vip = "evt_user_exchange_vip";

    public static final String evt_user_pay_click = "evt_user_pay_click";
    public static final String evt_user_pay_click_item = "evt_user_pay_click_item";
    public static final String evt_user_pay_click_exception = "evt_user_pay_click_exception";
    public static final String evt_user_pay_success = "evt_user_pay_success";
    public static final String evt_user_pay_failed = "evt_user_pay_failed";

    /**
     * The value drops the word get that the field name contains, so searching reported keys for
     * the field's text will not find them.
     */
    public static final String evt_get_bmob_data_error = "evt_bmob_data_error";

    /**
     * These buy_vip names split VIP purchases by where they start: the reading menu, the upgrade
     * dialog, a shelf download, book detail and the side slide.
     */
    public static final String evt_book_read_menu_buy_vip = "evt_book_read_menu_buy_vip";
    public static final String evt_book_read_upgrade_dlg_buy_vip = "evt_book_read_upgrade_dlg_buy_vip";
    public static final String evt_book_shelf_book_download_buy_vip = "evt_book_shelf_book_download_buy_vip";
    public static final String evt_book_detail_buy_vip = "evt_book_detail_buy_vip";
    public static final String evt_user_slide_buy_vip = "evt_user_slide_buy_vip";
    /**
     * These cover reading-screen ad events for the banner and for the interstitial: flag, loaded,
     * opened, load failed, closed and left app. The spelling opend appears in both names and
     * values.
     */
    public static final String evt_read_ad_inter_flag = "evt_read_ad_inter_flag";
    public static final String evt_read_ad_banner_flag = "evt_read_ad_banner_flag";
    public static final String evt_read_banner_ad_loaded = "evt_read_banner_ad_loaded";
    public static final String evt_read_interad_ad_loaded = "evt_read_interad_ad_loaded";
    public static final String evt_read_interad_ad_opend = "evt_read_interad_ad_opend";
    public static final String evt_read_interad_load_failed = "evt_read_interad_load_failed";
    public static final String evt_read_banner_ad_opend = "evt_read_banner_ad_opend";
    public static final String evt_read_banner_load_failed = "evt_read_banner_load_failed";
    public static final String evt_read_interad_closed = "evt_read_interad_closed";
    public static final String evt_read_interad_left_app = "evt_read_interad_left_app";
    public static final String evt_read_banner_closed = "evt_read_banner_closed";
    public static final String evt_read_banner_left_app = "evt_read_banner_left_app";
    public static final String evt_open_earn_diamond = "evt_open_earn_diamond";
    public static final String evt_vip_left_silde = "evt_vip_left_silde";

    /**
     * There is one value per home tab and per tab search.
     */
    public static final String evt_app_tab_type_tale = "evt_app_tab_type_tale";
    public static final String evt_app_tab_tale_type_search = "evt_app_tab_tale_type_search";
    public static final String evt_app_tab_type_category = "evt_app_tab_type_category";
    public static final String evt_app_tab_bl_type_novel = "evt_app_tab_bl_type_novel";
    public static final String evt_app_tab_boy_type_novel = "evt_app_tab_boy_type_novel";
    public static final String evt_app_tab_girl_type_novel = "evt_app_tab_girl_type_novel";
    public static final String evt_app_tab_hot_type_novel = "evt_app_tab_hot_type_novel";
    public static final String evt_app_tab_novel_type_search = "evt_app_tab_novel_type_search";

    public static final String evt_app_play_service_check_status = "evt_app_play_service_check_status";
    public static final String evt_app_play_helper_check_status= "evt_app_play_helper_check_status";
    public static final String evt_app_setting_clear_cache = "evt_app_setting_clear_cache";

    /**
     * These track the reward-video lifecycle from loaded or failed, through opened, started and
     * closed, to rewarded and left app. Each value matches its field name.
     */
    public static final String evt_ad_video_reward_loaded ="evt_ad_video_reward_loaded";
    public static final String evt_ad_video_reward_loaded_failed =  "evt_ad_video_reward_loaded_failed";    // Called when an ad request failed.
    public static final String evt_ad_video_reward_opened =  "evt_ad_video_reward_opened";     // Called when the ad is displayed.
    public static final String evt_ad_video_reward_started =  "evt_ad_video_reward_started";    // Called when the video starts playing.
    public static final String evt_ad_video_reward_closed = "evt_ad_video_reward_closed";     // Called when the ad is closed.
    public static final String evt_ad_video_reward_onrewarded= "evt_ad_video_reward_onrewarded";   // Called when the user should be rewarded for viewing a video.
    public static final String evt_ad_video_reward_onleftapp = "evt_ad_video_reward_onleftapp";     // Called when the user has left the app.
}
