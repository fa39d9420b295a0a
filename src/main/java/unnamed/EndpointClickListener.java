/*
 * Packs many one-argument callbacks into one Function1: caseId picks which handler runs, and
 * target is the object captured for it. invoke casts target, and for most cases also the argument,
 * to the types that case expects, so the constructor caller must pair caseId with a matching
 * target. Results from the forwarded handlers are returned unchanged.
 */
package unnamed;

import android.view.View;

import com.zenletor.hack.CustomWebView;
import com.zenletor.hack.DetailAdapter;
import com.zenletor.hack.DetailFragment;
import com.zenletor.hack.Endpoint;
import com.zenletor.hack.FieldsAdapter;
import com.zenletor.hack.MyApplicationKt;
import com.zenletor.hack.NotificationCenterKt;
import com.zenletor.hack.NotificationInterface;
import com.zenletor.hack.NotificationObject;
import com.zenletor.hack.ReplyFragment;
import com.zenletor.hack.SafeClickListener;
import com.zenletor.hack.WebFragment;

import kotlin.Unit;
import kotlin.collections.AbstractList;
import kotlin.jvm.functions.Function1;

public final class EndpointClickListener implements Function1 {
   public final int caseId;
   public final Object target;

   public EndpointClickListener(int caseId, Object target) {
      this.caseId = caseId;
      this.target = target;
   }

   /**
    * Fixes caseId at 4 and stores the work as target; case 4 in invoke then cancels it.
    */
   public EndpointClickListener(CancellableWork work, CancellationHandler handler) {
      this.caseId = 4;
      this.target = work;
   }

   @Override
   public final Object invoke(Object value) {
      int caseId = this.caseId;
      Object target = this.target;
      switch (caseId) {
         case 0:
            // Renders one collection element, printing "(this Collection)" when the element is the
            // collection itself so a self-containing list does not recurse forever in toString.
            return value == (AbstractList) target ? "(this Collection)" : String.valueOf(value);
         case 1:
            return DetailAdapter.onSafeClick((SafeClickListener) target, (View) value);
         case 2:
            return DetailFragment.pinEndpoint((Endpoint) target, (View) value);
         case 3:
            return FieldsAdapter.navigateBackAfterSubmit((FieldsAdapter) target, value);
         case 4: {
            CancellableWork work = (CancellableWork) target;
            // Cancels with a null cause and returns Unit, ignoring the invoke argument.
            work.cancel(null);
            return Unit.INSTANCE;
         }
         case 5:
            return MyApplicationKt.safeClickAction((Function1) target, (View) value);
         case 6:
            return NotificationCenterKt.isSameObserver((NotificationObject) target, (NotificationObject) value);
         case 7:
            return NotificationCenterKt.isObserverOf((NotificationInterface) target, (NotificationObject) value);
         case 8:
            return ReplyFragment.onSendClicked((ReplyFragment) target, (View) value);
         // Covers caseId 9 and any value not listed above.
         default:
            return WebFragment.onReloadClick((CustomWebView) target, (View) value);
      }
   }
}
