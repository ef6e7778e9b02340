/*
 * A book-store home screen fragment that fills several sections of book tiles from one HomeData
 * object. onCreateView inflates the layout once and caches it in contentView. On every call it
 * hands homeData to setData, which copies each book list and draws a random subset of entries into
 * the matching tile views. The shuffle buttons wired in initView rerun one section's draw against
 * the same homeData, while the rank tiles and list buttons start other activities. fetchData sets
 * the LOADING state and then calls loadData, and the network-error retry reaches that path with
 * mRefreshType set to REFRESH.
 */
package com.milevia.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.HomeData;
import com.onedrop.reader.R;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XApp;
import com.milevia.ui.X_BookListActivity;
import com.milevia.ui.X_CoolWebSiteActivity;
import com.milevia.ui.X_JJWebSiteActivity;
import com.milevia.widget.XMViewUtil;
import com.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

public class Tab1JingXuanFragment extends BaseFragment {
    /**
     * Tells a full reload apart from appending; within this class only REFRESH is ever assigned to
     * mRefreshType.
     */
    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    /**
     * State codes accepted by setState; fetchData passes LOADING before it starts loadData.
     */
    private static final int LOADING = 0x01;
    private static final int LOADING_COMPLETED = 0x02;
    private static final int LOADING_FAILED = 0x03;
    private static final int NORMAL = 0x04;
    /**
     * Shared source for every section. setData replaces it and the pick methods copy its lists.
     * The recommend button reads dhdzkList from it at click time, so it sees whatever object was
     * assigned last.
     */
    HomeData homeData = HomeData.newDefault();
    /**
     * Root view kept across onCreateView calls, so the layout is inflated and initView wires
     * listeners only once per fragment instance.
     */
    private View contentView;
    private LoadingLayout mLoadingLayout;
    private PullToRefreshScrollView mScrollView;
    private EmptyViewLayout mEmptyViewLayout;
    private RefreshType mRefreshType = RefreshType.REFRESH;
    Map<String, Object> extraData = new HashMap<>();

    private NetworkErrorLayout mNetworkErrLayout;

    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On first creation, inflate, look up the state layouts, hook the retry, then bind the
        // tile views; initView must come after inflation because every lookup goes through
        // contentView.
        if (contentView == null)
        {
            contentView = inflater.inflate(R.layout.wm_fragment_jingxuan, container, false);
            mScrollView = (PullToRefreshScrollView)contentView.findViewById(R.id.pull_refresh_list);
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            // A retry from the network-error view forces a full reload rather than a page append,
            // then starts the same fetch path as any other load.
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
            initView();
        }
        else
        {
            // reuse the cached view: detach it from its old parent first
            ViewGroup group = (ViewGroup)contentView.getParent();
            if (group != null)
            {
                group.removeView( contentView);
            }
        }

        // Runs on both branches, so each time the view is created or reattached, all sections are
        // redrawn with a fresh random pick from the current homeData.
        setData(homeData);
        return contentView;
    }

    private View txtBoyHyH;
    private View txtGirlHyH;
    private View txtBlHyH;
    private View txtLoveMore;
    private View txtRecommendHyH;

    private TextView txtRank1;
    private TextView txtRank2;
    private TextView txtRank3;
    private TextView txtRank4;
    
    private View txtJingDianHyH;
    
    /**
     * Resolves each clickable header and tile from contentView into fields. The pick methods
     * dereference these fields, so none of them may run before this method has.
     */
    private void initView() {
        txtBoyHyH = contentView.findViewById(R.id.btn_boyhyh);
        txtGirlHyH = contentView.findViewById(R.id.btn_girlhyh);
        txtBlHyH = contentView.findViewById(R.id.btn_gamehyh);
        txtLoveMore = contentView.findViewById(R.id.btn_lovemore);
        txtRecommendHyH = contentView.findViewById(R.id.txt_recommend_djdzk);
        txtJingDianHyH = contentView.findViewById(R.id.btn_jingdianhyh);

        // Each shuffle button reruns only its own section's draw, giving a new random trio from
        // the same list without reloading any data.
        txtBoyHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBoyTJ();
            }
        });
        txtGirlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGirlTJ();
            }
        });
        txtBlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGameTJ();
            }
        });
        txtJingDianHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setJingDianTJ();
            }
        });

        // These two buttons open the book list screen through two different Instance overloads;
        // the recommend one passes the whole dhdzkList instead of string arguments.
        txtLoveMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "WMLove", "爽文连连看", "-rateUp", null));
            }
        });
        txtRecommendHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "重磅推荐", homeData.dhdzkList));
            }
        });

        txtRank1 = (TextView)contentView.findViewById(R.id.txt_rank1);
        txtRank2 = (TextView)contentView.findViewById(R.id.txt_rank2);
        txtRank3 = (TextView)contentView.findViewById(R.id.txt_rank3);
        txtRank4 = (TextView)contentView.findViewById(R.id.txt_rank4);

        // In the rank tiles, the first two open the book list screen with different argument sets
        // and the last two open separate web-site activities; setRankData sets their labels and
        // covers later.
        txtRank1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "WMNewest", "更新榜", "-updateDate", "最后更新："));
            }
        });
        txtRank2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "WMNewBook", "新书榜", "-updateDate", "上榜时间："));
            }
        });

        txtRank3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_JJWebSiteActivity.Instance(XApp.getInstance())); 
            }
        });

        txtRank4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(), XApp.getInstance().isFF)); 
            }
        });
        // The shuffle sections have three tiles each, and the two fixed grids have six and five;
        // each count must match how many entries the corresponding pick method removes.
        boyHyhBook1 = (SimpleBookItemView)contentView.findViewById(R.id.s_base_book_1);
        boyHyhBook2 = (SimpleBookItemView)contentView.findViewById(R.id.s_base_book_2);
        boyHyhBook3 = (SimpleBookItemView)contentView.findViewById(R.id.s_base_book_3);

        girlHyhBook1 = (SimpleBookItemView)contentView.findViewById(R.id.ss_base_book_1);
        girlHyhBook2 = (SimpleBookItemView)contentView.findViewById(R.id.ss_base_book_2);
        girlHyhBook3 = (SimpleBookItemView)contentView.findViewById(R.id.ss_base_book_3);

        gameHyhBook1 = (SimpleBookItemView)contentView.findViewById(R.id.sss_base_book_1);
        gameHyhBook2 = (SimpleBookItemView)contentView.findViewById(R.id.sss_base_book_2);
        gameHyhBook3 = (SimpleBookItemView)contentView.findViewById(R.id.sss_base_book_3);

        jingDianHyhBook1 = (SimpleBookItemView)contentView.findViewById(R.id.ssss_base_book_1);
        jingDianHyhBook2 = (SimpleBookItemView)contentView.findViewById(R.id.ssss_base_book_2);
        jingDianHyhBook3 = (SimpleBookItemView)contentView.findViewById(R.id.ssss_base_book_3);
        
        loveBookBaseItemView1 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_1);
        loveBookBaseItemView2 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_2);
        loveBookBaseItemView3 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_3);
        loveBookBaseItemView4 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_4);
        loveBookBaseItemView5 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_5);
        loveBookBaseItemView6 = (BaseBookItemView)contentView.findViewById(R.id.love_base_book_6);

        djdzkBaseItemView1 = (BaseBookItemView)contentView.findViewById(R.id.v_base_book_11);
        djdzkBaseItemView2 = (BaseBookItemView)contentView.findViewById(R.id.v_base_book_12);
        djdzkBaseItemView3 = (BaseBookItemView)contentView.findViewById(R.id.v_base_book_13);
        djdzkBaseItemView4 = (BaseBookItemView)contentView.findViewById(R.id.v_base_book_14);
        djdzkBaseItemView5 = (BaseBookItemView)contentView.findViewById(R.id.v_base_book_15);
    }

    // picks three random distinct books from the list
    private void setBoyTJ() {
        // Works on a copy, so the removals never shrink homeData.boyRecommends. Removing each
        // chosen index keeps the three positions different: with ten entries, nextInt(10) might
        // give 4, then nine remain and nextInt(9) chooses among the rest. The list needs at least
        // three entries, since nextInt(0) throws IllegalArgumentException.
        List<BBNovel> lists = new ArrayList<>(homeData.boyRecommends);
        // A new clock-seeded generator is built on each call, so two draws seeded in the same
        // millisecond produce the same index sequence.
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        boyHyhBook1.setData(book1);
        boyHyhBook2.setData(book2);
        boyHyhBook3.setData(book3);
    }

    private SimpleBookItemView boyHyhBook1;
    private SimpleBookItemView boyHyhBook2;
    private SimpleBookItemView boyHyhBook3;

    private SimpleBookItemView girlHyhBook1;
    private SimpleBookItemView girlHyhBook2;
    private SimpleBookItemView girlHyhBook3;
    private void setGirlTJ() {
        // Same draw as setBoyTJ over girlRecommends. The copy here is a LinkedList, which changes
        // only how remove reaches the index, not which entries are picked.
        List<BBNovel> lists = new LinkedList<>(homeData.girlRecommends);
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        girlHyhBook1.setData(book1);
        girlHyhBook2.setData(book2);
        girlHyhBook3.setData(book3);
    }

    private SimpleBookItemView jingDianHyhBook1;
    private SimpleBookItemView jingDianHyhBook2;
    private SimpleBookItemView jingDianHyhBook3;
    private void setJingDianTJ() {
        // Same three-pick draw over homeData.jingdian, which likewise needs at least three
        // entries.
        List<BBNovel> lists = new ArrayList<>(homeData.jingdian);
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        jingDianHyhBook1.setData(book1);
        jingDianHyhBook2.setData(book2);
        jingDianHyhBook3.setData(book3);
    }

    private SimpleBookItemView gameHyhBook1;
    private SimpleBookItemView gameHyhBook2;
    private SimpleBookItemView gameHyhBook3;
    private void setGameTJ() {
        // Fills the btn_gamehyh section from blRecommends with the same three-pick draw; at least
        // three entries are required.
        List<BBNovel> lists = new ArrayList<>(homeData.blRecommends);
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        gameHyhBook1.setData(book1);
        gameHyhBook2.setData(book2);
        gameHyhBook3.setData(book3);
    }

    private BaseBookItemView  loveBookBaseItemView1;
    private BaseBookItemView loveBookBaseItemView2;
    private BaseBookItemView loveBookBaseItemView3;
    private BaseBookItemView loveBookBaseItemView4;
    private BaseBookItemView loveBookBaseItemView5;
    private BaseBookItemView loveBookBaseItemView6;

    private void setLoveData() {
        // Six-pick version of the draw over jqnnList for the six fixed grid tiles. With only five
        // entries, the list is empty before the sixth pick and nextInt(0) throws.
        List<BBNovel> lists = new ArrayList<>(homeData.jqnnList);
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book4 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book5 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book6 = lists.remove(rand.nextInt(lists.size()));

        loveBookBaseItemView1.setData(book1);
        loveBookBaseItemView2.setData(book2);
        loveBookBaseItemView3.setData(book3);
        loveBookBaseItemView4.setData(book4);
        loveBookBaseItemView5.setData(book5);
        loveBookBaseItemView6.setData(book6);
    }

    private BaseBookItemView djdzkBaseItemView1;
    private BaseBookItemView djdzkBaseItemView2;
    private BaseBookItemView djdzkBaseItemView3;
    private BaseBookItemView djdzkBaseItemView4;
    private BaseBookItemView djdzkBaseItemView5;
    private void setDJDZKData() {
        // Five-pick draw over dhdzkList, the same list the recommend button passes whole to the
        // book list screen; at least five entries are required.
        List<BBNovel> lists = new ArrayList<>(homeData.dhdzkList);
        Random rand = new Random(System.currentTimeMillis());
        BBNovel book1 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book2 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book3 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book4 = lists.remove(rand.nextInt(lists.size()));
        BBNovel book5 = lists.remove(rand.nextInt(lists.size()));

        djdzkBaseItemView1.setData(book1);
        djdzkBaseItemView2.setData(book2);
        djdzkBaseItemView3.setData(book3);
        djdzkBaseItemView4.setData(book4);
        djdzkBaseItemView5.setData(book5);
    }

    private void setRankData() {
        // The rank tiles get fixed labels and bundled drawable covers. Unlike the other sections,
        // they use no homeData and look their cover views up on each call, so the result is
        // identical every time.
        XMViewUtil.setText(txtRank1, "更新榜");
        XMViewUtil.setCoverData((FrescoImageView)contentView.findViewById(R.id.iv_rank1), R.drawable.rank_bg_004);

        XMViewUtil.setText(txtRank2, "新书榜");
        XMViewUtil.setCoverData((FrescoImageView)contentView.findViewById(R.id.iv_rank2), R.drawable.rank_bg_003);

        XMViewUtil.setText(txtRank3, "言情馆");
        XMViewUtil.setCoverData((FrescoImageView)contentView.findViewById(R.id.iv_rank3), R.drawable.rank_bg_001);

        XMViewUtil.setText(txtRank4, "爽文馆");
        XMViewUtil.setCoverData((FrescoImageView)contentView.findViewById(R.id.iv_rank4), R.drawable.rank_bg_002);
    }

    private void setData(HomeData data) {
        // Stores the argument before drawing, so later clicks read the same object. A null
        // argument leaves homeData null and skips every section, keeping whatever the tiles showed
        // before.
        this.homeData = data;
        if (this.homeData != null) {
            setBoyTJ();
            setGameTJ();
            setGirlTJ();
            setLoveData();
            setDJDZKData();
            setRankData();
            setJingDianTJ();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void fetchData() {
        // setState receives LOADING before loadData runs, so any loading display is already in
        // place when the load begins.
        setState(LOADING);

        loadData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setState(int state) {
    }

    /**
     * Protected so a subclass can supply the request; in this class it is called only from
     * fetchData.
     */
    protected void loadData() {
    }
}
