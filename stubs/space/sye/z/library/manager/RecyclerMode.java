// Stands in for space.sye.z.library (RefreshRecyclerView, not served in the Maven repositories
// used here): which refresh gestures a RefreshRecyclerView offers.
package space.sye.z.library.manager;

public enum RecyclerMode {
    /** neither refresh */
    NONE,
    /** pull-down refresh only */
    TOP,
    /** pull-down refresh and load-more at the bottom */
    BOTH
}
