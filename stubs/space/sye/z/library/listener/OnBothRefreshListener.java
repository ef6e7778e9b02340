// Stands in for space.sye.z.library (RefreshRecyclerView, not served in the Maven repositories
// used here): what a RefreshRecyclerView reports for its two refresh gestures.
package space.sye.z.library.listener;

public interface OnBothRefreshListener {
    /** the list was pulled down at its top */
    void onPullDown();

    /** the list was scrolled to its last row */
    void onLoadMore();
}
