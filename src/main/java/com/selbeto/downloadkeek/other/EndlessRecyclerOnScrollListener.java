/*
 * Watches the scrolling of a list laid out by a LinearLayoutManager and calls the subclass's
 * onLoadMore with a rising page number when the end comes near. previousTotal, loading and
 * current_page carry state from one scroll event to the next.
 */
package com.selbeto.downloadkeek.other;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.selbeto.downloadkeek.fragment.FrgntFiles;

/**
 * Asks for the next page once the last visible item comes within FrgntFiles.VISIBLE_THRESHOLD of
 * the end of the list. A page is asked for once, until the list has grown.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    /**
     * Starts true, so the first event that sees any items only clears it here and may then ask for
     * page 1 in the same call. With an empty list nothing is cleared.
     */
    private boolean loading = true;
    private int current_page = 0;
    private LinearLayoutManager mLinearLayoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int totalItemCount = mLinearLayoutManager.getItemCount();
        int lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();

        // A longer list means the page asked for has arrived; a shorter one means it was reset.
        if (totalItemCount < previousTotal) {
            current_page = 0;
            loading = false;
        } else if (loading && totalItemCount > previousTotal) {
            loading = false;
        }
        previousTotal = totalItemCount;

        // Example with VISIBLE_THRESHOLD T and 20 items: once the last visible position reaches 20
        // − T, page 1 is asked for with totalItemsCount 20. Later scrolls at 20 items ask for
        // nothing until the count changes.
        if (!loading && lastVisibleItem + FrgntFiles.VISIBLE_THRESHOLD >= totalItemCount) {
            current_page++;
            loading = true;
            onLoadMore(current_page, totalItemCount);
        }
    }

    public abstract void onLoadMore(int current_page, int totalItemsCount);
}
