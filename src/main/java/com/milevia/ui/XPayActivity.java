/*
 * Shows the store's in-app purchase list as a scrolling page under a user status header, and
 * carries each purchase through the in-app billing helper. After setup the activity consumes owned
 * in-app items, asks for details of the configured SKUs, and passes them to the main thread
 * through the event bus plus an AppParamUtils key. A consumed purchase has its payload checked, is
 * credited through AccountSyncService, is shown in a dialog, and is saved as a pay record. The
 * billing callbacks share billingHelper, and once onDestroy clears it to null each callback stops
 * early.
 */
package com.milevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.api.bb.BBPayRecord;
import com.api.utils.ContentUtils;
import com.ft.core.XMessage;
import com.ft.core.activity.XBaseAppCompatActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.onedrop.reader.R;
import com.milevia.api.beans.App1_AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.gIab.IabBroadcastReceiver;
import com.milevia.gIab.IabHelper;
import com.milevia.gIab.IabResult;
import com.milevia.gIab.Inventory;
import com.milevia.gIab.Purchase;
import com.milevia.gIab.SkuDetails;
import com.milevia.ppdata.PCVal;
import com.milevia.ppdata.PayLoadUtil;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.minelio.wr.widget.RecyclerViewItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Acts as the billing broadcast listener, so any purchase-update broadcast received while it is
 * registered starts a new inventory query.
 */
public class XPayActivity extends XBaseAppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {


    /**
     * Serves as the request code for the Play Services error dialog and for the purchase flow, so
     * handleActivityResult can match the purchase result by it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    RefreshRecyclerView recyclerView;
    private CommonAdapter mAdapter;

    private Handler mHandler;
    /**
     * Backs the adapter: after a successful load, index 0 holds a plain Object for the header and
     * every later index holds a SkuDetails.
     */
    private List<Object> mListItems = new ArrayList<>();

    /**
     * Set in initBilling and set to null in onDestroy; every listener tests it for null before
     * doing any work.
     */
    IabHelper billingHelper;
    IabBroadcastReceiver broadcastReceiver;

    /**
     * Drives sorting and row descriptions; a null value here makes onCreate finish at once.
     */
    private SKUConfigV2 skuConfig;
    /**
     * Filled by the same AppSettings getter as skuConfig, and used only on the purchase and
     * consume path to look up items by SKU.
     */
    SKUConfigV2 skuCatalog;

    /**
     * With NEW_TASK the intent can be started from a non-activity context, and CLEAR_TOP removes
     * any activities stacked above an existing instance of this page.
     */
    public static Intent InstanceForSub(Context context) {
        Intent intent = new Intent(context, XPayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public XPayActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_pay_content);
        // Registration must come before initBilling, because the billing callbacks report back by
        // posting XMessage events to this object.
        HermesEventBus.getDefault().register(this);

        StatusBarCompat.compat(this);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.hint_sub_detail);
        this.setSupportActionBar(toolBar);
        // getSupportActionBar can return null, so the call sits inside a catch.
        try {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        this.skuCatalog = AppSettings.getInstance().getSKUConfig();
        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_TextHelpActivity.InstanceForVIP(getApplicationContext()));
            }
        });

        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerView);
        mAdapter = new CommonAdapter();
        // RefreshRecyclerView wraps a plain RecyclerView, and real() gives access to it for the
        // divider decoration.
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(2));

        // RecyclerMode.NONE turns off pull-to-refresh and load-more, so the list only changes
        // through updateData.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.NONE)
                .into(recyclerView, getApplicationContext());


        // With no SKU configuration there is nothing to show or match purchases against, so the
        // page closes instead of starting billing.
        skuConfig = AppSettings.getInstance().getSKUConfig();
        if (skuConfig == null) {
            finish();
        } else {
            // The loading indicator stays up until handleMessage gets a result event from the
            // billing chain.
            showLoading();
            initBilling();
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, even though the billing callbacks post
     * from their own threads; each branch returns early once the activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage message) {
        if (message.what == 770) {
            if (isFinishing()) return;
            dismissLoading();

            // skuDetailsListener stores the detail list under this key just before it posts the
            // event, so the pull here reads that list.
            List<SkuDetails> vals = (List<SkuDetails>) AppParamUtils.pull("x_sku_detail_list");
            sortData(vals);

            List<Object> xvals = new ArrayList<>(vals);
            // placeholder item for the user info header
            xvals.add(0, new Object());

            // Example: two SKUs give a three-item list, with the header at index 0 and the sorted
            // details at 1 and 2.
            updateData(xvals);
        } else if (message.what == 771) {
            if (isFinishing()) return;

            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_sku_info_error));
            finish();
        } else if (message.what == 1025) {
            if (isFinishing()) return;

            // A rebind redraws the header with fresh user data and redraws each SKU row.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each teardown step has its own catch, so a failure in one does not stop the others.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        HermesEventBus.getDefault().unregister(this);
        // unregisterReceiver throws when the receiver was never registered, for example when
        // billing setup failed before registration.
        try {
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Setting the helper to null makes any billing callback that arrives later return
            // without touching the finished activity.
            if (billingHelper != null) {
                billingHelper.disposeWhenFinished();
                billingHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler = null;
    }

    /**
     * Replaces the list contents in place rather than swapping the reference, because the adapter
     * reads mListItems directly.
     */
    public synchronized void updateData(List<Object> vals) {
        this.mListItems.clear();
        this.mListItems.addAll(vals);
        this.mAdapter.notifyDataSetChanged();
    }


    /**
     * Sorts in place by the ascending order value of each SKU in skuConfig; since Collections.sort
     * is stable, pairs that compare equal keep their incoming order.
     */
    private void sortData(List<SkuDetails> vals) {
        Collections.sort(vals, new Comparator<SkuDetails>() {
            @Override
            public int compare(SkuDetails o1, SkuDetails o2) {
                int ret = 0;
                // Pairs with the same SKU, or with a SKU missing from the config, or with equal
                // order values, all compare as 0.
                if (!o1.getSku().equals(o2.getSku())) {
                    SKUItemV2 skuItemV1 = skuConfig.getSKUItemBySKU(o1.getSku());
                    SKUItemV2 skuItemV2 = skuConfig.getSKUItemBySKU(o2.getSku());
                    // Example: order 3 against order 1 gives 1, so the SKU with order 1 ends up
                    // first.
                    if (skuItemV1 != null && skuItemV2 != null && skuItemV1.order != skuItemV2.order) {
                        if (skuItemV1.order > skuItemV2.order) {
                            ret = 1;
                        } else if (skuItemV1.order < skuItemV2.order) {
                            ret = -1;
                        }
                    }
                }
                return ret;
            }
        });
    }

    /**
     * The helper checks the request code and completes the purchase flow, which in the end calls
     * purchaseListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy has cleared the helper, the method returns here and never reaches super.
        if (billingHelper == null) return;

        billingHelper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A holder that is recycled keeps its widgets and swaps mData, so the buy click always buys
     * the SKU that was bound last.
     */
    private class SKUDetailViewHolder extends RecyclerView.ViewHolder {

        private TextView txtTitle;
        private TextView txtPrice;
        private TextView txtDesc;
        private Button btnBuy;
        private ImageView icon;

        private SkuDetails mData;


        public SKUDetailViewHolder(View itemView) {
            super(itemView);

            txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
            txtPrice = (TextView) itemView.findViewById(R.id.txt_price);
            txtDesc = (TextView) itemView.findViewById(R.id.txt_description);
            icon = (ImageView) itemView.findViewById(R.id.iv_sku_icon);

            btnBuy = (Button) itemView.findViewById(R.id.btn_state_button);
            // The map passed here is empty, so the purchase payload is built from the SKU alone.
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buySku(mData.getSku(), new HashMap<String, String>());
                }
            });
        }


        /**
         * Title and price come from the store details, while the description and icon come from
         * the local SKU configuration.
         */
        public void setData(SkuDetails o) {
            this.mData = o;

            XMViewUtil.setText(txtTitle, o.getTitle());
            // The mode flag picks the direction of the conversion: s2t when it is on and t2s when
            // it is off.
            boolean t2s = AppSettings.getInstance().isTransLanMode();
            XMViewUtil.setText(txtPrice, o.getPrice());
            String sku = mData.getSku();

            // When the config has no entry for this SKU, the description and icon keep whatever
            // the recycled holder last held.
            SKUItemV2 skuItem = skuConfig.getSKUItemBySKU(sku);
            if (skuItem != null) {
                String desc = skuItem.desc;
                if (!TextUtils.isEmpty(desc)) {
                    if (t2s) {
                        desc = ContentUtils.s2t(desc);
                    } else {
                        desc = ContentUtils.t2s(desc);
                    }
                    txtDesc.setText(Html.fromHtml(desc));
                } else
                    txtDesc.setText("");

                // The icon is chosen by the item's action code and not by the SKU string.
                icon.setImageResource(getSKUIcon(skuItem));
            }
        }
    }

    /**
     * HTML fragments passed through Html.fromHtml; diamondStatusPrefix and goldVipExpiredPrefix
     * leave tags open, so callers must append the closing tags.
     */
    static final String diamondStatusPrefix = "钻石：<b><font color='#4285F4'>";
    static final String noVipDesc = "<b><font color='#000000'></font></b>";
    static final String goldVipExpiredPrefix = "<b><font color='#E5751f'>黃金會員</font></b> 有效期：<font color='#d71821'>";
    static final String lifetimeVipDesc = "<b><font color='#FF00CC'>\u7ec8\u8eab\u94c2\u91d1\u9246\u77f3\u6703\u54e1</font></b>";

    /**
     * Unknown action codes fall back to the diamond icon, the same icon used for the charge
     * action.
     */
    public static int getSKUIcon(SKUItemV2 skuItem) {
        int iconId = R.drawable.xw_ic_diamond;
        String action = skuItem.action;
        if (action.equals(SKUConfigV2.action_code_charge)) {
            iconId = R.drawable.xw_ic_diamond;
        } else if (action.equals(SKUConfigV2.action_code_vip)) {
            iconId = R.drawable.xw_ic_bo_king;
        } else if (action.equals(SKUConfigV2.action_code_vip_super)) {
            iconId = R.drawable.xw_ic_golden_king;
        } else if (action.equals(SKUConfigV2.action_code_remove_ad)) {
            iconId = R.drawable.wx_ic_no_ad;
        }

        return iconId;
    }

    /**
     * Bound at position 0, it shows the membership level and diamond count of the current user.
     */
    private class UserInfoHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView txtVIPTip;
        private TextView txtVIPStatus;

        private TextView txtExchangeVIP;
        private TextView txtDiamondStatus;

        public UserInfoHeaderViewHolder(View itemView) {
            super(itemView);
            TextView help = (TextView) itemView.findViewById(R.id.txt_help);
            // setFlags replaces every paint flag, so anti-aliasing has to be turned back on in the
            // next step.
            help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            help.getPaint().setAntiAlias(true);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(X_TextHelpActivity.InstanceForVIP(getApplicationContext()));
                }
            });

            txtVIPTip = (TextView) itemView.findViewById(R.id.txt_vip_tip);
            txtVIPStatus = (TextView) itemView.findViewById(R.id.txt_vip_status);
            txtDiamondStatus = (TextView) itemView.findViewById(R.id.txt_diamonds_status);

            txtExchangeVIP = (TextView) itemView.findViewById(R.id.btn_exchange_vip);
            // The exchange flow is handled by XWFrameActivity with this activity as its context.
            txtExchangeVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XWFrameActivity.doExchangeVIP(XPayActivity.this);
                }
            });
            txtExchangeVIP.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            txtExchangeVIP.getPaint().setAntiAlias(true);
        }

        /**
         * When AccountSyncService returns no user, nothing is changed and the header keeps its
         * layout defaults.
         */
        public void updateUI() {
            App1_AppUser user = AccountSyncService.getAppUser();
            if (user != null) {
                // The three branches differ only in the icon beside the status: the golden king
                // icon, the other king icon, or no icon at all.
                if (user.isSuperVIP()) {
                    XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                    String vipStatus = getVipExpiredDescString(user);
                    if (!TextUtils.isEmpty(vipStatus)) {
                        boolean t2s = AppSettings.getInstance().isTransLanMode();
                        if (t2s) {
                            vipStatus = ContentUtils.s2t(vipStatus);
                        } else {
                            vipStatus = ContentUtils.t2s(vipStatus);
                        }
                        txtVIPStatus.setText(Html.fromHtml(vipStatus));
                    } else
                        txtVIPStatus.setText("");

                    Drawable vipIcon = getResources().getDrawable(R.drawable.xw_ic_golden_king);
                    txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
                } else if (AccountSyncService.isVIP()) {
                    XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                    String vipStatus = getVipExpiredDescString(user);
                    if (!TextUtils.isEmpty(vipStatus)) {
                        boolean t2s = AppSettings.getInstance().isTransLanMode();
                        if (t2s) {
                            vipStatus = ContentUtils.s2t(vipStatus);
                        } else {
                            vipStatus = ContentUtils.t2s(vipStatus);
                        }
                        txtVIPStatus.setText(Html.fromHtml(vipStatus));
                    } else
                        txtVIPStatus.setText("");

                    Drawable vipIcon = getResources().getDrawable(R.drawable.xw_ic_bo_king);
                    txtVIPStatus.setCompoundDrawablesWithIntrinsicBounds(vipIcon, null, null, null);
                } else {
                    // A user who is neither tier gets the noVipDesc fragment from
                    // getVipExpiredDescString.
                    XMViewUtil.setText(txtVIPTip, "您当前会员级别：");
                    String vipStatus = getVipExpiredDescString(user);
                    if (!TextUtils.isEmpty(vipStatus)) {
                        boolean t2s = AppSettings.getInstance().isTransLanMode();
                        if (t2s) {
                            vipStatus = ContentUtils.s2t(vipStatus);
                        } else {
                            vipStatus = ContentUtils.t2s(vipStatus);
                        }
                        txtVIPStatus.setText(Html.fromHtml(vipStatus));
                    } else
                        txtVIPStatus.setText("");
                    // setCompoundDrawables with nulls removes any icon left over from an earlier
                    // bind.
                    txtVIPStatus.setCompoundDrawables(null, null, null, null);
                }

                txtDiamondStatus.setVisibility(View.VISIBLE);
                // Example: a user holding 120 diamonds gives diamondStatusPrefix + "120" +
                // "</font></b>", which closes both tags the prefix opened.
                String diamondStatus = diamondStatusPrefix + user.getDiamonds() + "</font></b>";
                boolean t2s = AppSettings.getInstance().isTransLanMode();
                if (t2s) {
                    diamondStatus = ContentUtils.s2t(diamondStatus);
                } else {
                    diamondStatus = ContentUtils.t2s(diamondStatus);
                }
                txtDiamondStatus.setText(Html.fromHtml(diamondStatus));
                txtExchangeVIP.setVisibility(View.VISIBLE);
            }
        }
    }//header


    /**
     * The two view types line up with the two kinds of item in mListItems, and getItemViewType
     * returns only 1 or 0.
     */
    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonAdapter() {
            // The application context is enough for the inflater here, because neither row layout
            // needs activity theming.
            this.inflater = LayoutInflater.from(XPayActivity.this.getApplicationContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Any other view type would return null, but getItemViewType never gives anything
            // other than 0 or 1.
            if (viewType == 1) {
                View v = this.inflater.inflate(R.layout.sku_details_row, null);
                // Inflating with no parent drops the root's layout params, so a full-width,
                // wrap-height LayoutParams is set explicitly.
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new SKUDetailViewHolder(v);
            } else if (viewType == 0) {
                View v = this.inflater.inflate(R.layout.xw_user_info_header, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new UserInfoHeaderViewHolder(v);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mListItems.get(position);
            // Anything that is not a SkuDetails, including the placeholder at index 0, counts as
            // the header type.
            return item instanceof SkuDetails ? 1 : 0;
        }

        /**
         * The holder's class, not the position, decides how a row is bound.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof SKUDetailViewHolder) {
                ((SKUDetailViewHolder) viewHolder).setData((SkuDetails) mListItems.get(position));
            } else if (viewHolder instanceof UserInfoHeaderViewHolder) {
                ((UserInfoHeaderViewHolder) viewHolder).updateUI();
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * Builds the HTML status for the header, with the tier read from AccountSyncService instead of
     * from the user object.
     */
    private String getVipExpiredDescString(App1_AppUser user) {
        String r = noVipDesc;
        if (user != null) {
            // The lifetime fragment applies to a super-tier account and also to a VIP account that
            // has no expiry date.
            if (AccountSyncService.isSuperVIP()) {
                r = lifetimeVipDesc;
            } else if (AccountSyncService.isVIP()) {
                Date expiredDate = user.getVIPExpiredDate();
                if (expiredDate != null) {
                    String formatterString = getResources().getString(R.string.hint_user_vip_status_expired_date_formatter);
                    // The pattern comes from a string resource, so the date format can vary by
                    // locale resources.
                    SimpleDateFormat format1 = new SimpleDateFormat(formatterString);
                    String dateString = format1.format(expiredDate);
                    r = goldVipExpiredPrefix + dateString + "</font>";
                } else {
                    r = lifetimeVipDesc;
                }
            }
        }

        return r;
    }

    /**
     * Setup runs asynchronously, and every step that follows runs in its completion callback, so
     * no billing call may come before that callback.
     */
    private void initBilling() {
        // The public key is passed to the helper, which uses it when it checks purchase
        // signatures.
        String base64EncodedPublicKey = PCVal.getEPK();
        billingHelper = new IabHelper(this, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(true);

        // Failure paths post 771, which shows an error toast and closes the page, except for
        // response code 2, which tries the Play Services resolution dialog.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    ToastUtil.showToast("result.getResponse() == SERVICE_VERSION_UPDATE_REQUIRED " + (result.getResponse() == 2));

                    if (result.getResponse() == 2) {
                        // The callback thread is not assumed, so the dialog is shown from the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                                int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
                                try {
                                    if (googleAPI.isUserResolvableError(result)) {
                                        googleAPI.getErrorDialog(XPayActivity.this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else
                        HermesEventBus.getDefault().post(XMessage.obtain(771));
                    return;
                }

                // The activity may have been destroyed while setup was running.
                if (billingHelper == null) {
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                    return;
                }

                // The receiver is registered only after setup succeeds, and onDestroy unregisters
                // it.
                broadcastReceiver = new IabBroadcastReceiver(XPayActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);

                try {
                    // This query first consumes owned items, and only after that does
                    // inventoryListener request the SKU details.
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                }
            }
        });
    }

    /**
     * The query consumes leftover in-app purchases and then asks for the display SKU details; a
     * failed query or a null inventory stops the chain with no event posted.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (billingHelper == null || result.isFailure() || inventory == null) return;

            // Only items of type "inapp" go on to consumption, and all other item types are
            // skipped.
            for (Purchase p : inventory.getAllPurchases()) {
                if (!p.getItemType().equals("inapp") || p == null) {
                    continue;
                }
                // shouldConsume returns true for every purchase, so every in-app item in the
                // inventory is consumed, and the payload check happens later in consumeListener.
                if (shouldConsume(p)) {
                    try {
                        billingHelper.consumeAsync(inventory.getPurchase(p.getSku()), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The details are requested right after the consume requests are issued, without
            // waiting for those requests to finish.
            doRequireSKUDetailList(skuConfig.getDisplaySKUList());
        }
    };

    /**
     * The payload is read but not used, and the result is always true.
     */
    boolean shouldConsume(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }


    /**
     * Runs after a successful consume: it checks the payload against the SKU and the pay UUID,
     * credits the account, shows the receipt, then saves a pay record.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (billingHelper == null || purchase == null || !result.isSuccess()) return;

            HashMap<String, String> map = new HashMap<>();
            // vertify fills map with values it takes from the payload, and doPaySuccess receives
            // that same map.
            if (PayLoadUtil.vertify(purchase.getDeveloperPayload(), purchase.getSku(), AccountSyncService.getPayUUID(), map)) {
                // The credit is applied before any UI work and whether or not the page is still
                // visible.
                AccountSyncService.doPaySuccess(skuCatalog.getSKUItemBySKU(purchase.getSku()), map);

                // The record is built and the dialog and toast are shown on the UI thread, because
                // the consume callback may run elsewhere.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BBPayRecord record = new BBPayRecord();
                        // The record ties the user id to the store order id and the SKU bought.
                        record.bid = AccountSyncService.getAppUser().getUid();
                        record.t_id = purchase.getOrderId();
                        record.type = purchase.getSku();

                        // The dialog is skipped once the activity is finishing, while the record
                        // is still cached and saved.
                        if (!isFinishing()) {
                            SKUItemV2 item = skuCatalog.getSKUItemBySKU(purchase.getSku());
                            String note = "";
                            if (item != null)
                                note = item.desc;
                            showPaySuccessTipDialog(record, note);
                        }

                        try {
                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_pay_success));

                            // The record is cached before the save and cleared from the cache in
                            // the save callback.
                            AccountSyncService.cachePayInfo(record);
                            record.save(new SaveListener<String>() {
                                @Override
                                public void done(String s, BmobException e) {
                                    // clearPayInfo runs whether or not the save reported a
                                    // BmobException.
                                    AccountSyncService.clearPayInfo(record);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }
    };


    /**
     * Turns the SKU detail query into event-bus results: 770 with the list stored under the shared
     * key on success, and 771 otherwise.
     */
    IabHelper.QueryInventoryFinishedListener skuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if (billingHelper == null || inv == null)
                HermesEventBus.getDefault().post(XMessage.obtain(771));
            else {
                if (result.isSuccess()) {
                    // The list travels through AppParamUtils and not in the message, so the key
                    // must match the one handleMessage pulls.
                    AppParamUtils.put("x_sku_detail_list", inv.getSkuDetailList());
                    HermesEventBus.getDefault().post(XMessage.obtain(770));
                } else {
                    HermesEventBus.getDefault().post(XMessage.obtain(771));
                }
            }
        }
    };

    /**
     * Re-runs the inventory pass so that purchases reported by broadcast are consumed and
     * credited.
     */
    @Override
    public void receivedBroadcast() {
        try {
            // An IabAsyncInProgressException is ignored, because the query already running will
            // cover the same inventory.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // a query is already running
        } catch (Exception e) {
            e.printStackTrace();
            HermesEventBus.getDefault().post(XMessage.obtain(771));
        }
    }


    /**
     * Returns true only when the query was started; a null helper returns false and posts no
     * event.
     */
    public boolean doRequireSKUDetailList(List<String> skuCodes) {
        boolean success = false;
        if (billingHelper != null) {
            try {
                // The true argument asks for item details, and skuCodes limits the query to the
                // configured display SKUs.
                billingHelper.queryInventoryAsync(true, skuCodes, null, skuDetailsListener);
                success = true;
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                HermesEventBus.getDefault().post(XMessage.obtain(771));
            }
        }

        return success;
    }


    /**
     * Completes a purchase started by buySku by consuming it, so consumeListener credits it and
     * the same SKU can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or cancelled purchase returns here silently, and no event or toast follows.
            if (billingHelper == null || result.isFailure()) return;

            String sku = purchase.getSku();
            // Only SKUs known to skuCatalog are consumed.
            if (skuCatalog.getSKUItemBySKU(sku) != null) {
                // Purchases of any type other than "inapp" are not consumed here.
                if (purchase.getItemType().equals("inapp")) {
                    try {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        billingHelper.disposeWhenFinished();
                    }
                    return;
                }
            }
        }
    };

    /**
     * PayLoadUtil builds the payload from the SKU and map, and consumeListener checks it with
     * PayLoadUtil.vertify once the item is consumed.
     */
    public void buySku(String skuDetailString, Map<String, String> map) {
        if (billingHelper == null) return;

        String payload = PayLoadUtil.payLoad(skuDetailString, map);
        try {
            // The result comes back through onActivityResult under the same request code.
            billingHelper.launchPurchaseFlow(this, skuDetailString, PLAY_SERVICES_RESOLUTION_REQUEST, purchaseListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            ToastUtil.showToast(getResources().getString(R.string.xw_tip_pay_error));
            e.printStackTrace();
        }
    }

    /**
     * Shows the store order id and the item's HTML description; the description row is hidden when
     * the note is empty.
     */
    public void showPaySuccessTipDialog(BBPayRecord record, String note) {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater inflat = LayoutInflater.from(getApplicationContext());
        View v = inflat.inflate(R.layout.wm_pay_success_tip_dialog, null);
        // Giving explicit params to setContentView keeps the content at full width, which a
        // parentless inflate would otherwise lose.
        dialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView t_id = (TextView) v.findViewById(R.id.txt_trade_no);
        t_id.setText(record.t_id);

        TextView description = (TextView) v.findViewById(R.id.txt_product_no);
        if (!TextUtils.isEmpty(note)) {
            description.setText(Html.fromHtml(note));
        } else
            description.setVisibility(View.GONE);

        TextView status = (TextView) v.findViewById(R.id.wm_hint_charge_success_tip);
        // The success tip text is read through XApp's resources and not this activity's.
        status.setText(Html.fromHtml(XApp.getInstance().getResources().getString(R.string.wm_hint_charge_success_tip)));

        View btn = v.findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);
        // The dialog window is stretched to the full width of the display.
        params.width = getWindowManager().getDefaultDisplay().getWidth();

        dialogWindow.setAttributes(params);
        // Showing a dialog on a finishing activity can throw, so the show is guarded here as well
        // as in the caller.
        if (!isFinishing())
            dialog.show();
    }
}
