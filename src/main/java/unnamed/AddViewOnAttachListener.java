/*
 * Adds a child view to a parent at index 0 the first time the watched view is either attached or
 * detached, then unregisters itself so the addition happens once.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public final class AddViewOnAttachListener implements View.OnAttachStateChangeListener {
   public final ViewGroup parent;
   public final ChildOverlayView view;

   public AddViewOnAttachListener(ViewGroup parent, ChildOverlayView view) {
      this.parent = parent;
      this.view = view;
   }

   @Override
   public final void onViewAttachedToWindow(View view) {
      ChildOverlayView child = this.view;
      this.parent.addView(child, 0);
      // Removing the listener here stops a later attach or detach from adding the same child a
      // second time.
      view.removeOnAttachStateChangeListener(this);
   }

   @Override
   public final void onViewDetachedFromWindow(View view) {
      ChildOverlayView child = this.view;
      this.parent.addView(child, 0);
      view.removeOnAttachStateChangeListener(this);
   }
}
