/*
 * Adapter for an optional section header in a detail list, producing at most one row. It reads the
 * title from a weakly held DetailAdapter, and getItemCount gives 1 only when that adapter is still
 * reachable, its title is non-null and the fragment's getTopItemIsPostAndRestIsComments is false.
 * Each DetailHeaderCell finds and styles its text view when inflated. setDataToInflatedViewHolder
 * then fetches the title again and puts it in that view.
 */
package com.zenletor.hack;

import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DetailHeaderAdapter extends AsyncCellAdapter {
    private final DetailFragment myFragment;
    private final int section;

    public final WeakReference<DetailAdapter> getWeakDetailAdapter() {
        return this.weakDetailAdapter;
    }

    /**
     * A weak reference, so this adapter does not keep the DetailAdapter reachable. A null
     * reference and a cleared one are handled alike, giving no header row.
     */
    private final WeakReference<DetailAdapter> weakDetailAdapter;

    public final DetailFragment getMyFragment() {
        return this.myFragment;
    }

    @Override
    public int getSection() {
        return this.section;
    }

    public DetailHeaderAdapter(int section, @Nullable WeakReference<DetailAdapter> weakDetailAdapter, @NotNull DetailFragment myFragment) {
        super(section, false);
        // Stored here as well as passed to the super constructor, because getSection is overridden
        // to return this copy.
        this.section = section;
        this.weakDetailAdapter = weakDetailAdapter;
        this.myFragment = myFragment;
    }

    @Override
    public DetailHeaderCell emptyContainerCell(int viewType) {
        return new DetailHeaderCell();
    }

    @Override
    public int getLayoutToInflate(int viewType) {
        // The view type is itself a layout id, R.layout.detail_header from getViewType.
        return viewType;
    }

    @Override
    public int getItemCount() {
        String sectionHeaderTitle;
        DetailAdapter detailAdapter;
        // Both a null reference and a collected referent leave the title null.
        if (this.weakDetailAdapter == null || (detailAdapter = this.weakDetailAdapter.get()) == null) {
            sectionHeaderTitle = null;
        } else {
            sectionHeaderTitle = detailAdapter.getSectionHeaderTitle();
        }
        // Example: a live adapter titled Comments and a fragment whose
        // getTopItemIsPostAndRestIsComments is false give 1 row. Setting that flag true, or having
        // a null title, gives 0.
        return (sectionHeaderTitle == null || this.myFragment.getTopItemIsPostAndRestIsComments()) ? 0 : 1;
    }

    @Override
    public int getViewType(int position) {
        return R.layout.detail_header;
    }

    @Override
    public void setDataToInflatedViewHolder(@NotNull AsyncCellAdapter.AsyncViewHolder holder, final int position) {
        {
            View itemView = holder.itemView;
            var cellView = itemView instanceof DetailHeaderCell ? (DetailHeaderCell) itemView : null;
            if (cellView != null) {
                var castedTextView = cellView.getTextView();
                if (castedTextView != null) {
                    String sectionTitle = null;
                    DetailAdapter detailAdapter;
                    if (this.weakDetailAdapter != null && (detailAdapter = this.weakDetailAdapter.get()) != null) {
                        sectionTitle = detailAdapter.getSectionHeaderTitle();
                    }
                    if (this.weakDetailAdapter != null && (detailAdapter = this.weakDetailAdapter.get()) != null) {
                        ArrayList<HackerNewsItem> items = detailAdapter.getItems();
                        if (items != null) {
                            items.isEmpty();
                        }
                    }
                    castedTextView.setText("" + sectionTitle);
                }
            }
        }
    }

    /**
     * A non-static inner class, so each cell holds a reference to the adapter that created it.
     */
    public final class DetailHeaderCell extends AsyncCellAdapter.EmptyCell {

        public final LinkClickableAndPassThroughTextView getTextView() {
            return this.textView;
        }

        public final void setTextView(LinkClickableAndPassThroughTextView linkClickableAndPassThroughTextView) {
            this.textView = linkClickableAndPassThroughTextView;
        }

        private LinkClickableAndPassThroughTextView textView;

        @Override
        public void inflatedViewHolder(@NotNull AsyncCellAdapter.AsyncViewHolder holder) {
            DetailHeaderCell cell;
            LinkClickableAndPassThroughTextView linkClickableAndPassThroughTextView;
            View itemView = holder.itemView;
            if (itemView instanceof DetailHeaderCell) {
                cell = (DetailHeaderCell) itemView;
            } else {
                cell = null;
            }
            if (cell != null) {
                DetailHeaderCell detailHeaderCell = cell;
                View view = detailHeaderCell.getInflatedView();
                if (view != null) {
                    // The background is set on the inflated child view, not on the cell container.
                    view.setBackgroundColor(MyApplicationKt.theme("background"));
                }
                // Looked up inside the cell after inflation; the result stays null if the layout
                // has no view with that id.
                detailHeaderCell.textView = (LinkClickableAndPassThroughTextView) detailHeaderCell.findViewById(R.id.textView);
                if (detailHeaderCell.textView != null && (linkClickableAndPassThroughTextView = detailHeaderCell.textView) != null) {
                    MyApplicationKt.masterTitle(linkClickableAndPassThroughTextView);
                }
                if (detailHeaderCell.textView != null) {
                    LinkClickableAndPassThroughTextView linkClickableAndPassThroughTextView2 = detailHeaderCell.textView;
                    if (linkClickableAndPassThroughTextView2 != null) {
                        // The text colour is applied last, after masterTitle has run on the same
                        // view.
                        linkClickableAndPassThroughTextView2.setTextColor(MyApplicationKt.theme("middle"));
                    }
                }
            }
        }
    }
}
