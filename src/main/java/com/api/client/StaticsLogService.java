/*
 * Collects user log records from callers, stores them in a local database on one background
 * thread, and uploads the stored records in batches on a second background thread. init must run
 * first: it gets the DAO, starts both workers and, one second later, queues a crash trigger and an
 * action trigger. sendLog and sendLogNow put records on the save queue. After each save, the save
 * worker puts a trigger string on the post queue, which wakes the post worker to read every stored
 * record, post it in batches and delete the batches the server accepts. The two workers share the
 * DAO and mPostNowItem.
 */
package com.api.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.j256.ormlite.dao.Dao;
import com.milevia.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class StaticsLogService {
	private static final String END_TRUE = ":true";
	private static final String TYPE_ACTION = "Action:";
	private static final String TYPE_CRASH = "Crash:";
	public static final int LIMIT_SIZE_DEFAULT = 10;
	/**
	 * A single static value for all callers; setLimitSize changes the batch size used by later
	 * uploads.
	 */
	private static int LIMIT_SIZE = LIMIT_SIZE_DEFAULT;
	
	private static StaticsLogService sInstance;
	
	private static final String TAG = StaticsLogService.class.getSimpleName();

	private Context mContext;

	private boolean mIsInited = false;
	private Dao<ClientUserData, Integer> mLogDao;

	private boolean mRunning = false;
	private BlockingQueue<Object> mSaveQueue;
	private ExecutorService mSaveService;

	private BlockingQueue<String> mPostQueue;
	private ExecutorService mPostService;

	private static Handler mMainHandler;

	private ClientUserData mPostNowItem;

	private StaticsLogService() {
		// Bound to the main looper so that init can delay its first triggers by one second.
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public static synchronized StaticsLogService getInstance() {
		if (sInstance == null) {
			sInstance = new StaticsLogService();
		}
		return sInstance;
	}
	
	public void setLimitSize(int size) {
		LIMIT_SIZE = size;
	}
	
	public int getLimitSize() {
		return LIMIT_SIZE;
	}

	public void init(Context context) {
		// Repeat calls return at once. mIsInited becomes true only at the end, so any record sent
		// before init finishes is ignored by sendTheLog.
		if (mIsInited) {
			return;
		}
		// The application context is kept so this process-long singleton holds no reference to an
		// activity.
		mContext = context.getApplicationContext();
		mLogDao = XApp.getInstance().getDBHelper().getLogDao();
		mRunning = true;
		// Save Service init
		mSaveQueue = new ArrayBlockingQueue<Object>(10);
		mSaveService = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r,
						"static-log-service#save");
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
		});
		mSaveService.execute(saveRunnable);

		// Post Service init
		mPostQueue = new ArrayBlockingQueue<String>(30);
		mPostService = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r,
						"static-log-service#post");
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
		});
		mPostService.execute(postRunnable);
		// Queues two triggers, so two upload passes run shortly after startup.
		mMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				offerCrash();
				offerAction();
			}
		}, 1000);
		mIsInited = true;
	}

	private void offerCrash() {
		if (mIsInited) {
			mPostQueue.offer(TYPE_CRASH + System.currentTimeMillis());
		}
	}

	private void offerAction() {
		offerAction(false);
	}

	private void offerAction(boolean nowFlag) {
		if (mIsInited) {
			String poststr = TYPE_ACTION + System.currentTimeMillis();
			if (nowFlag) {
				// Marks a trigger that follows a record sent with postnow.
				poststr += END_TRUE;
			}
			mPostQueue.offer(poststr);
		}
	}

	private boolean isAction(String string) {
		if (string != null) {
			if (string.startsWith(TYPE_ACTION)) {
				return true;
			}
		}
		return false;
	}

	private Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			while (mRunning) {
				Object takeitem = null;
				try {
					// take blocks until a record arrives.
					takeitem = mSaveQueue.take();
					if (takeitem instanceof ClientUserData) {
						ClientUserData clientbookdata = (ClientUserData) takeitem;
						saveClientBookData(clientbookdata);
						// Compares by identity, so only the exact object most recently passed with
						// postnow gets the marked trigger.
						if (mPostNowItem == takeitem) {
							offerAction(true);
						} else {
							offerAction();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (takeitem != null) {
						// take has already removed this entry; remove drops one more queued
						// occurrence of an equal object, if there is one.
						mSaveQueue.remove(takeitem);
					}
				}
			}
		}
	};

	private Runnable postRunnable = new Runnable() {
		@Override
		public void run() {
			while (mRunning) {
				String takeitem = null;
				try {
					takeitem = mPostQueue.take();
					// Every trigger, crash or action, runs the same full pass over all stored
					// records.
					postClientBookDatas(true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (takeitem != null) {
						mPostQueue.remove(takeitem);
					}
				}
			}
		}
	};

	public void sendTheLog(ClientUserData logdata) {
		if (logdata != null && mIsInited) {
			mSaveQueue.offer(logdata);
		}
	}
	
	public void sendTheLog(ClientUserData logdata, boolean postnow) {
		if (logdata != null && mIsInited) {
			if (postnow) {
				mPostNowItem = logdata;
			}
			mSaveQueue.offer(logdata);
		}
	}

	private void postLogNow() {
		offerAction(true);
	}

	private boolean postLogs(List<ClientUserData> logs)
			throws JSONException, UnsupportedEncodingException, UIException {
		boolean posted = false;
		// Records are deleted only when the report call returns true; otherwise they stay stored
		// for a later pass.
		if (APIUtil.reportBookError(logs)) {
			deleteClientBookDatas(logs);
			posted = true;
		}
		return posted;
	}

	private void postAllLogs() {
		List<ClientUserData> storedLogs = null;
		try {
			storedLogs = getClientBookDatas();
			if (storedLogs != null) {
				int count = 1;
				List<ClientUserData> batch = new ArrayList<ClientUserData>();
				// Example with LIMIT_SIZE 10 and 23 stored records: the loop posts two batches of
				// 10, and the 3 left over are posted below.
				while (storedLogs.size() >= LIMIT_SIZE) {
					batch.clear();
					for (int i=0; i<LIMIT_SIZE; i++) {
						// remove(0) takes records from the head, so storedLogs ends up holding
						// only the remainder.
						batch.add(storedLogs.remove(0));
					}
					// The return value is ignored; an exception stops the remaining batches and is
					// caught below.
					postLogs(batch);
					count++;
                }
                if (storedLogs.size() > 0 && storedLogs.size() < LIMIT_SIZE) {
                	postLogs(storedLogs);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NetErrorException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UIException e) {
			e.printStackTrace();
		} finally {
			if (storedLogs != null) {
				// Clears only the in-memory list; stored rows are unaffected.
				storedLogs.clear();
			}
		}
	}

	private void postClientBookDatas(boolean ispostnow) {//ispostnow是否立即上传日志
		if (ispostnow) {
			postAllLogs();
		} else {
			List<ClientUserData> storedLogs = null;
			try {
				storedLogs = getClientBookDatas(LIMIT_SIZE);
				if (storedLogs != null) {
					// Posts only when a full batch is stored, then queues another trigger so that
					// further full batches drain.
					if (storedLogs.size() == LIMIT_SIZE) {
						if (postLogs(storedLogs)) {
							offerAction();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetErrorException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (UIException e) {
				e.printStackTrace();
			} finally {
				if (storedLogs != null) {
					storedLogs.clear();
				}
			}
		}
	}

	/**
	 * Ignores null and creates the singleton if needed, but nothing is recorded until init has
	 * run.
	 */
	public static void sendLog(ClientUserData log) {
		if (log != null) {
			getInstance().sendTheLog(log);
		}
	}

	public static void sendLogNow(ClientUserData log) {
		if (log != null) {
			getInstance().sendTheLog(log, true);
		}
	}

	private void saveClientBookData(ClientUserData oj) {
		if (mLogDao != null) {
			if (oj != null) {
				try {
					// Inserts the record or updates it by id. A SQLException is printed, and the
					// save worker still queues a trigger.
					mLogDao.createOrUpdate(oj);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private List<ClientUserData> getClientBookDatas(long size) {
		List<ClientUserData> ls = null;
		if (mLogDao != null) {
			try {
				// Reads at most size rows.
				ls = mLogDao.queryBuilder().limit(size).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ls;
	}
	
	private List<ClientUserData> getClientBookDatas(){
		List<ClientUserData> ls = null;
		if (mLogDao != null) {
			try {
				ls = mLogDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ls;
	}

	private void deleteClientBookDatas(List<ClientUserData> ls) {
		if (mLogDao != null) {
			if (ls != null && !ls.isEmpty()) {
				try {
					// Deletes exactly the given records, one batch at a time.
					mLogDao.delete(ls);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static class DumpPackData {
		List<ClientUserData> items = new ArrayList<ClientUserData>();
	}
}
