// Stand-in for the support library's LinearLayoutManager (com.android.support:recyclerview-v7), which the registry here does
// not serve: positions of the stand-in RecyclerView, a platform ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row lying wholly inside the list's padded area, or NO_POSITION when none does. */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
            View child = recyclerView.getChildAt(i);
            if ((child.getTop() >= top) && (child.getBottom() <= bottom)) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }
}
