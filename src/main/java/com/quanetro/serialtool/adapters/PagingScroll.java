/*
 * Abstract RecyclerView scroll listener that triggers paging when the last item comes into view.
 * On every scroll event it reads the child count, item count and first visible position from the
 * LinearLayoutManager it was given. It calls loadMoreItems only when the subclass reports that no
 * load is running and the last page has not been reached.
 */
package com.quanetro.serialtool.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PagingScroll extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;

    /**
     * Supports only LinearLayoutManager.
     */
    public PagingScroll(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        if (!isLoading() && !isLastPage()) {
            // Example: 10 items, first visible at 6 and 4 visible gives 6 + 4 >= 10, so it loads.
            // The >= 0 check skips the -1 that findFirstVisibleItemPosition returns when nothing
            // is laid out.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0) {
                loadMoreItems();
            }
        }
    }

    /**
     * Called on the scroll callback while the end stays visible, so a subclass should make
     * isLoading return true before returning here or it may be called repeatedly.
     */
    protected abstract void loadMoreItems();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
