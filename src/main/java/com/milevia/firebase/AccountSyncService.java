/*
 * Keeps one process-wide account record in memory, mirrors it to a local cache through
 * AppSettings, and mirrors it to a Bmob cloud table keyed by uid. Payment records wait in a JSON
 * file until they upload. Static wrappers forward to a singleton created by Init, and most of them
 * do nothing or fall back to the default device user until then. A local change follows one path:
 * edit currentUser, saveCacheUser, setUserCacheState(true), then saveUser, which creates or
 * updates the cloud row and posts both user-info messages. Cloud reads go through mergeUser, which
 * folds the cloud row's values into currentUser.
 */
package com.milevia.firebase;

import android.text.TextUtils;

import cn.bmob.v3.BmobBatch;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBPayRecord;
import com.api.bb.PayRecord;
import com.api.content.ShelfDataSyncService;
import com.api.utils.FileHelper;
import com.ft.core.XMessage;
import com.ft.core.utils.msg.MessageManager;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.onedrop.reader.R;
import com.milevia.PathUtil;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class AccountSyncService {
	
	/**
	 * Set by Init; every static wrapper checks it for null before forwarding.
	 */
	private static AccountSyncService mInstance = null;
	
	/**
	 * The account this service works on; Bmob callbacks in saveUser and the sync methods write it
	 * without holding the instance lock.
	 */
	protected App1_AppUser currentUser;
	
	
	/**
	 * Lazily substitutes the default device user, so getAppUser gets the device user when nothing
	 * is loaded yet.
	 */
	private App1_AppUser getUser() {
		if(currentUser == null)
			currentUser = App1_AppUser.getDefaultDeviceUser();
		return currentUser;
	}
	
	/**
	 * Each call builds a fresh instance, which loads the user and registers on the event bus.
	 */
	public final static synchronized void Init(boolean needSave) {
		mInstance = new AccountSyncService(needSave);
	}
	
	/**
	 * Clears the user and unregisters the instance; mInstance itself stays assigned.
	 */
	public final static void Destroy() {
		if(mInstance != null) {
			mInstance.destroy();
		}
	}
	
	public final static App1_AppUser getAppUser() {
		if(mInstance!= null)
			return mInstance.getUser();
		return App1_AppUser.getDefaultDeviceUser();
	}
	
	/**
	 * Returns false before Init; otherwise checkVIPStatus may clear an expired VIP on the user as
	 * a side effect.
	 */
	public final static boolean isVIP() {
		if(mInstance != null)
			return mInstance.checkVIPStatus();
		return false;
	}
	
	public final static boolean isHideAD() {
		App1_AppUser user = getAppUser();
		return user != null ? user.removeADFlag : false;
	}
	
	/**
	 * Reads currentUser directly rather than through getUser, so a null user gives false instead
	 * of falling back to the device user.
	 */
	public final static boolean isSuperVIP() {
		if(mInstance != null && mInstance.currentUser != null) {
			return mInstance.currentUser.isSuperVIP();
		}
		return false;
	}
	
	public final static void doPaySuccess(SKUItemV2 sku, Map<String, String> orderInfoMap) {
		if(mInstance != null) {
			mInstance.doPayResult(sku, orderInfoMap);	
		}
	}
	
	/**
	 * POSTING runs the handler on the posting thread, so the reload and repost happen inside each
	 * post of MSG_UI_X_USER_INFO_SYNC, including the ones this class sends after saving the cache.
	 */
	@Subscribe(threadMode=ThreadMode.POSTING)
	public void handleMessage(XMessage msg) {
		switch(msg.what) {
		case MessageManager.MSG_UI_X_USER_INFO_SYNC:
			synchronized (this) {
				// Reloading picks up whatever the last saveCacheUser stored, so the cache must be
				// written before this message is posted.
				currentUser = AppSettings.getInstance().getCacheUser();
				HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
			}
			break;
		}
	}
	
	/**
	 * init runs before registration, so no sync message reaches an instance whose user is not
	 * loaded.
	 */
	private AccountSyncService(boolean needSave) {
		init(needSave);
		HermesEventBus.getDefault().register(this);
	}
	
	/**
	 * VIP stays valid through the whole expiry day: the expiry is pushed one day ahead and
	 * compared with now, normalized through vipExpireDateFormat. For expiry day D, a time on D is
	 * before D+1 and keeps VIP; on D+1 the flag and expiry are cleared in memory. A parse failure
	 * also falls through to clearing. A VIP with no expiry date stays VIP.
	 */
	private synchronized boolean checkVIPStatus() {
		boolean ret = false;
		if(currentUser != null && currentUser.isVIP()) {
			ret = true;
			Date expDate = currentUser.getVIPExpiredDate();
			if(expDate!= null) {
				Calendar date = Calendar.getInstance();
				date.setTime(expDate);
				date.add(Calendar.DAY_OF_YEAR, 1);
				Date currentDate = new Date(System.currentTimeMillis());
				Calendar current = Calendar.getInstance();
				try {
					current.setTime(App1_AppUser.vipExpireDateFormat.parse(App1_AppUser.vipExpireDateFormat.format(currentDate)));
					if(current.before(date))
						return ret;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Cleared only in memory; nothing caches or uploads this change here.
				currentUser.setVipExpireDate("");
				currentUser.setVIP(false);
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Applies a completed purchase according to sku.action, then persists through the cache and
	 * saveUser; an unknown action changes nothing, and sku.action must be non-null.
	 */
	private synchronized void doPayResult(SKUItemV2 sku, Map<String, String> orderInfoMap) {
		App1_AppUser user = currentUser;
		if(user == null || sku == null) 
			return;
		String action = sku.action;
		if(action.equals(SKUConfigV2.action_code_charge)) {
			// Charge adds both arguments: 100 diamonds with arg1 50 and arg2 10 become 160.
			user.setDiamonds(user.getDiamonds() + sku.arg1 + sku.arg2);
			AppSettings.getInstance().saveCacheUser(user);
			AppSettings.getInstance().setUserCacheState(true);
			saveUser();
		} else if(action.equals(SKUConfigV2.action_code_vip_super)) {
			// Sets the flag and clears the expiry, the same pair mergeUser writes when its source
			// is a super VIP.
			user.setVIP(true);
			user.setVipExpireDate("");
			AppSettings.getInstance().saveCacheUser(user);
			AppSettings.getInstance().setUserCacheState(true);
			saveUser();
		} else if(action.equals(SKUConfigV2.action_code_remove_ad)) {
			user.removeADFlag = true;
			AppSettings.getInstance().saveCacheUser(user);
			AppSettings.getInstance().setUserCacheState(true);
			saveUser();
		} else if(action.equals(SKUConfigV2.action_code_vip)) {
			// A super VIP buying timed VIP only gets a re-save; the flag and expiry are left
			// alone.
			if(isSuperVIP()) {
				AppSettings.getInstance().setUserCacheState(true);
				saveUser();
				return;
			}
			user.setVIP(true);
			Date vipDate = user.getVIPExpiredDate();
			Calendar date = Calendar.getInstance();
			Date current = new Date(System.currentTimeMillis());
			// Days are added to the later of now and the current expiry, so unused time is kept.
			// An expiry 5 days ahead plus arg1 30 and arg2 0 ends 35 days from now, while a past
			// expiry restarts from now.
			date.setTime(vipDate == null || vipDate.before(current) ? current : vipDate);
			date.add(Calendar.DAY_OF_YEAR, sku.arg1 + sku.arg2);
			user.setVipExpireDate(date.getTime());
			AppSettings.getInstance().saveCacheUser(user);
			AppSettings.getInstance().setUserCacheState(true);
			saveUser();
			HermesEventBus.getDefault().post(XMessage.obtain(1025));
			HermesEventBus.getDefault().post(XMessage.obtain(1026));
		}
	}
	
	/**
	 * Switches to a different signed-in user by signing shelf data out, then logging in the new
	 * user, and posting both sync messages. A null user, or one equal to the current user, changes
	 * nothing.
	 */
	private synchronized void doSignInSuccess(App1_AppUser user) {
		if(user != null && (currentUser == null || !currentUser.equals(user))) {
			ShelfDataSyncService.onSignOutSuccess();
			currentUser = null;
			if(user != null) {
				currentUser = user;
				ShelfDataSyncService.onLoginSuccess(currentUser);
			}
			HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
			HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
		}
	}
	
	/**
	 * Drops whatever user is loaded and falls back to the default device user, restarting shelf
	 * sync for it.
	 */
	private synchronized void signOutSuccessAndAutoSignInDeviceUser() {
		if(currentUser != null) {
			
		}
		ShelfDataSyncService.onSignOutSuccess();
		currentUser = null;
		currentUser = App1_AppUser.getDefaultDeviceUser();
		ShelfDataSyncService.onLoginSuccess(currentUser);
		HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));
		HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));
	}
	
	/**
	 * Starts from the cached user; without one, the default device user is used and always saved
	 * to the cloud, whatever needSave says.
	 */
	private synchronized void init(boolean needSave) {
		currentUser = AppSettings.getInstance().getCacheUser();
		if(currentUser == null) {
			currentUser = App1_AppUser.getDefaultDeviceUser();
			needSave = true;
		}
		if(needSave) {
			currentUser.save(new SaveListener<String>() {
				@Override
				public void done(String objectId, BmobException e) {
					
				}
			});
		}
	}
	
	/**
	 * Unregistering stops the event bus from calling handleMessage on this instance.
	 */
	private void destroy() {
		if(currentUser != null) {
			
		}
		currentUser = null;
		HermesEventBus.getDefault().unregister(this);
	}
	
	/**
	 * Without a user, the literal "uid" is returned, so every such payment shares one identifier.
	 */
	public final static String getPayUUID() {
		App1_AppUser user = getAppUser();
		if(user != null) {
			return user.getUid();
		}
		return "uid";
	}
	
	/**
	 * Sets an absolute diamond count rather than adding to it; the sync messages are posted even
	 * when there is no user.
	 */
	private synchronized void setDiamond(int d) {
		App1_AppUser user = getAppUser();
		if(user != null) {
			user.setDiamonds(d);
			AppSettings.getInstance().saveCacheUser(user);
			AppSettings.getInstance().setUserCacheState(true);
			saveUser();
		}
		HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
		HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
	}
	
	/**
	 * Pushes currentUser to Bmob. With no objectId, it first looks up the uid. No match creates a
	 * new row and stores its id. A match folds the row's values into currentUser, adopts its id
	 * and updates. With an objectId, it updates directly. A failed lookup does nothing. The
	 * cache-state flag is cleared in the save or update callback.
	 */
	private void saveUser() {
		final App1_AppUser user = currentUser;
		if(user != null) {
			if(TextUtils.isEmpty(user.getObjectId())) {
				BmobQuery<App1_AppUser> query = new BmobQuery<App1_AppUser>();
				query.addWhereEqualTo("uid", user.getUid());
				query.findObjects(new FindListener<App1_AppUser>() {

					@Override
					public void done(List<App1_AppUser> list, BmobException e) {
						if(e == null) {
							if(list == null || list.isEmpty()) {
								if(user != null) {
									user.save(new SaveListener<String>() {
										@Override
										public void done(String objectId, BmobException e) {
											// A save that returns no id leaves the cache state as
											// the caller set it.
											if(!TextUtils.isEmpty(objectId)) {
												user.setObjectId(objectId);
												AppSettings.getInstance().setUserCacheState(false);
												AppSettings.getInstance().saveCacheUser(user);
												HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
												HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
											}
										}
									});	
								}
							} else {
								App1_AppUser userInCloud = list.get(0);
								if(userInCloud != null) {
									if(currentUser == null) {
										currentUser = userInCloud;
									}
									// The cloud row is the first argument, so its VIP, diamonds
									// and ad flag are merged into currentUser, which is then
									// uploaded.
									mergeUser(userInCloud, currentUser);
									currentUser.setObjectId(userInCloud.getObjectId());
									currentUser.update(new UpdateListener() {
										@Override
										public void done(BmobException e) {
											AppSettings.getInstance().setUserCacheState(false);
										}
									});
									// Cache and messages go out right away, without waiting for
									// the update result.
									AppSettings.getInstance().setUserCacheState(true);
									AppSettings.getInstance().saveCacheUser(currentUser);
									HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
									HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
								}
							}
						}
					}
				});
			} else {
				user.update(new UpdateListener() {

					@Override
					public void done(BmobException e) {
						AppSettings.getInstance().setUserCacheState(false);
					}
					
				});
				AppSettings.getInstance().setUserCacheState(true);
				AppSettings.getInstance().saveCacheUser(currentUser);
				HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
				HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
			}
		}
	}

	/**
	 * Folds the first user's account state into the second and reports whether the second needs
	 * saving; only the second is modified. The second keeps the higher diamond count and the later
	 * expiry. It gains VIP, or VIP with a cleared expiry, when the first is VIP or super VIP. It
	 * gains the ad flag when the first has it. A null first returns false; a null second returns
	 * true.
	 */
	public static boolean mergeUser(App1_AppUser userLocal, App1_AppUser userInCloud) {
		if(userLocal == null)
			return false;
		boolean changed = false;
		if(userInCloud != null) {
			// Reports a change when the second holds VIP or super VIP status that the first lacks.
			if((userInCloud.isSuperVIP() && !userLocal.isSuperVIP()) || (userInCloud.isVIP() && !userLocal.isVIP())) {
				changed = true;
			}
			// Example: first 120 and second 80 gives the second 120; first 80 and second 120
			// leaves 120.
			if(userInCloud.getDiamonds() < userLocal.getDiamonds()) { //不扣减积分
				userInCloud.setDiamonds(userLocal.getDiamonds());
				changed = true;
			}
			// A second that is already super VIP keeps its VIP state untouched.
			if(!userInCloud.isSuperVIP()) {
				if(userLocal.isSuperVIP()) {
					userInCloud.setVIP(true);
					userInCloud.setVipExpireDate("");
					changed= true;
				} else if (userLocal.isVIP()) {
					userInCloud.setVIP(true);
					Date localDate = userLocal.getVIPExpiredDate();
					Date cloudDate = userInCloud.getVIPExpiredDate();
					if(localDate != null) {
						if(cloudDate == null) {
							userInCloud.setVipExpireDate(localDate);	
							changed = true;
						} else {
							// Every VIP branch reports a change even when the expiry already
							// matches, so a VIP source always triggers a save.
							if(localDate.after(cloudDate)) {	
								userInCloud.setVipExpireDate(localDate);
								changed = true;
							} else {
								changed = true;
							}
						}
					} else {
						// A first without an expiry leaves the second's existing expiry in place.
						if((cloudDate != null)) {	
							userInCloud.setVipExpireDate(cloudDate);	
						}
						changed = true;
					}
				}
			}
			if(userLocal.removeADFlag) {
				userInCloud.removeADFlag = true;
				changed = true;
			}
		} else {
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Uploads the queued payment records from the .cps file in one batch, then rewrites the file
	 * with those still pending. Successes and failures with error code 401 leave the queue, and
	 * the file is deleted once nothing remains. If the whole batch errors, every record is written
	 * back. Unreadable or malformed content counts as an empty queue, and no batch is sent.
	 */
	public void syncPayRecords() {
		List<PayRecord> list = new ArrayList<PayRecord>();
		final Type type = new TypeToken<List<PayRecord>>() {}.getType();
		try {
			final String content = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH + "/.cps", "utf-8");
			if(!TextUtils.isEmpty(content)) {
				final List<PayRecord> cacheList = new Gson().fromJson(content, type);
				if(cacheList != null)
					list.addAll(cacheList);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final List<BmobObject> records = new ArrayList<BmobObject>();
		for(PayRecord p : list) {
			records.add(new BBPayRecord(p));
		}
		if(!records.isEmpty()) {
			final BmobBatch batch = new BmobBatch();
			batch.insertBatch(records);
			batch.doBatch(new QueryListListener<BatchResult>() {

				@Override
				public void done(List<BatchResult> o, BmobException e) {
					final List<BBPayRecord> del = new ArrayList<BBPayRecord>();
					if(e == null) {
						// Results are matched to records by index, so o must line up with records
						// one to one.
						for(int i = 0; i < o.size(); i++) {
							BatchResult b = o.get(i);
					        BmobException error = b.getError();
					        if(!b.isSuccess()) {//对应失败
					        	if(error != null) {
					        		if(error.getErrorCode() == 401) {
					        			del.add((BBPayRecord) records.get(i));
					        		}
					        	}
					        } else {
					        	del.add((BBPayRecord) records.get(i));
					        }
						}
					}
					records.removeAll(del);
					final List<BBPayRecord> payrecords_cache = new ArrayList<BBPayRecord>();
					for(BmobObject p : records) {
						payrecords_cache.add((BBPayRecord) p);
					}
					if(payrecords_cache.isEmpty()) {
						FileHelper.deleteFileSafely(new File(PathUtil.USER_INFO_CACHE_PATH + "/.cps"));
					} else {
						try {
							FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps", new Gson().toJson(payrecords_cache).getBytes("utf-8"));
						} catch (IOException e0) {
							e0.printStackTrace();
						} catch(Exception e0) {
							e0.printStackTrace();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Pulls the cloud row for the current uid and reconciles it with currentUser. With no row, the
	 * local user is uploaded. A row has its id adopted and its values merged, and is saved again
	 * only if mergeUser reports a change. Paid book ids then go to the shelf service. Only the
	 * list decides the path; the error argument is not consulted.
	 */
	public void sync() {
		BmobQuery<App1_AppUser> query = new BmobQuery<App1_AppUser>();
		App1_AppUser user = getAppUser();
		if(user != null) {
			query.addWhereEqualTo("uid", user.getUid());
			query.findObjects(new FindListener<App1_AppUser>() {
				@Override
				public void done(List<App1_AppUser> list, BmobException e) {
					if(list == null || list.isEmpty()) {
						AppSettings.getInstance().setUserCacheState(true);
						saveUser();
						// saveUser has only started its upload, so this caches currentUser as it
						// stands now.
						AppSettings.getInstance().saveCacheUser(currentUser);
					} else {
						App1_AppUser userInCloud = list.get(0);
						if(userInCloud == null) {
							AppSettings.getInstance().setUserCacheState(true);
							saveUser();
							AppSettings.getInstance().saveCacheUser(currentUser);
						} else {
							// Adopting the id first lets the saveUser call below take its direct
							// update path.
							currentUser.setObjectId(userInCloud.getObjectId());
							if(mergeUser(userInCloud, currentUser)) {
								AppSettings.getInstance().setUserCacheState(true);
								AppSettings.getInstance().saveCacheUser(currentUser);
								saveUser();
							}
							ShelfDataSyncService.doUpdatePayedBooks(currentUser.payedBookIds);
							HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
							HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
						}
					}
				}	
			});
		}
	}
	
	public static void doSync() {
		if(mInstance != null) {
			mInstance.sync();
		}
	}
	
	public static void doSyncCachePayRecords() {
		if(mInstance != null) {
			mInstance.syncPayRecords();
		}
	}
	
	public static void doSyncAccountSynclyWithUI(WeakReference<BaseAppCompatActivity> ref) {
		if(mInstance != null) { 
			mInstance.syncAccountSynclyWithUI(ref);
		}
	}
	
	public static void doSetDiamond(int d) {
		if(mInstance != null) {
			mInstance.setDiamond(d);
		}
	}
	
	/**
	 * Same reconciliation as sync, behind a loading indicator on the given activity; nothing
	 * happens if the reference is null or cleared. With no cloud row, only a user without an
	 * objectId is saved, and one that already has an id shows the failure toast. Dismissal and
	 * toasts go through runOnUiThread.
	 */
	public void syncAccountSynclyWithUI(WeakReference<BaseAppCompatActivity> ref) {
		final BaseAppCompatActivity currentActivity = ref != null ? ref.get() : null;
		if(currentActivity != null) {
			currentActivity.showLoading(currentActivity.getResources().getString(R.string.xw_syncing_account));
			BmobQuery<App1_AppUser> query = new BmobQuery<App1_AppUser>();
			query.addWhereEqualTo("uid", getAppUser().getUid());
			query.findObjects(new FindListener<App1_AppUser>() {
				@Override
				public void done(List<App1_AppUser> list, BmobException e) {
					if(list == null || list.isEmpty()) {
						final App1_AppUser localUser = currentUser;
						if(localUser != null) {
							if(TextUtils.isEmpty(localUser.getObjectId())) {
								AppSettings.getInstance().setUserCacheState(true);
								// The flag is set before saving and cleared only once an id comes
								// back.
								localUser.save(new SaveListener<String>() {
									@Override
									public void done(String s, BmobException e) {
										if(!TextUtils.isEmpty(s)) {
											currentUser = localUser;
											localUser.setObjectId(s);
											AppSettings.getInstance().saveCacheUser(localUser);
											AppSettings.getInstance().setUserCacheState(false);
											HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
											HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));			
											currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													currentActivity.dismissLoading();
													ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.xw_sync_account_ok));
												}
											});
										} else {
											currentActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													currentActivity.dismissLoading();
													ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.xw_sync_account_failed));
												}
											});
										}
									}
								});
							} else {
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										currentActivity.dismissLoading();
										ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.xw_sync_account_failed));
									}
								});
							}
						}
					} else {
						App1_AppUser userInCloud = list.get(0);
						// A null first row still ends with the success toast below.
						if(userInCloud == null) {
							AppSettings.getInstance().setUserCacheState(true);
							AppSettings.getInstance().saveCacheUser(currentUser);
							saveUser();
						} else {
							currentUser.setObjectId(userInCloud.getObjectId());
							if(mergeUser(userInCloud, currentUser)) {
								AppSettings.getInstance().setUserCacheState(true);
								AppSettings.getInstance().saveCacheUser(currentUser);
								saveUser();
							}
							ShelfDataSyncService.doUpdatePayedBooks(currentUser.payedBookIds);
							HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_USER_INFO_SYNC));	
							HermesEventBus.getDefault().post(XMessage.obtain(MessageManager.MSG_UI_X_USER_INFO_SYNC));	
						}
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentActivity.dismissLoading();
								ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.xw_sync_account_ok));
							}
						});
					}
				}	
			});
		}
		
	}
	
	/**
	 * Prepends the new record to the queued list and rewrites the .cps file. If reading or parsing
	 * fails, the file is rewritten with this record alone.
	 */
	public static void cachePayInfo(BBPayRecord payRecord) {
		if(payRecord != null) {
			PayRecord p = payRecord.payRecord();
			List<PayRecord> list = new ArrayList<PayRecord>();
			list.add(p);
			final Type type = new TypeToken<List<PayRecord>>() {}.getType();
			try {
				final String content = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH + "/.cps", "utf-8");
				if(!TextUtils.isEmpty(content)) {
					final List<PayRecord> cacheList = new Gson().fromJson(content, type);
					if(cacheList != null)
						list.addAll(cacheList);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			
			try {
				FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps", new Gson().toJson(list).getBytes("utf-8"));
			} catch (IOException e0) {
				e0.printStackTrace();
			}
		}
	}

	/**
	 * Removes one record equal to the given one, per PayRecord.equals, and rewrites the file;
	 * empty or unreadable content leaves the file untouched.
	 */
	public static void clearPayInfo(BBPayRecord payRecord) {
		if(payRecord != null) {
			PayRecord p = payRecord.payRecord();
			final Type type = new TypeToken<List<PayRecord>>() {}.getType();
			try {
				final String content = FileHelper.readFiletoString(PathUtil.USER_INFO_CACHE_PATH + "/.cps", "utf-8");
				if(!TextUtils.isEmpty(content)) {
					final List<PayRecord> cacheList = new Gson().fromJson(content, type);
					if(cacheList != null)
						cacheList.remove(p);
					try {
						FileHelper.writeFromBuffer(PathUtil.USER_INFO_CACHE_PATH + "/.cps", new Gson().toJson(cacheList).getBytes("utf-8"));
					} catch (IOException e0) {
						e0.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
		}
	}
}
