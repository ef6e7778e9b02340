// Stands in for space.sye.z.library (RefreshRecyclerView, not served in the Maven repositories
// used here): wires the app's adapter, layout manager, header views, mode and listeners into a
// RefreshRecyclerView.
package space.sye.z.library.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;

public class RecyclerViewManager {
    private final RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;
    private final RecyclerView.LayoutManager layoutManager;
    private final List<View> headers = new ArrayList<>();
    private RecyclerMode mode = RecyclerMode.NONE;
    private OnBothRefreshListener onBothRefreshListener;
    private RefreshRecyclerViewAdapter.OnItemClickListener onItemClickListener;

    private RecyclerViewManager(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter, RecyclerView.LayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    public static RecyclerViewManager with(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter, RecyclerView.LayoutManager layoutManager) {
        return new RecyclerViewManager(adapter, layoutManager);
    }

    public RecyclerViewManager setMode(RecyclerMode mode) {
        this.mode = mode;
        return this;
    }

    public RecyclerViewManager addHeaderView(View header) {
        headers.add(header);
        return this;
    }

    public RecyclerViewManager setOnBothRefreshListener(OnBothRefreshListener listener) {
        this.onBothRefreshListener = listener;
        return this;
    }

    public RecyclerViewManager setOnItemClickListener(RefreshRecyclerViewAdapter.OnItemClickListener listener) {
        this.onItemClickListener = listener;
        return this;
    }

    public RecyclerViewManager into(RefreshRecyclerView view, Context context) {
        RefreshRecyclerViewAdapter wrapper = new RefreshRecyclerViewAdapter(adapter, headers);
        wrapper.setOnItemClickListener(onItemClickListener);
        view.real().setLayoutManager(layoutManager);
        view.real().setAdapter(wrapper);
        view.setMode(mode);
        view.setOnBothRefreshListener(onBothRefreshListener);
        return this;
    }
}
