/*
 * Defines int codes for messages about user status, network state, bookshelf, downloads, payments
 * and remote data. Each group adds small offsets to a multiple of MSG_BASE, which keeps the groups
 * in separate ranges, so a handler can switch on what without clashes.
 */
package com.ft.core.utils.msg;

public final class MessageManager {

	/**
	 * 0x100 is 256; the unnamed general group uses 256 plus 1 to 20, so its offsets must stay
	 * below 256 to avoid the next group.
	 */
	private static final int MSG_BASE = 0x100;

	/**
	 * 256 shifted left by 2 is 1024, giving codes 1025 to 1028.
	 */
	private static final int MSG_USER_STATUS_BASE = MSG_BASE << 2; // 用户状态

	public static final int MSG_UI_USER_INFO_SYNC = MSG_USER_STATUS_BASE + 1;
	public static final int MSG_UI_X_USER_INFO_SYNC = MSG_USER_STATUS_BASE + 2;
	public static final int MSG_FT_USER_FEEDBACK_STATE = MSG_USER_STATUS_BASE + 3;
	public static final int MSG_USER_ADD_DIAMOND = MSG_USER_STATUS_BASE + 4;

	/**
	 * 256 shifted left by 1 is 512, giving codes 513 to 515.
	 */
	private static final int MSG_NET_STATE_BASE = MSG_BASE << 1;// 网络状态

	public static final int MSG_NET_STATE_CHANGE_TO_4G_WIFI = MSG_NET_STATE_BASE + 1;
	public static final int MSG_NET_STATE_CHANGE_TO_GPRS = MSG_NET_STATE_BASE + 2;
	public static final int MSG_NET_STATE_CHANGE_NO_NET = MSG_NET_STATE_BASE + 3;

	/**
	 * 256 times 6 is 1536, so these are 1537 and 1538, apart from the 512 group above.
	 */
	private static final int MSG_NET_STATE = MSG_BASE * 6;

	public static final int MSG_NET_STATE_CONNECTED = MSG_NET_STATE + 1;
	public static final int MSG_NET_STATE_DISCONNECTED = MSG_NET_STATE + 2;

	public static final int MSG_FT_UI_SHELF_SYNC_FAILED = MSG_BASE + 2; // 书架同步失败 
	public final static int MSG_FT_UI_SHELF_SYNC_SUCCESS = MSG_BASE + 1; // 书架同步成功
	public final static int MSG_FT_UI_SHELF_SYNC_MANUAL_SUCCESS = MSG_BASE + 3; // 书架手动同步成功
	public final static int MSG_FT_UI_SHELF_ADD_SHELF = MSG_BASE + 4; // 添加书籍到书架
	public final static int MSG_FT_X_UI_SHELF_ADD_SHELF = MSG_BASE + 5; // 添加书籍到书架
	public static final int MSG_FINISH_REFRESH = MSG_BASE + 7;
	/**
	 * Offsets here are out of order, with 7 before 6, but every value from 1 to 20 is used exactly
	 * once.
	 */
	public static final int MSG_READ_CHANGING_CHAPTER = MSG_BASE + 6;
	public static final int MSG_UPDATE_VOLUME_CHAPTER_DATA = MSG_BASE + 8;

	// 下载任务
	public static final int MSG_NEW_DOWNLOAD_TASK = MSG_BASE + 9;
	public static final int MSG_UPDATE_DOWNLOAD_STATE = MSG_BASE + 10;
	public static final int MSG_FINISHED_DOWNLOAD_TASK = MSG_BASE + 11;
	public static final int MSG_FINISHED_DOWNLOAD_TASK_FAILED = MSG_BASE + 12;
	public static final int MSG_RV3_UI_SHELF_BOOK_START_READDING = MSG_BASE + 13;
	public static final int MSG_FT_UI_REFRSH = MSG_BASE + 14;
	public static final int MSG_UI_BOOK_UPDATE_STATE_UPDATE = MSG_BASE + 15;
	public static final int MSG_NEW_TALE_FAV_RECORD = MSG_BASE + 16;
	public static final int MSG_NEW_TALE_RECORD = MSG_BASE + 17;

	public static final int MSG_NEW_BOOK_RECORD = MSG_BASE + 18;
	public static final int MSG_FT_X_UI_SHELF_SYNC_SUCCESS = MSG_BASE + 19;
	public static final int MSG_BOOK_OFFLINE = MSG_BASE + 20;
	/****************************** 支付消息 ********************************/
	private static final int MSG_PAY_BASE = MSG_BASE * 3;// 支付相关

	/**
	 * MSG_PAY_BASE is 256 times 3, or 768, so payment codes are 769 to 771.
	 */
	public static final int MSG_PAY_SUCCESS = MSG_PAY_BASE + 1;
	public static final int MSG_PAY_REQURE_SKU_DETAIL_SUCCESS = MSG_PAY_BASE + 2;
	public static final int MSG_PAY_REQURE_SKU_DETAIL_FAILED = MSG_PAY_BASE + 3;

	/****************************** 远程数据消息 ********************************/
	public static final int MSG_REMOTE_DATA_BASE = MSG_BASE * 5;// 消息分类标记标记;
	/**
	 * MSG_REMOTE_DATA_BASE is 256 times 5, or 1280, giving 1281 and 1282; it is public, unlike the
	 * other bases.
	 */
	public static final int MSG_REMOTE_DATA_SHOW_COVER_CHANGED = MSG_REMOTE_DATA_BASE + 1;
	public static final int MSG_REMOTE_DATA_SHOW_AD_CHANGED = MSG_REMOTE_DATA_BASE + 2;

}
