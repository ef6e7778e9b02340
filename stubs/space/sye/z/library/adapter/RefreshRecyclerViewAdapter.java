// Stands in for space.sye.z.library (RefreshRecyclerView, not served in the Maven repositories
// used here): wraps the app's adapter with header views above its rows and a load-more row
// below them, and reports row clicks by the app adapter's own positions.
package space.sye.z.library.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class RefreshRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, int position);
    }

    private static final int TYPE_HEADER = Integer.MIN_VALUE / 2, TYPE_FOOTER = Integer.MIN_VALUE / 2 - 1;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> inner;
    private final List<View> headers;
    private OnItemClickListener onItemClickListener;
    private boolean loadingMore;

    @SuppressWarnings("unchecked")
    public RefreshRecyclerViewAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter, List<View> headers) {
        this.inner = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        this.headers = new ArrayList<>(headers);
        setHasStableIds(false);
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start + headerCount(), count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start + headerCount(), count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + headerCount(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + headerCount(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                for (int i = 0; i < count; i++) notifyItemMoved(from + headerCount() + i, to + headerCount() + i);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Shows or hides the load-more row below the app's rows. */
    public void setLoadingMore(boolean loading) {
        if (loading == loadingMore) return;
        loadingMore = loading;
        int pos = headerCount() + inner.getItemCount();
        if (loading) notifyItemInserted(pos);
        else notifyItemRemoved(pos);
    }

    public int headerCount() {
        return headers.size();
    }

    @Override
    public int getItemCount() {
        return headerCount() + inner.getItemCount() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) return TYPE_HEADER + 1 + position;
        int p = position - headerCount();
        return p < inner.getItemCount() ? inner.getItemViewType(p) : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            FrameLayout footer = new FrameLayout(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.addView(new ProgressBar(parent.getContext()), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return new RecyclerView.ViewHolder(footer) { };
        }
        if (viewType > TYPE_HEADER && viewType <= TYPE_HEADER + headerCount()) {
            View header = headers.get(viewType - TYPE_HEADER - 1);
            if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) { };
        }
        final RecyclerView.ViewHolder holder = inner.onCreateViewHolder(parent, viewType);
        if (onItemClickListener != null && !holder.itemView.hasOnClickListeners()) { // the app's own row listener wins
            holder.itemView.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition() - headerCount();
                if (pos >= 0 && pos < inner.getItemCount()) onItemClickListener.onItemClick(holder, pos);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int p = position - headerCount();
        if (p >= 0 && p < inner.getItemCount()) inner.onBindViewHolder(holder, p);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        int type = holder.getItemViewType();
        if (type != TYPE_FOOTER && !(type > TYPE_HEADER && type <= TYPE_HEADER + headerCount())) inner.onViewRecycled(holder);
    }
}
