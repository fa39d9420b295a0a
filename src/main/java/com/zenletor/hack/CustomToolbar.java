/*
 * Toolbar driven by a fragment's RecyclerView scrolling. attachScrollToHide feeds each scroll's
 * offset and dy into handleScroll. handleScroll fades the header separator in once the list is
 * scrolled at least 10dp and out again below that. It hides the toolbar on downward scrolls by
 * animating its top margin to minus its height, and brings it back on upward scrolls or at the
 * top. The fab is hidden and shown in step. isHidden and separatorIsHidden hold the current state,
 * so each animation starts only on a change.
 */
package com.zenletor.hack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.melnykov.fab.FloatingActionButton;

import org.jetbrains.annotations.NotNull;

public final class CustomToolbar extends Toolbar {
    /**
     * When true, handleScroll still updates the separator but leaves the toolbar and the fab
     * alone.
     */
    private boolean disableOnScrollActions;
    private boolean isHidden;
    private boolean separatorIsHidden;

    public final boolean isHidden() {
        return this.isHidden;
    }

    public final void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public final boolean getSeparatorIsHidden() {
        return this.separatorIsHidden;
    }

    public final void setSeparatorIsHidden(boolean separatorIsHidden) {
        this.separatorIsHidden = separatorIsHidden;
    }

    public final boolean getDisableOnScrollActions() {
        return this.disableOnScrollActions;
    }

    public final void setDisableOnScrollActions(boolean disableOnScrollActions) {
        this.disableOnScrollActions = disableOnScrollActions;
    }

    public final void attachScrollToHide(@NotNull final GodFragment myFragment) {
        myFragment.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                CustomToolbar.this.handleScroll(myFragment, recyclerView.computeVerticalScrollOffset(), dy);
            }
        });
    }

    public CustomToolbar(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
        // Starts true, so the first scroll to an offset of 10dp or more fades the separator in.
        this.separatorIsHidden = true;

    }

    public final void handleScroll(GodFragment myFragment, int offset, int dy) {
        // The flag makes the fade run once per crossing of the 10dp line instead of on every
        // scroll event.
        if (this.separatorIsHidden && offset >= MyApplicationKt.getDp2px(10)) {
            this.separatorIsHidden = false;
            ViewPropertyObjectAnimator separatorAnimator = ViewPropertyObjectAnimator.animate(myFragment.getHeaderSeparator());
            separatorAnimator.alpha(1.0f);
            separatorAnimator.setDuration(MyApplicationKt.durationOfToolBarAnimation);
            separatorAnimator.start();
        } else if (!this.separatorIsHidden && offset < MyApplicationKt.getDp2px(10)) {
            this.separatorIsHidden = true;
            ViewPropertyObjectAnimator separatorAnimator = ViewPropertyObjectAnimator.animate(myFragment.getHeaderSeparator());
            separatorAnimator.alpha(0.0f);
            separatorAnimator.setDuration(MyApplicationKt.durationOfToolBarAnimation);
            separatorAnimator.start();
        }
        // The separator update above always runs. Hiding and showing are skipped while editing,
        // when disabled, while the search container is visible, or inside a ReplyFragment.
        if (myFragment.isEditing() || this.disableOnScrollActions || myFragment.getSearchContainer().getVisibility() == View.VISIBLE || (myFragment instanceof ReplyFragment)) {
            return;
        }
        Integer targetTopMargin = null;
        boolean wasHidden = this.isHidden;
        // Shows on an upward scroll of more than 5px or on reaching the top; hides on a downward
        // scroll of more than 10px. For example, when hidden at offset 200, dy -3 does nothing and
        // dy -6 shows the toolbar.
        if (wasHidden && (dy < -5 || offset == 0)) {
            this.isHidden = false;
            targetTopMargin = 0;
        } else {
            if (!wasHidden && dy > 10) {
                this.isHidden = true;
                targetTopMargin = -getMeasuredHeight();
            }
        }
        if (targetTopMargin != null) {
            // Showing always animates. Hiding animates only if the setting allows, and the setting
            // key depends on whether a discussion item id is set. isHidden and the fab still
            // change when the setting is off.
            if (wasHidden || SettingsFragmentKt.setting(myFragment.getDiscussionItemId() != null ? "hideToolbarOnScrollInStory" : "hideToolbarOnScroll")) {
                ViewPropertyObjectAnimator toolbarAnimator = ViewPropertyObjectAnimator.animate(this);
                // Animate the top margin from its current value to the target value.
                toolbarAnimator.topMargin(targetTopMargin);
                toolbarAnimator.setDuration(MyApplicationKt.durationOfToolBarAnimation);
                toolbarAnimator.start();
            }
            FloatingActionButton fab = myFragment.getFab();
            if (fab != null) {
                // The fab hides whenever the toolbar hides. On show it comes back, except in a
                // DetailFragment whose getTopItemIsPostAndRestIsComments is false.
                if (targetTopMargin.intValue() != 0) {
                    fab.hide(true);
                } else if (!(myFragment instanceof DetailFragment) || myFragment.getTopItemIsPostAndRestIsComments()) {
                    fab.show(true);
                }
            }
        }
    }
}
