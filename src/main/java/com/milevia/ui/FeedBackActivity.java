/*
 * Lists this device's past feedback questions with their replies, and submits new questions
 * through Bmob. History is queried by the BID "dd:" plus the installation id and gathered in
 * mHistoryFeedBacks. updateView sorts that list newest first for FeedBackAdapter. Submitting
 * checks the length, treats a question equal to an existing one as a repeat that only moves the
 * old entry to the top, and otherwise saves it and adds it to the list. Opening the screen also
 * clears the user's hasNewReply flag.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.ft.core.activity.BaseAppCompatActivity;
import com.onedrop.reader.R;
import com.milevia.firebase.FeedBack;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.xw.ui.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FeedBackActivity extends BaseAppCompatActivity {

    private ListView mListView;
    private FeedBackAdapter mAdapter;
    /**
     * Shared by the adapter and both Bmob callbacks; updateView sorts it in place before each
     * redraw.
     */
    private final List<FeedBack> mHistoryFeedBacks = new LinkedList<>();
    /**
     * Built when the class is loaded, from a resource pattern, so XApp must already be
     * initialised; it formats the reply date in each row.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(XApp.getInstance().getResources().getString(R.string.txt_reply_data_format));

    public static Intent Instance(Context context){
        Intent intent = new Intent(context, FeedBackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return  intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_act_feedback_layout);
        StatusBarCompat.compat(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_act_title_feedback);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }
        mListView = (ListView)findViewById(R.id.content_list);
        mAdapter = new FeedBackAdapter();
        mListView.setAdapter(mAdapter);

        // Draws the list, empty at this point, before the query returns.
        updateView();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showLoading();
        BmobQuery<FeedBack> query = new BmobQuery<>();
        // Only feedback tagged with this installation's id is fetched, and at most 100 entries.
        query.addWhereEqualTo("BID", "dd:"+new BmobInstallation().getInstallationId());
        query.setLimit(100);
        // The server returns entries in ascending order, but updateView sorts them again, newest
        // first.
        query.order("questionDate");
        query.findObjects(new FindListener<FeedBack>() {
            @Override
            public void done(List<FeedBack> list, BmobException e) {
                dismissLoading();
                // On error the list is left as it is, and the toast shows the exception message or
                // a fallback string when that message is empty.
                if(e != null){
                    String msg = e.getLocalizedMessage();
                    ToastUtil.showToast(TextUtils.isEmpty(msg)?getResources().getString(R.string.ft_hint_get_feedbacklist_error):msg);
                }else{
                    // Appended without clearing, which is fine because this query runs once per
                    // onCreate.
                    mHistoryFeedBacks.addAll(list);
                    updateView();
                }
            }
        });

        findViewById(R.id.btn_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextView questionView = (TextView)findViewById(R.id.txt_question_content);
                final String text = questionView.getText().toString().trim();
                // The check runs on the trimmed text, so "  abcd  " (4 characters) is rejected and
                // "abcde" is accepted.
                if(TextUtils.isEmpty(text) || text.length() < 5){
                    ToastUtil.showToast(getResources().getString(R.string.hint_tip_question_content_short));
                    return;
                }

                final FeedBack feedBack = FeedBack.getNewFeedBack();
                feedBack.setQuestContent(text);
                // Depends on FeedBack's equality. On a repeat, nothing is saved; the existing
                // entry's questionDate is set to now, so the re-sort moves it to the top.
                if(mHistoryFeedBacks.contains(feedBack)){
                    FeedBack f = mHistoryFeedBacks.get(mHistoryFeedBacks.indexOf(feedBack));
                    f.questionDate = System.currentTimeMillis();
                    updateView();
                    ToastUtil.showToast(getResources().getString(R.string.hint_tip_question_content_repeat));
                    return;
                }

                showLoading(getResources().getString(R.string.hint_subing));
                feedBack.save(new SaveListener<String>() {
                    @Override
                    public void done(String s, BmobException e)
                    {
                        // Added and the input cleared whether or not the save succeeded; only the
                        // toast text differs on error.
                        mHistoryFeedBacks.add(feedBack);
                        dismissLoading();
                        questionView.setText("");
                        updateView();
                        String txt = getResources().getString(R.string.hint_new_feedback_tip);
                        if(e != null)
                        {
                            txt = getResources().getString(R.string.hint_new_feedback_error);
                        }
                        ToastUtil.showToast(txt);
                    }
                });
            }
        });

        // Clears hasNewReply both on the state object's field and through setValue, then asks XApp
        // to apply the updated user state.
        XApp.getInstance().getAppUserState().hasNewReply = false;
        XApp.getInstance().getAppUserState().setValue("hasNewReply", false);
        XApp.getInstance().updateUserAppState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void updateView(){
        Collections.sort(mHistoryFeedBacks, new Comparator<FeedBack>() {
            @Override
            public int compare(FeedBack lhs, FeedBack rhs) {
                // Descending by questionDate, using comparisons so that long values cannot
                // overflow. Example: dates 10 and 20 give compare(10, 20) = 1, so 20 is listed
                // first.
                return lhs.questionDate > rhs.questionDate ? -1:(lhs.questionDate == rhs.questionDate?0:1);
            }
        });
        // Setting the adapter again makes the ListView rebuild its rows from the start.
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private class FeedBackAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mHistoryFeedBacks.size();
        }

        @Override
        public FeedBack getItem(int position) {
            return mHistoryFeedBacks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated once and then reused; the ViewHolder stored as the tag avoids
            // repeated findViewById calls.
            if(convertView == null){
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.ft_feedback_list_item_layout, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();
            holder.setData(getItem(position));
            return convertView;
        }

        private class ViewHolder{

            TextView questionText;
            TextView replyText;
            TextView replyDateText;
            View  replyLayout;

            ViewHolder(View c){
                replyLayout = c.findViewById(R.id.v_reply);
                questionText = (TextView)c.findViewById(R.id.txt_question_content);
                replyText = (TextView)c.findViewById(R.id.txt_reply_content);
                replyDateText = (TextView)c.findViewById(R.id.txt_reply_date);
            }

            public void setData(FeedBack feedBack){

                // Entries without question text are not bound at all.
                if(feedBack == null || TextUtils.isEmpty(feedBack.questContent))
                    return;
                final String questionContent = feedBack.questContent;
                questionText.setText(questionContent);
                // The reply block is hidden when there is no reply, and shown with the text
                // otherwise.
                if(TextUtils.isEmpty(feedBack.reply)){
                    replyLayout.setVisibility(View.GONE);
                }else{
                    replyText.setText(feedBack.reply);
                    replyLayout.setVisibility(View.VISIBLE);
                }

                // Falls back to the current time when getUpdatedAt does not parse as "yyyy-MM-dd
                // HH:mm:ss"; the result is then re-formatted with the resource pattern.
                Date d = new Date(System.currentTimeMillis());
                try {
                    d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(feedBack.getUpdatedAt());
                }catch(Exception e){e.printStackTrace();}
                replyDateText.setText(dateFormat.format(d));
            }
        }
    }



}
