/*
 * The main screen of the reader app: a shelf grid of favourite books, a side drawer with an
 * account header and menu, a night-mode toggle, and banner, interstitial and reward ads. onCreate
 * registers the activity on HermesEventBus, creates the static ads, builds the views and fills the
 * shelf adapter from ShelfDataSyncService.getFavBooks(); one second later it starts
 * LocalDownloadManagerService and registers as its callback. Bus messages later reload the shelf
 * or redraw the drawer, while download callbacks are moved to the UI thread and stored as per-book
 * progress states in the adapter. The static interAd and xRewardAd let static helpers show ads and
 * dialogs from other screens, and onDestroy releases them and undoes each registration.
 */
package com.milevia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.BookContentTipDialogUtil;
import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.bb.XWorkFavBook;
import com.api.content.ShelfDataSyncService;
import com.api.net.NetWorkUtil;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.dialog.ConfirmDialog;
import com.ft.core.dialog.FavReadsManageDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.onedrop.reader.R;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.FTGridView;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFBanner;
import org.mx.ad.XFInterAd;
import org.mx.ad.XRewardAd;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Drawer menu clicks arrive through OnNavigationItemSelectedListener, and download progress
 * arrives through LoalDownloadCallBack; the download callbacks hand their work to runOnUiThread
 * before touching the adapter.
 */
public class XWFrameActivity extends BaseAppCompatActivity implements 
	NavigationView.OnNavigationItemSelectedListener, LocalDownloadManagerService.LoalDownloadCallBack {
	/**
	 * Set to true in onResume and back to false in onPause.
	 */
	private boolean                          isFrontUI = false;
	private ReadingAdapter                   mShelfBookAdapter;
	private FTGridView                       gvShelf;
	private ImageView                        btnSync;
	/**
	 * Read from the app config in initAdmobAD; when it is false, mAdView stays null.
	 */
	private boolean                          bShowBannerAD;
	/**
	 * Non-null only when the shelf banner is enabled, which is why onResume, onPause and onDestroy
	 * each check it for null first.
	 */
	private XFBanner                         mAdView                 = null;
	private View    vAdRoot;
	private static List<BBNovel>             testBookIds             = new ArrayList<BBNovel>();
	private NavigationView                   navigationView ;
	private FrescoImageView                  ivNoAd;
	private FrescoImageView                  ivLevel;
	private FrescoImageView                  ivAvatar;
	
	private TextView                         txtNickName;
	private TextView                         txtVipStatus;
	private TextView                         txtWealthTip;
	/**
	 * Static so that showInterAD and the callback helpers can reach it without an activity
	 * reference; each onCreate replaces it and onDestroy sets it back to null.
	 */
	public static XFInterAd    interAd;
	/**
	 * Shared in the same way as interAd; showReward and the reward dialog use it, and onDestroy
	 * clears it in a finally block.
	 */
	public static XRewardAd    xRewardAd;
	/**
	 * CLEAR_TOP together with SINGLE_TOP finishes any activities above an existing instance in the
	 * task and reuses that instance instead of creating a new one.
	 */
	public static Intent Instance(Context ctx){
		Intent i = new Intent(ctx, XWFrameActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return i;
	}
	
	/**
	 * Must run after setContentView because it looks up views; with the banner turned off the
	 * whole container is hidden and no banner view is fetched.
	 */
	private void initAdmobAD(){
		vAdRoot                  = findViewById(R.id.ad_container);
		bShowBannerAD            = XApp.getInstance().getAppConfig().isShelfBannerAd();
		if(!bShowBannerAD){
			vAdRoot.setVisibility(View.GONE);
		}else{
			vAdRoot.setVisibility(View.VISIBLE);
			mAdView                  = (XFBanner) findViewById(R.id.adView);
		}
	}
	
	/**
	 * Flips the stored translation-mode flag, then posts MSG_FT_UI_REFRSH; this activity receives
	 * that message too, so the shelf reloads with the new mode.
	 */
	private void changeLanMode(){
		boolean transLanMode = AppSettings.getInstance().isTransLanMode();
		AppSettings.getInstance().saveTransLanMode(!transLanMode);
		HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_FT_UI_REFRSH));
	}
	
	/**
	 * Every drawer view is found in header 0 of the navigation view; initAdmobAD is called last so
	 * the ad fields are set before onResume uses them.
	 */
	private void initView(){
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
		navView.setNavigationItemSelectedListener(this);
		
		ColorStateList csl = getBaseContext().getResources().getColorStateList(
				R.color.navigation_menu_item_color);
		navView.setItemTextColor(csl);
		navView.setNavigationItemSelectedListener(this);
		txtWealthTip  = 
				(TextView) navView.getHeaderView(0).findViewById(R.id.txt_wealth);
		ivAvatar  = (FrescoImageView) navView.getHeaderView(0).findViewById(R.id.iv_avatar);
		txtNickName   = (TextView) navView.getHeaderView(0).findViewById(R.id.txt_nickName);
		txtVipStatus  = (TextView) navView.getHeaderView(0).findViewById(R.id.txt_vip_status);
		gvShelf  =           (FTGridView) findViewById(R.id.gv_shelf);
		ivNoAd   = (FrescoImageView) navView.getHeaderView(0).findViewById(R.id.iv_noad);
		ivLevel  = (FrescoImageView) navView.getHeaderView(0).findViewById(R.id.iv_king);
		View v   = navView.getHeaderView(0).findViewById(R.id.v_account);
		btnSync  = (ImageView) navView.getHeaderView(0).findViewById(R.id.iv_account_sync);
		// A tap on the account area starts a sync; when MSG_UI_USER_INFO_SYNC comes back,
		// handleMessage stops the spin and redraws the header.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				doSyncUserAccount();
			}
		});
		btnSync.setVisibility(View.VISIBLE);
		initAdmobAD();
	}
	
	/**
	 * The date pattern comes from a string resource, and the result is the prefix resource
	 * followed by the formatted date, using the device's default locale.
	 */
	private String getVipExpiredDescString(Date d){
		SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.hint_user_vip_status_expired_date_formatter));
		return getResources().getString(R.string.hint_user_vip_status_expired_date_formatter_preix) +  format.format(d);
	}
	
	/**
	 * Redraws the drawer header from the cached user; the feedback menu title is set before the
	 * null check, so it updates even when no user is loaded.
	 */
	private void updateLeftDrawerView(){
		App1_AppUser appUser = AccountSyncService.getAppUser();
		if(XApp.getInstance().getAppUserState().hasNewReply){
			navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(Html.fromHtml(getResources().getString(R.string.ft_title_left_item_feedback_newpley)));
		}else{
			navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(getResources().getString(R.string.ft_title_left_item_feedback));
		}
		// With no user the header views keep whatever they showed before.
		if(appUser == null)return;
		FrescoHelper.loadFrescoImageCircle(ivAvatar, "",R.drawable.xw_user_default_avatar,
				false);
		
		// The label is picked by tier, with the super-VIP check first, then VIP, then the default
		// label.
		XMViewUtil.setText(txtNickName,  
				appUser.isSuperVIP() ?"状元":appUser.isVIP() ?"秀才":"书虫");
		Drawable d = getResources()
				.getDrawable(R.drawable.xw_ic_diamond);
		// setCompoundDrawables draws a drawable at its own bounds, so the bounds must be set to
		// the intrinsic size first or the icon would not appear.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		txtWealthTip.setCompoundDrawables(d, null, null, null);
		txtWealthTip.setText(Html.fromHtml(String.format(getResources().getString(R.string.xw_wealth_tip), appUser.getDiamonds())));
		txtVipStatus.setVisibility(View.VISIBLE);
		// The no-ad badge shows when the user bought ad removal or is a super VIP; the same
		// condition decides whether its image is loaded.
		ivNoAd.setVisibility(appUser.removeADFlag || appUser.isSuperVIP()
				?
				View.VISIBLE : View.GONE);
		if(appUser.removeADFlag || appUser.isSuperVIP()){
			
			FrescoHelper.loadFrescoImage(ivNoAd,  "",R.drawable.wx_ic_no_ad, false);
		
		}
		ivLevel.setVisibility(appUser.isVIP() 
				?
				View.VISIBLE : View.GONE);
		// For VIP users the level icon is golden for super VIP and the other crown for plain VIP.
		if(appUser.isVIP()){
			FrescoHelper.loadFrescoImage(ivLevel,  "",appUser.isSuperVIP() ?
					R.drawable.xw_ic_golden_king
					:
					R.drawable.xw_ic_bo_king, false);
		}
		
		
		
		// A VIP with an expiry date shows prefix plus date, a VIP without a date shows the
		// super-status text, and everyone else shows the common text.
		if(appUser.isVIP()){
			if(appUser.getVIPExpiredDate() != null){
				txtVipStatus.setText(Html.fromHtml(getVipExpiredDescString(appUser.getVIPExpiredDate())));
			}else{
				txtVipStatus.setText(Html.fromHtml(getResources()
						.getString(R.string.hint_user_vip_status_super)));
			}
		}else{
			txtVipStatus.setText(Html.fromHtml(getResources()
					.getString(R.string.hint_user_vip_status_common)));
		}
		txtNickName.setOnClickListener(null);
	}
	
	/**
	 * Receives bus messages on the main thread; the class registers in onCreate and unregisters in
	 * onDestroy, so messages reach it only in between.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleMessage(final XMessage msg){
		if(isFinishing())
			return;
		switch(msg.what){
			case MessageManager.MSG_FT_UI_SHELF_SYNC_SUCCESS:{
				if(isFinishing())return;
				// The adapter gets its own copy of the list; an empty or missing result leaves the
				// current shelf on screen.
				List<XWorkFavBook> datas = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());
				if(datas != null && !datas.isEmpty()){
					mShelfBookAdapter.setDatas(datas);
				}
			}break;
			case MessageManager.MSG_FT_UI_REFRSH:{
				if(isFinishing())return;
				try{
					List<XWorkFavBook> datas = ShelfDataSyncService.getFavBooks();
					if(datas != null && !datas.isEmpty()){
						// Any exception while reloading is caught and printed, so a failed refresh
						// keeps the old shelf rather than crashing the screen.
						mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(datas));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}break;
			// msg.obj holds the book id and msg.arg1 the new-chapter count; a probe object
			// carrying only the id is used with indexOf to find the entry through
			// XWorkFavBook.equals.
			case MessageManager.MSG_UI_BOOK_UPDATE_STATE_UPDATE:{
				if(isFinishing())return;
				String bookId = (String) msg.obj;
				int count     = msg.arg1;
				XWorkFavBook fav = new XWorkFavBook();
				fav.setBookId(bookId);
				List<XWorkFavBook> datas = ShelfDataSyncService.getFavBooks();
				try{
					int location = datas.indexOf(fav);
					if(location != -1){
						XWorkFavBook target = datas.get(location);
						if(target != null){
							// The matching entry inside the service's list is updated in place,
							// then a copy of that list is given to the adapter.
							target.setNewChapterCount(msg.arg1);
							mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(datas));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}break;
			
			// Stops the endless rotation started in doSyncUserAccount, then redraws the header
			// with the synced user.
			case MessageManager.MSG_UI_USER_INFO_SYNC:{
				if(isFinishing())return;
				if(btnSync != null)
					btnSync.clearAnimation();
				updateLeftDrawerView();
			}break;
			case MessageManager.MSG_FT_USER_FEEDBACK_STATE:{
				if(isFinishing())return;
				updateLeftDrawerView();
				// arg1 == 1 marks a new feedback reply, which also opens the reply prompt.
				if(msg.arg1 == 1){
					showNewFeedbackReplyTipDialog();
				}
				
			}break;
			// msg.obj must be a String array with the book name at index 0 and the id at index 1;
			// the dialog is shown on the most recent activity, so it appears over whichever screen
			// is on top.
			case MessageManager.MSG_BOOK_OFFLINE:{
				if(isFinishing())return;
				String[] params   = (String[]) msg.obj;
				String bookName   = params[0];
				String bookId     = params[1];
				BookContentTipDialogUtil.showBookOffLineTipDialog(
						XApp.getInstance().getLastAcitivty(), 
						bookName, bookId, null);
			}break;
			default:break;
		}
	}
	
	/**
	 * The sync icon keeps spinning until MSG_UI_USER_INFO_SYNC clears it, and the activity is
	 * passed to the sync only through a WeakReference.
	 */
	private void doSyncUserAccount(){
		btnSync.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(),
				R.anim.anim_full_rotation_infinitely )); 
		AccountSyncService.doSyncAccountSynclyWithUI(new WeakReference<BaseAppCompatActivity>(this));
	}
	
	private boolean isSyncingShelf     = false;
	/**
	 * Stays false until the first delayed check in onResume has run; it picks which branch later
	 * resumes take.
	 */
	private boolean hasCheckSdCard     = false;
	/**
	 * Holds back the rate prompt on the first resume that reaches the rate branch.
	 */
	private boolean isFirst            = true;
	/**
	 * Set in onDestroy and checked by the delayed download setup, which may fire after the
	 * activity is gone.
	 */
	private boolean destroyed          = false;
	
	@Override
	protected void onCreate(Bundle bundle){
		super.onCreate(bundle);
		// Registration comes first so messages posted while the screen is being built are still
		// delivered.
		HermesEventBus.getDefault().register(this);
		setContentView(R.layout.ft_frame_main);
		
		//初始化插屏广告
		interAd = null;
		// Each new instance replaces the shared interstitial with one bound to itself.
		interAd = new XFInterAd(this);
		
		xRewardAd = null;
		xRewardAd = new XRewardAd(this);
		//先增加回调，再load广告
		if(XApp.getInstance().getAppConfig().isShowReward()){
			xRewardAd.addCallBack(rewardCallBack);
			xRewardAd.load();
		}
		
		// Registered with the application context; onDestroy unregisters it with the same context
		// and ignores any error.
		NetWorkUtil.registerNetStateChangeReceiver(this.getApplicationContext());
		StatusBarCompat.compat(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final View nightMode = findViewById(R.id.btn_app_night_mode);
		// Flips the app's night flag, sets the reading theme to NIGHT or CLASSIC to match, saves
		// the settings with flush, and tells nightHelper through onResume when it exists.
		nightMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 boolean isNightMode = XApp.getInstance().isNightMode();
				 XApp.getInstance().setNightMode(!isNightMode);
				 nightMode.setSelected(XApp.getInstance().isNightMode());
				 if(XApp.getInstance().isNightMode()){
					 XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.NIGHT);
				 }else{
					 XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.CLASSIC);
				 }
				 XApp.getInstance().getAppSetting().flush();
				 if(nightHelper != null)
				 	nightHelper.onResume();
			}
		});
		TextView tvSync = (TextView) findViewById(R.id.btn_app_sync);
		
		tvSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The book-store open counter is raised before the store opens; onResume needs it
				// to be at least 2 before it may show the rate prompt.
				int count = AppSettings.getInstance().getBookStoreCnt() + 1;
				AppSettings.getInstance().updateBookStoreCount(count);
				startActivity(X_BookStoreActivity.Instance(getApplicationContext()));
			}
		});
		
		nightMode.setSelected(XApp.getInstance().isNightMode());
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		// syncState draws the drawer toggle icon to match whether the drawer is open or closed.
		toggle.syncState();
		
		initView();
		// Must follow initView because it writes into the header views found there.
		updateLeftDrawerView();
		mShelfBookAdapter               = new ReadingAdapter(getApplicationContext());
		// The adapter is filled before it is attached to the grid at the setAdapter call below.
		mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(ShelfDataSyncService.getFavBooks()));
		gvShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				XWorkFavBook item = mShelfBookAdapter.getItem(position);
				startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(), item));
			}
		});
		
		gvShelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The value passed as bookId is the item's getName result; the manage dialog opens
				// only when it is non-empty, and returning true consumes the long press so no
				// click fires after it.
				XWorkFavBook item = mShelfBookAdapter.getItem(position);
				String bookId = item.getName();
				if(item != null){
					if(!TextUtils.isEmpty(bookId)){
						FavReadsManageDialog.newInstance(getBaseContext(), 
								bookId, false, item).setFrameActivity(XWFrameActivity.this).show(XWFrameActivity.this);
					}
				}
				return true;
			}
		});
		
		gvShelf.setAdapter(mShelfBookAdapter);
		mShelfBookAdapter.notifyDataSetChanged();

		// The disk-space check runs only when Play services are available; a user-resolvable error
		// instead shows the library's error dialog, and any exception there is printed and
		// ignored.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode == ConnectionResult.SUCCESS) {
			checkCacheState();
		} else {
			try {
				if (apiAvailability.isUserResolvableError(resultCode)) {
					apiAvailability.getErrorDialog(this, resultCode,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The download service starts 1000 ms after creation; the isFinishing and destroyed checks
		// stop it from registering an activity whose onDestroy has already run.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() || destroyed)
					return;
				LocalDownloadManagerService.Init();
				LocalDownloadManagerService.register(XWFrameActivity.this);
			}
		}, 1000);
	}

	/**
	 * Request code given to getErrorDialog, used to tell its result apart.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Back closes an open drawer first and leaves the screen only when the drawer is already
	 * closed.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Undoes onCreate: leaves the bus, drops the network receiver, unregisters from the download
	 * service before destroying it, then releases the reward, banner and interstitial ads.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		destroyed = true;
		HermesEventBus.getDefault().unregister(this);
		try{
			NetWorkUtil.unRegisterNetStateChangeReceiver(this.getApplicationContext());
		}catch(Exception e){}
		LocalDownloadManagerService.unregister(this);
		LocalDownloadManagerService.Destroy();
		try{
			if(xRewardAd != null){
				xRewardAd.removeCallBack(rewardCallBack);
			}
			// The finally block clears both the static reward ad and its callback even when
			// removal or destruction throws.
			xRewardAd.onDestroy();
		}catch(Exception e){}finally{
			xRewardAd = null;
			rewardCallBack  = null;
		}
		
		
		if(mAdView != null){
			mAdView.onDestroy();
		}
		try{
			if(interAd != null){
				interAd.onDestroy();
				interAd = null;
			}
		}catch(Exception e){}
	}

	/**
	 * current becomes the state's pageIndex and max its pageOffset; a max below 1 is replaced by
	 * 100, so (3, 0) is stored as 3 of 100, and the grid redraws only when putState reports a
	 * change.
	 */
	@Override
	public void onDownloadStateChanged(String bookId , int current , int max) {
		final String finalBookId = bookId;
		final int pageIndex      = current;
		final int pageOffset     = max;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() || mShelfBookAdapter == null)
					return;

				ReadingAdapter.State state = new ReadingAdapter.State();
				state.pageIndex = pageIndex;
				state.pageOffset = pageOffset < 1 ? 100 : pageOffset;
				boolean changed = mShelfBookAdapter.putState(finalBookId, state);
				if (changed)
					mShelfBookAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The tracked state is removed first; the toast appears only when the book is on the shelf and
	 * a state was being tracked, so a finish with no recorded progress is silent.
	 */
	@Override
	public void onDownloadStateFinished(String bookId, boolean succ) {
		final String finalBookId = bookId;
		final boolean stat       = succ;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() || mShelfBookAdapter == null){
					return;
				}
				ReadingAdapter.State state = mShelfBookAdapter.removeState(finalBookId);
				XWorkFavBook book = mShelfBookAdapter.getItemById(finalBookId);
				if(book == null || state == null)
					return;
				String message = stat ? 
						 "<<" + book.getName() +">>" + "离线缓存完成！":
						 "<<" + book.getName() +">>" + "下载出错，稍后重试!";
				ToastUtil.showToast(message);
				mShelfBookAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
	/**
	 * Drops any progress state for the book and redraws the grid, whether or not a state existed.
	 */
	@Override
	public void onDownloadDeleted(String bookId) {
		final String fBookId = bookId;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() || mShelfBookAdapter == null)
					return;
				mShelfBookAdapter.removeState(fBookId);
				mShelfBookAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Nothing is handled here; every toolbar item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each branch starts a screen or an action, then the drawer closes and true is returned so the
	 * item counts as handled.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		if(id == R.id.nav_read_history){
			startActivity(X_XWHistoryActivity.Instance(getApplicationContext()));
		}else if (id == R.id.nav_help) {
			startActivity(X_TextHelpActivity.InstanceForApp(getApplicationContext()));
		}else if(id == R.id.nav_exchange_vip){
			doExchangeVIP(this);
		}else if (id == R.id.nav_rate) {
			Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
			Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goMarket);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
			}
			
			// The rated flag and a rate count of 5 are saved even when no store app could open the
			// link.
			XApp.getInstance().setUserRateState(true);
			AppSettings.getInstance().saveRateCount(5);
		} else if (id == R.id.nav_feedback) {
			// Builds a mail intent whose body includes the user's UID and shows an app chooser;
			// any exception, such as no user or no activity for the intent, falls back to the
			// in-app FeedBackActivity.
			try{
				Uri uri = Uri.parse("mailto:feedback@mail.example");
				String[] emailTos = new String[]{"feedback@mail.example"};
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(Intent.EXTRA_CC, emailTos);
				App1_AppUser user = AccountSyncService.getAppUser();
				intent.putExtra(Intent.EXTRA_SUBJECT, "反馈标题："); //邮件标题
				intent.putExtra(Intent.EXTRA_TEXT, "反馈内容" + "(UID:"+user.getUid()+"):");
				startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
			}catch(Exception e){
				startActivity(FeedBackActivity.Instance(getApplicationContext()));
			}
			
		} else if (id == R.id.nav_setting) {
			startActivity(SettingsActivity.Instance(getApplicationContext()));
		}else if(id == R.id.nav_chang_lan_mode){
			changeLanMode();
			// After the flip the menu title names the other mode, so it reads as the mode a tap
			// would switch to.
			boolean isTrans = AppSettings.getInstance().isTransLanMode();
			navigationView.getMenu().findItem(R.id.nav_chang_lan_mode).setTitle(isTrans 
					?
					R.string.xw_title_lan_mode_si
					:
					R.string.xw_title_lan_mode_trans
					);
		}
		
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}
	
	/**
	 * Static so other screens can show it on their own activity; the reward button calls
	 * showReward, the tip is formatted with the value 10, the width is 90% of the screen, and
	 * nothing is shown on a finishing activity.
	 */
	public static void showRewardTipDialog(final Activity context){
		final Dialog dialog = new Dialog(context, R.style.dialog_noboder);
		View view = 
				LayoutInflater.from(context.getApplicationContext()).
				inflate(R.layout.wm_reward_tip_dialog, null);
		
		//将布局设置给Dialog
		dialog.setContentView(view,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		view.findViewById(R.id.txt_cancel).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.txt_reward).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				showReward();
				dialog.dismiss();
			}
		});
	    
		TextView K_VALUE = ((TextView) view.findViewById(R.id.txt_tip));
		K_VALUE.setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.xw_earn_diamond_vip_tip), 10)));
	   //获得dialog的window窗口
		Window window = dialog.getWindow();
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		window.setWindowAnimations(R.style.dialog_noboder);
		window.setGravity(Gravity.CENTER);
		lp.width = (int)(XApp.getInstance().getScreenWidth() * 0.9f); //设置宽度
		window.setAttributes(lp);
		if(!context.isFinishing()){
			dialog.show();
		}
	}
	/**
	 * Added in onCreate only when reward ads are enabled; when an ad is ready it shows the tip
	 * dialog on the most recent live activity, on the UI thread.
	 */
	private XRewardAd.onRewardReady rewardCallBack = new XRewardAd.onRewardReady() {
		@Override
		public void onRewardReady() {
			XWFrameActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run(){
					Activity activity = XApp.getInstance().getLastAcitivty();
					if(activity != null && !activity.isFinishing()){
							showRewardTipDialog(activity);
					}
				}
			});
		}
	};
    /**
     * Does nothing when the reward ad was never created or has been released.
     */
    private static void showReward(){
	 	if(xRewardAd != null){
			xRewardAd.show();
		}
	}
	/**
	 * Resumes the ads and syncs the night button, then either considers the rate prompt or
	 * schedules the one-time check. The first resume takes the delayed branch: after 250 ms it
	 * shows the reply prompt if there is a new reply, otherwise it runs the disk check, then sets
	 * hasCheckSdCard.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(interAd != null){
			interAd.onResume();
		}
		if(xRewardAd != null){
			xRewardAd.onResume(this);
		}
		
		if(mAdView != null){
			mAdView.onResume();
		}
		isFrontUI = true;
		final View nightMode = findViewById(R.id.btn_app_night_mode);
		nightMode.setSelected(XApp.getInstance().isNightMode());
		if(!XApp.getInstance().getAppUserState().hasNewReply && hasCheckSdCard){
			// nextInt(100) gives 0 to 99; with showRateUsRate set to 30, the values 0 to 30 pass,
			// so 31 resumes in 100 qualify once the other conditions hold.
			int rate = new Random(System.currentTimeMillis()).nextInt(100);
			if(XApp.getInstance().isShowRateUsTip() 
					&&
					!isFirst && rate <=  XApp.getInstance().getAppConfig().showRateUsRate &&
					AppSettings.getInstance().getBookStoreCnt() >= 2){
				doAlertRateUs();
			}
			isFirst = false;
		}else{
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if(XApp.getInstance().getAppUserState().hasNewReply){
						showNewFeedbackReplyTipDialog();
					}else if(!hasCheckSdCard){
						checkCacheState();
					}
					hasCheckSdCard = true;
				}
			}, 250);
		}
	}
	
	/**
	 * The left button only shows a refusal toast; the right button opens the store page and raises
	 * the stored rate count by one, even when the store fails to open.
	 */
	public void doAlertRateUs(){
		ConfirmDialog.newInstance("ft_read_rate_us", this,
				new ConfirmDialog.ConfirmDialogClickListener() {

					@Override
					public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedbtn) {
						switch (clickedbtn) {
							case LEFT:
								ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
								break;
							case RIGHT:
								Uri uri = Uri.parse("market://details?id=" + XApp.getInstance().getAppPackName());
								Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
								try {
									XWFrameActivity.this.startActivity(goMarket);
								} catch (Exception e) {
									e.printStackTrace();
									ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
								}

								AppSettings.getInstance().saveRateCount(AppSettings.getInstance().getRateCount() + 1);
								break;
						}

					}

				}, null,
				getResources().getString(R.string.ft_hint_rate_us_cancel),
				getResources().getString(R.string.ft_hint_rate_us_ok),
				getResources().getString(R.string.ft_hint_rate_us_tip),
				ConfirmDialog.HightLightingButtonType.RIGHT).show(this);
	}

	/**
	 * Shows the warning when the free size from getSdcardFreeSize is below 1024 * 512 = 524288, in
	 * whatever unit that method returns.
	 */
	private final void checkCacheState(){
		long free = PathUtil.getSdcardFreeSize(PathUtil.getRootPath());
		if(free < 1024 * 512){
			showDiskNotEnoughTipDialog();
		}
	}

	/**
	 * A notice only: the click handler does nothing for either button; the current time is passed
	 * as the show tag.
	 */
	private void showDiskNotEnoughTipDialog(){
		ConfirmDialog.newInstance("disk_tip_dialog", this,
				new ConfirmDialog.ConfirmDialogClickListener() {
					@Override
					public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedbtn) {
						switch (clickedbtn) {
							case LEFT:
								break;
							case RIGHT:

								break;
						}
					}
				}, 1, null,
				null,
				getResources().getString(R.string.ft_hint_i_known),
				getResources()
						.getString(
								R.string.ft_hint_cache_not_enought),
				ConfirmDialog.HightLightingButtonType.RIGHT).show(
				getFragmentManager(), System.currentTimeMillis());
	}

    /**
     * Both buttons clear the new-reply flag in memory and in saved state; only the right button
     * opens the feedback screen.
     */
    private void showNewFeedbackReplyTipDialog(){
		ConfirmDialog.newInstance("new_reply_dialog", this,
				new ConfirmDialog.ConfirmDialogClickListener() {
					@Override
					public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedbtn) {
						switch (clickedbtn) {
							case LEFT:
								XApp.getInstance().getAppUserState().hasNewReply = false;
								XApp.getInstance().getAppUserState().setValue("hasNewReply",false);
								break;
							case RIGHT:
								startActivity(FeedBackActivity.Instance(getApplicationContext()));
								XApp.getInstance().getAppUserState().hasNewReply = false;
								XApp.getInstance().getAppUserState().setValue("hasNewReply",false);
								break;
						}
					}
				}, null,
				getResources().getString(R.string.ft_hint_rate_us_cancel),
				getResources().getString(R.string.ft_hint_ok),
				getResources()
						.getString(
								R.string.ft_hint_new_reply_us_tip),
				ConfirmDialog.HightLightingButtonType.RIGHT).show(
				getFragmentManager(), System.currentTimeMillis());
	}
    /**
     * Shown at the bottom and as wide as the default display; the upgrade button starts the
     * subscription pay screen through the application.
     */
    public static void doShowUpgradeVIPDialog(final Activity context){
    	final Dialog dialog = new Dialog(context, R.style.dialog_noboder);
		View view = 
				LayoutInflater.from(XApp.getInstance().getApplicationContext()).
				inflate(R.layout.xw_upgrade_vip_dilaog, null);
		
		//将布局设置给Dialog
		dialog.setContentView(view,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		view.findViewById(R.id.txt_reward).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				dialog.dismiss();
				XApp.getInstance().startActivity(XPayActivity.InstanceForSub(XApp.getInstance().getApplicationContext()));
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				dialog.dismiss();
			}
		});
	    
		TextView K_VALUE = ((TextView) view.findViewById(R.id.txt_tip));
		K_VALUE.setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(
				R.string.xw_title_upgrade_vip_tip))));
	   //获得dialog的window窗口
		Window window = dialog.getWindow();
		//设置dialog在屏幕底部
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		window.setWindowAnimations(R.style.dialog_noboder);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.width = context.getWindowManager().getDefaultDisplay().getWidth(); //设置宽度
		window.setAttributes(lp);
		if(!context.isFinishing()){
			dialog.show();
		}
    }
    /**
     * Confirming subtracts vip1Price from the user's diamonds locally, turns on ad removal, saves
     * the cached user and reports a remove-ad purchase with empty extras; for example 120 diamonds
     * at price 100 leaves 20.
     */
    public static void showExchangeVIPConfigDialog(final Activity context){
    	final Dialog dialog = new Dialog(context, R.style.dialog_noboder);
		View view = 
				LayoutInflater.from(XApp.getInstance().getApplicationContext()).
				inflate(R.layout.wm_exchange_vip_confirm_dialog, null);
		
		//将布局设置给Dialog
		dialog.setContentView(view,new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		view.findViewById(R.id.txt_vip).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				dialog.dismiss();
				App1_AppUser appUser = AccountSyncService.getAppUser();
				int price = XApp.getInstance().getAppConfig().vip1Price;
				appUser.setDiamonds(appUser.getDiamonds() - price);
				appUser.removeADFlag = true;
				AppSettings.getInstance().setUserCacheState(false);
				AppSettings.getInstance().saveCacheUser(appUser);
				AccountSyncService.doPaySuccess(SKUItemV2.newRemoveAD(), new HashMap<>());
				String tip = String.format(XApp.getInstance().getResources().getString(
						R.string.xw_hint_exchange_vip_success_tip), price);
				ToastUtil.showToast(context,Html.fromHtml(tip));
			}
		});
		view.findViewById(R.id.txt_cancel).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View ave) {
				dialog.dismiss();
			}
		});
	    
		TextView K_VALUE = ((TextView) view.findViewById(R.id.txt_tip));
		int price        =  XApp.getInstance().getAppConfig().vip1Price;
		// The tip is filled with the user's current diamond count and the price, in that order.
		K_VALUE.setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(
				R.string.mx_exchange_vip_config),AccountSyncService.getAppUser().getDiamonds(), price)));
	   //获得dialog的window窗口
		Window window = dialog.getWindow();
		//设置dialog在屏幕底部
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		window.setWindowAnimations(R.style.dialog_noboder);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.width = context.getWindowManager().getDefaultDisplay().getWidth(); //设置宽度
		window.setAttributes(lp);
		if(!context.isFinishing()){
			dialog.show();
		}
    }
    /**
     * The confirm dialog opens only when diamonds are at least the price, so 100 against a price
     * of 100 passes; otherwise a toast names the price.
     */
    public static void doExchangeVIP(final Activity context){
    	int dcount = AccountSyncService.getAppUser().getDiamonds();
		int price = XApp.getInstance().getAppConfig().vip1Price;
		if(dcount >=price){
			showExchangeVIPConfigDialog(context);
		}else{
			ToastUtil.showToast(context, Html.fromHtml(String.format(XApp.getInstance().getResources().getString(
	        		R.string.xw_diamond_not_enough), price)));
		}
    }
    
    /**
     * Mirrors onResume, pausing the reward, interstitial and banner ads that exist.
     */
    @Override
	public void onPause(){
		super.onPause();
		isFrontUI = false;
		if(xRewardAd != null){
			xRewardAd.onPause(this);
		}
		if(interAd != null){
			interAd.onPause();
		}
		if(mAdView != null){
			mAdView.onPause();
		}
		
	}
	
	/**
	 * Returns null when the download service is not running or holds no state for the book.
	 */
	public RemoteDownloadState getDownloadState(String bookId){
		RemoteDownloadState state = null;
		LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
		if(service != null){
			state = service.getDownloadState(bookId);
		}
		return state;
	}
	
	/**
	 * Does nothing when the download service has not started yet, for example in the first second
	 * after onCreate.
	 */
	public void startDownloadBook(BaseBook book){
		LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
		if(service != null){
			service.startDownloadBook(book);
		}
	}
	
	/**
	 * Like startDownloadBook, this is a no-op while no service instance exists.
	 */
	public void deleteDownloadTask(String bookId){
		LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
		if(service != null){
			service.deleteDownloadTask(bookId);
		}
	}
	
	/**
	 * Skipped when AccountSyncService says ads are hidden, and also when no interstitial exists.
	 */
	public static void showInterAD(){
		if(AccountSyncService.isHideAD()){
			return;
		}
		if(interAd != null){
			interAd.doShoawAd();
		}
	}
	
	/**
	 * A callback added while no interstitial exists is dropped, not queued for later.
	 */
	public static void addInterAdCallback(InterAdCallBack callback){
		if(interAd != null){
			interAd.addInterAdCallBack(callback);
		}
	}
	
	public static void removeInterADCallback(InterAdCallBack callback){
		if(interAd != null){
			interAd.removeInterAdCallBack(callback);
		}
	}
}
