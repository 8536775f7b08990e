/*
 * Adds spacing around RecyclerView items. Horizontal layouts get space on all four sides;
 * otherwise each item gets space below, and only the first item also gets space above, so
 * neighbouring items are one gap apart, not two.
 */
package co.quanetro.apputils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {
    boolean isHorizontalLayout;
    /**
     * Pixel amount written into the Rect offsets.
     */
    int space;

    public CustomItemDecoration(int space) {
        this.space = space;
    }

    public CustomItemDecoration(int space, boolean isHorizontalLayout) {
        this.space = space;
        this.isHorizontalLayout = isHorizontalLayout;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (this.isHorizontalLayout) {
            outRect.bottom = this.space;
            outRect.right = this.space;
            outRect.left = this.space;
            outRect.top = this.space;
            return;
        }
        outRect.bottom = this.space;
        // A view being removed reports NO_POSITION (-1) and so gets no top space.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = this.space;
        } else {
            outRect.top = 0;
        }
    }
}
