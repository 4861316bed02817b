/* Stand-in for recyclerview-v7's GridLayoutManager (see RecyclerView here): the number of columns of the grid. */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    /**
     * No check here; GridLayoutManager throws on a span count below 1.
     */
    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }
}
