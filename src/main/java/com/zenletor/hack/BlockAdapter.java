package com.zenletor.hack;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import com.google.gson.Gson;

/**
 * Lists the blocked entries from a shared list of strings, one row each. Deleting a row changes
 * that same list instance.
 */
public final class BlockAdapter extends AsyncCellAdapter {
    private final GodFragment myFragment;
    private final ArrayList<String> listToUse;

    public BlockAdapter(@NotNull GodFragment myFragment, @NotNull ArrayList<String> listToUse) {
        // Section 0; the flag's meaning is defined by the base adapter.
        super(0, false);
        this.myFragment = myFragment;
        this.listToUse = listToUse;
    }

    public final GodFragment getMyFragment() {
        return this.myFragment;
    }

    public final ArrayList<String> getListToUse() {
        return this.listToUse;
    }

    @Override
    public BlockCell emptyContainerCell(int section) {
        return new BlockCell();
    }

    @Override
    public int getLayoutToInflate(int viewType) {
        // The view type is already the layout resource id, so it is returned unchanged.
        return viewType;
    }

    @Override
    public int getItemCount() {
        return this.listToUse.size();
    }

    @Override
    public int getViewType(int section) {
        return R.layout.block_row;
    }

    @Override
    public void setDataToInflatedViewHolder(@NotNull AsyncViewHolder holder,final int section) {
        {
           Object itemView = holder.itemView;
            BlockCell cellView = (itemView instanceof BlockCell) ? (BlockCell) itemView : null;
            if (cellView != null) {
                var castedTextView = cellView.getTextView();
                if (castedTextView != null) {
                    // Uses the holder's current binding position rather than the passed section,
                    // so a row shifted by earlier removals still shows the right entry.
                    castedTextView.setText(listToUse.get(holder.getBindingAdapterPosition()));
                }
                var castedDeleteButton = cellView.getDeleteButton();
                if (castedDeleteButton != null) {
                    // The click listener holds the holder, not a fixed index, so deletion reads
                    // the position at click time.
                    MyApplicationKt.smoothVibrateOnClickListener(castedDeleteButton, view -> onDeleteClicked(holder, this, view));
                }
            }
        }
    }

    public static void onDeleteClicked(AsyncViewHolder holder, BlockAdapter adapter, View view) {
        removeBlockedItem(holder, adapter, view);
    }

    // Removes the row from the block list, persists the list and refreshes the block rules.
    private static void removeBlockedItem(AsyncViewHolder holder, BlockAdapter adapter, View view) {
        {
            // The position is read at click time so it matches the row after earlier removals. The
            // same index is used for the list removal and for notifyItemRemoved, keeping the list
            // and the view in step. A row already being removed has no position and is left alone.
            int i = holder.getBindingAdapterPosition();
            if (i == RecyclerView.NO_POSITION) return;
            adapter.listToUse.remove( i);
            var editor = MyApplicationKt.getPreferences().edit();
            // The whole list is stored again as JSON. commit writes synchronously, so the list is
            // on disk before the block rules are rebuilt from it.
            editor.putString("blockList", new Gson().toJson(adapter.listToUse));
            editor.commit();
            BlockFragmentKt.blockListRegexStuff();
            adapter.notifyItemRemoved( i);
        }
    }

}
