/*
 * Thin static wrappers that each forward to one framework method on the accessibility, velocity,
 * view-configuration and text APIs. The wrapped methods exist only on recent API levels, so
 * callers must check Build.VERSION before calling any of them. No wrapper adds logic or checks for
 * null.
 */
package unnamed;

import android.graphics.Rect;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

public abstract class CompatHelper {
   public static AccessibilityNodeInfo.AccessibilityAction scrollInDirectionAction() {
      return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
   }

   /**
    * Returns the tracker's velocity along the given MotionEvent axis, which is only meaningful
    * after computeCurrentVelocity has run.
    */
   public static float axisVelocity(VelocityTracker tracker, int axis) {
      return tracker.getAxisVelocity(axis);
   }

   /**
    * Writes the node's window-relative bounds into the supplied rect.
    */
   public static void boundsInWindow(AccessibilityNodeInfo info, Rect rect) {
      info.getBoundsInWindow(rect);
   }

   public static CharSequence containerTitle(AccessibilityNodeInfo info) {
      return info.getContainerTitle();
   }

   /**
    * Returns the device-specific fling threshold for the given input device, axis and source,
    * scaled for the display.
    */
   public static int maxFlingVelocity(ViewConfiguration configuration, int inputDeviceId, int axis, int source) {
      return configuration.getScaledMaximumFlingVelocity(inputDeviceId, axis, source);
   }

   public static int minFlingVelocity(ViewConfiguration configuration, int inputDeviceId, int axis, int source) {
      return configuration.getScaledMinimumFlingVelocity(inputDeviceId, axis, source);
   }

   public static boolean isDataSensitive(AccessibilityNodeInfo info) {
      return info.isAccessibilityDataSensitive();
   }

   /**
    * The unit is a TypedValue complex unit, so the same height value can be given in sp, dp or
    * pixels.
    */
   public static void setLineHeight(TextView view, int unit, float lineHeight) {
      view.setLineHeight(unit, lineHeight);
   }
}
