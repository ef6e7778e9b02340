// Stands in for space.sye.z.library's RefreshRecyclerView (not served in the Maven repositories
// used here): a real RecyclerView (real()) inside ultra-ptr's pull-to-refresh frame (served,
// in.srain.cube:ultra-ptr 1.0.11). Pulling the list down at its top reports onPullDown; in
// RecyclerMode.BOTH, scrolling down to the last row shows a load-more row and reports onLoadMore.
// onRefreshCompleted ends both.
package space.sye.z.library;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;

public class RefreshRecyclerView extends PtrClassicFrameLayout {
    private final RecyclerView recyclerView;
    private RecyclerMode mode = RecyclerMode.NONE;
    private OnBothRefreshListener listener;
    private boolean loadingMore;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setId(View.generateViewId());
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(recyclerView, new PtrFrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = recyclerView;
        setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return mode != RecyclerMode.NONE && !loadingMore && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (listener != null) listener.onPullDown();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0 && mode == RecyclerMode.BOTH && !loadingMore && !isRefreshing() && listener != null && atLastRow()) {
                    loadingMore = true;
                    // not from inside the scroll: the adapter may not change while the list scrolls
                    rv.post(() -> {
                        RefreshRecyclerViewAdapter adapter = adapter();
                        if (adapter != null) adapter.setLoadingMore(true);
                        listener.onLoadMore();
                    });
                }
            }
        });
    }

    /** The RecyclerView inside. */
    public RecyclerView real() {
        return recyclerView;
    }

    public void setMode(RecyclerMode mode) {
        this.mode = mode;
    }

    public void setOnBothRefreshListener(OnBothRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends a pull-down refresh or a load-more. */
    public void onRefreshCompleted() {
        if (isRefreshing()) refreshComplete();
        if (loadingMore) {
            loadingMore = false;
            RefreshRecyclerViewAdapter adapter = adapter();
            if (adapter != null) adapter.setLoadingMore(false);
        }
    }

    /**
     * The ptr frame moves its header in steps that post themselves again at once; run each step on
     * the next frame instead, so the step sees time pass (Robolectric's looper would otherwise
     * repeat the same step forever).
     */
    @Override
    public boolean post(Runnable action) {
        postOnAnimation(action);
        return true;
    }

    /** The list scrolls, not the frame: (0, 0) is the list's top. */
    @Override
    public void scrollTo(int x, int y) {
        if (recyclerView == null) {
            super.scrollTo(x, y);
        } else if (x == 0 && y == 0) {
            recyclerView.scrollToPosition(0);
        } else {
            recyclerView.scrollBy(x - recyclerView.computeHorizontalScrollOffset(), y - recyclerView.computeVerticalScrollOffset());
        }
    }

    private RefreshRecyclerViewAdapter adapter() {
        RecyclerView.Adapter<?> a = recyclerView.getAdapter();
        return a instanceof RefreshRecyclerViewAdapter ? (RefreshRecyclerViewAdapter) a : null;
    }

    private boolean atLastRow() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        RecyclerView.Adapter<?> a = recyclerView.getAdapter();
        if (!(lm instanceof LinearLayoutManager) || a == null) return !recyclerView.canScrollVertically(1);
        return ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= a.getItemCount() - 1;
    }
}
