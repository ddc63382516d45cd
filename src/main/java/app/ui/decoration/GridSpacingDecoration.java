/*
 * Item decoration that spreads a fixed spacing evenly over the columns of a grid.
 */
package app.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Equal gaps between a grid's cells; with includeEdge, the same gaps around its edges. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final int topBottomPadding;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, int topBottomPadding,
                                 boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.topBottomPadding = topBottomPadding;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Spans are assumed to be one cell each, so the column is the position modulo spanCount.
        int column = position % spanCount;
        if (includeEdge) {
            // Each cell gives up its share of the spacing. With spanCount 2 and spacing 16, column
            // 0 gets left 16 and right 8, and column 1 gets left 8 and right 16. Edges are 16 and
            // the middle gap is 8 + 8.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets top padding. Every row gets bottom padding, so row gaps
            // equal topBottomPadding.
            outRect.top = position < spanCount ? topBottomPadding : 0;
            outRect.bottom = topBottomPadding;
        } else {
            // With spanCount 2 and spacing 16, column 0 gets left 0 and right 8, and column 1 gets
            // left 8 and right 0. The outer edges are 0 and the middle gap is 16.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Rows after the first get top padding as the gap between rows. There is none above
            // the first row or below the last.
            outRect.top = position >= spanCount ? topBottomPadding : 0;
        }
    }
}
