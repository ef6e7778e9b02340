// Stands in for com.nalan.swipeitem's DividerItemDecoration (not served in the Maven repositories
// used here): the theme's list divider between rows, as drawn by the support library's own
// DividerItemDecoration (served, recyclerview-v7 28.0.0). Orientation 1 is vertical.
package com.nalan.swipeitem;

import android.content.Context;

public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
