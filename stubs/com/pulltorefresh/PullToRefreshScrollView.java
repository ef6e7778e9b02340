// Stands in for the pull-to-refresh library's PullToRefreshScrollView (not served in the Maven
// repositories used here). The app sets no refresh listener on it, so what it needs is the
// scrolling container: a ScrollView around the one child its layout gives it.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends ScrollView {
    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
