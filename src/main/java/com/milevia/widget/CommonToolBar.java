/*
 * A bottom bar view that inflates a layout with a favourite button and rate-up and rate-down
 * counters, fills them from an IRateObject, and forwards taps to an OnItemListener. setData must
 * be called after construction: it stores the data and listener that the click handlers read at
 * tap time, and it sets each button's selected state and count. Rating is one-shot per item: once
 * either rate flag is set, both rate buttons only show a hint toast. After a listener call the
 * view re-reads the data object, so button state changes only if the listener updates that object.
 */
package com.milevia.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.utils.ContentUtils;
import com.onedrop.reader.R;
import com.milevia.xw.ui.util.ToastUtil;

public class CommonToolBar extends LinearLayout{
    /**
     * Both fields stay null until setData. The fav and rate-up handlers check listener first, so
     * taps before setData do nothing there.
     */
    OnItemListener listener;
    private IRateObject mData;
    /**
     * These are kept so the click handlers can refresh the counts after a rating call.
     */
    private TextView txtRateDown,txtRateUp;
    public CommonToolBar(Context context) {
        super(context);
        init(context);
    }

    public CommonToolBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommonToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public void setData(IRateObject data,OnItemListener listener){
        this.listener=listener;
        this.mData=data;
        // The selected state mirrors hasFaved here, and a later tap replaces it with doFav's
        // return value.
        findViewById(R.id.txt_fav).setSelected(mData.hasFaved());

        // This replaces the identical fav handler that init already set. Behaviour is the same
        // because both handlers read the fields at click time.
        findViewById(R.id.txt_fav).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonToolBar.this.listener!=null){
                    v.setSelected(CommonToolBar.this.listener.doFav(mData));
                }
            }
        });
        txtRateUp = (TextView) findViewById(R.id.txt_rateup);
        txtRateUp.setSelected(mData.hasRateUp());

        txtRateDown = (TextView) findViewById(R.id.txt_ratedown);
        txtRateDown.setSelected(mData.hasRateDown());

        // Counts pass through ContentUtils.formatNumber and then XMViewUtil.setText, which skips
        // empty strings and may convert text for the language mode.
        XMViewUtil.setText(txtRateUp, ContentUtils.formatNumber(mData.Rateup()));

        XMViewUtil.setText(txtRateDown,ContentUtils.formatNumber(mData.RateDown()));
    }
    private void init(Context context) {
        // Inflating with this view as root attaches the layout's children to this LinearLayout,
        // which is where findViewById then searches.
        LayoutInflater.from(context).inflate(R.layout.xw_common_item_bottom_bar,this);

        findViewById(R.id.txt_fav).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonToolBar.this.listener!=null){
                    v.setSelected(CommonToolBar.this.listener.doFav(mData));
                }
            }
        });

        findViewById(R.id.txt_rateup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonToolBar.this.listener!=null){
                    // Rate-down is checked first, so an item already rated down shows that hint
                    // even if rate-up is also set. Only an unrated item reaches the listener.
                    if(mData.hasRateDown()){
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_down));
                    }else if(mData.hasRateUp()){
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_up));
                    }else {
                        CommonToolBar.this.listener.doRateUp(mData);
                        // The listener's boolean result is ignored; selected state and count are
                        // re-read from mData. For example, if doRateUp raises Rateup from 9 to 10
                        // and sets hasRateUp, the button turns selected and shows
                        // formatNumber(10).
                        v.setSelected(mData.hasRateUp());
                        XMViewUtil.setText(txtRateUp,ContentUtils.formatNumber(mData.Rateup()));
                    }
                }
            }
        });

        findViewById(R.id.txt_ratedown).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike rate-up, the flags are read before the listener check, so setData must
                // have run before this button can be tapped.
                if(mData.hasRateDown()){
                    ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_down));
                }else if(mData.hasRateUp()){
                    ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_up));
                } else if(CommonToolBar.this.listener!=null){
                    CommonToolBar.this.listener.doRateDown(mData);
                    v.setSelected(mData.hasRateDown());
                    XMViewUtil.setText(txtRateDown,ContentUtils.formatNumber(mData.RateDown()));
                }
            }
        });
    }
    /**
     * This view reads only hasRateUp, hasRateDown, Rateup, RateDown and hasFaved; it never calls
     * setRateUp or setRateDown.
     */
    public interface IRateObject{
        boolean hasRateUp();
        boolean hasRateDown();
        int Rateup();
        int RateDown();
        void setRateUp();
        void setRateDown();

        boolean hasFaved();
    }
    /**
     * Only doFav's result is used, as the fav button's new selected state. doShare is not called
     * by this view.
     */
    public interface OnItemListener {
        void doShare(IRateObject obj);

        boolean doRateDown(IRateObject obj);

        boolean doRateUp(IRateObject obj);

        boolean doFav(IRateObject obj);
    }
}
