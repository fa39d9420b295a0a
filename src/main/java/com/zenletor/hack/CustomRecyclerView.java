/*
 * RecyclerView that cuts vertical fling speeds above 8000 to 52 percent; for example, 10000
 * becomes 5200, while exactly 8000 passes unchanged.
 */
package com.zenletor.hack;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

public final class CustomRecyclerView extends RecyclerView {
    // Very fast vertical flings are slowed down.
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(velocityX, Math.abs((double) velocityY) > 8000 ? (int) (velocityY * 0.52d) : velocityY);
    }

    public CustomRecyclerView(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);

    }

}
