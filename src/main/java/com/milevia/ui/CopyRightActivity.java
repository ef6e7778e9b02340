package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBCopyRight;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.AppSettings;

import java.util.List;

public class CopyRightActivity extends BaseAppCompatActivity {

    private Handler mMainHandler = null;

    public static Intent Instance(Context context){
        Intent intent = new Intent(context, CopyRightActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings an existing
        // instance forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return  intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_copyright_act);
        mMainHandler = new Handler(Looper.getMainLooper());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.xw_title_left_item_copyright);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            e.printStackTrace();
        }

        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showLoading();
        BmobQuery<BBCopyRight> query = new BmobQuery<>();
        // Both where conditions must hold for a record to match.
        query.addWhereEqualTo("onLine", true);
        query.addWhereEqualTo("type", 1);
        query.findObjects(new FindListener<BBCopyRight>() {
            @Override
            public void done(List<BBCopyRight> list, BmobException e) {
                // The error argument is not checked. A failed or empty query leaves the text view
                // with its layout default, and only the first record is used if several match.
                if(list != null && !list.isEmpty()) {
                    BBCopyRight cr = list.get(0);
                    setData(cr);
                }
                dismissLoading();
            }
        });

    }

    public void setData(BBCopyRight cr){

        // Replaces the literal placeholder {$App} with the app name. replaceAll treats the
        // replacement as a pattern, so a '$' or '\' in the app name would be read as a group
        // reference or an escape.
        cr.content = cr.content.replaceAll("\\{\\$App\\}", getResources().getString(R.string.app_name));
        if(AppSettings.getInstance().isTransLanMode()) {
            // Applied only while the AppSettings trans-lan mode is on; the conversion runs before
            // the HTML is parsed.
            cr.content = ContentUtils.s2t(cr.content);
        }
        ((TextView)findViewById(R.id.txt_tip)).setText(Html.fromHtml(cr.content));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainHandler.removeCallbacks(null, null);
        mMainHandler = null;
    }

}
