/*
 * Adapts many callback interfaces through one class: each instance holds two captured objects,
 * data and target, plus a caseId that picks the behaviour where an interface has more than one.
 * The constructor caller must store objects whose types match the casts of the callback that will
 * fire; a mismatch only surfaces as a ClassCastException when the callback runs. createInfo either
 * times a wrapped factory inside a trace section or builds a NamedValue from the Context found in
 * the container. flushEvents deletes stored events or records drop counts. The remaining callbacks
 * forward straight to a fetch, purchase, intent, request-map or cancellation handler.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Trace;

import com.google.firebase.FirebaseCommonRegistrar;
import com.zenletor.hack.GodFragment;
import com.zenletor.hack.InAppPurchaseKt$buyIAP$2$1;
import com.zenletor.hack.LeaderFragment;
import com.zenletor.hack.NetworkKt;
import com.zenletor.hack.UserFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ActionDispatcher implements ErrorListener, ComponentFactory, CompletionListener, CriticalSection,
        TaskContinuation, CancelListener {
    /**
     * Only onResult, createInfo and flushEvents read this; every other callback ignores it.
     */
    public final int caseId;
    public final Object target;
    public final Object data;

    /**
     * The parameter order (data, caseId, target) differs from the field order, so call sites must
     * pass data first.
     */
    public ActionDispatcher(Object data, int caseId, Object target) {
        this.caseId = caseId;
        this.data = data;
        this.target = target;
    }

    /**
     * Fixes caseId at 5 and places the purchase in target and the fragment in data, which is the
     * layout onPurchasesUpdated casts back.
     */
    public ActionDispatcher(InAppPurchaseKt$buyIAP$2$1 purchase, GodFragment fragment) {
        this.caseId = 5;
        this.target = purchase;
        this.data = fragment;
    }

    @Override
    public void onResult(RequestError result) {
        // caseId 7 routes to the leaders error handler; every other value, including 5 and 10, is
        // treated as a user fetch error.
        switch (this.caseId) {
            case 7 -> NetworkKt.onFetchLeadersError((String) this.data, (LeaderFragment) this.target, result);
            default -> NetworkKt.onFetchUserError((String) this.data, (UserFragment) this.target, result);
        }
    }

    /**
     * Does not check caseId, so it relies on the second constructor having filled target and data.
     */
    public void onPurchasesUpdated(PurchaseResult result, List purchases) {
        InAppPurchaseKt$buyIAP$2$1.onExistingPurchasesChecked((InAppPurchaseKt$buyIAP$2$1) this.target, (GodFragment) this.data, result, purchases);
    }

    @Override
    public Object createInfo(DependencyContainer container) {
        // caseId 2 wraps another factory with tracing; every other value derives one platform
        // value.
        switch (this.caseId) {
            case 2: {
                TracedComponent component = (TracedComponent) this.target;
                String title = (String) this.data;
                // endSection sits in finally so the section opened here is closed even if the
                // factory throws, keeping begin and end paired on this thread.
                try {
                    Trace.beginSection(title);
                    return component.factory.createInfo(container);
                } finally {
                    Trace.endSection();
                }
            }
            default: {
                PlatformValueExtractor extractor = (PlatformValueExtractor) this.target;
                Context app = (Context) container.get(Context.class);
                String valueName = (String) this.data;
                // mode 0 gives target SDK, 1 gives min SDK, 2 gives device type, and anything else
                // gives the installer package.
                switch (extractor.mode) {
                    case 0: {
                        // Falls back to an empty string when no ApplicationInfo is available, so
                        // the NamedValue always has a non-null value.
                        String targetSdkVersion = "";
                        ApplicationInfo applicationInfo = app.getApplicationInfo();
                        if (applicationInfo != null) {
                            targetSdkVersion = String.valueOf(applicationInfo.targetSdkVersion);
                        }
                        return new NamedValue(valueName, targetSdkVersion);
                    }
                    case 1: {
                        String minSdkVersion = "";
                        ApplicationInfo applicationInfo = app.getApplicationInfo();
                        if (applicationInfo != null) {
                            minSdkVersion = String.valueOf(applicationInfo.minSdkVersion);
                        }
                        return new NamedValue(valueName, minSdkVersion);
                    }
                    case 2: {
                        String deviceType = "";
                        PackageManager pk = app.getPackageManager();
                        // Checks run in order and the first feature present wins, so a device
                        // reporting both television and watch is labelled "tv"; if none match the
                        // value stays empty.
                        if (pk.hasSystemFeature("android.hardware.type.television")) {
                            deviceType = "tv";
                        } else if (pk.hasSystemFeature("android.hardware.type.watch")) {
                            deviceType = "watch";
                        } else if (pk.hasSystemFeature("android.hardware.type.automotive")) {
                            deviceType = "auto";
                        } else if (Build.VERSION.SDK_INT >= 26 && pk.hasSystemFeature("android.hardware.type.embedded")) {
                            deviceType = "embedded";
                        }
                        return new NamedValue(valueName, deviceType);
                    }
                    default: {
                        String installerPackage = "";
                        PackageManager pki = app.getPackageManager();
                        // A null installer, as when no installer is recorded for this package,
                        // leaves the value empty instead of calling FirebaseCommonRegistrar.a.
                        String installer = pki.getInstallerPackageName(app.getPackageName());
                        if (installer != null) {
                            installerPackage = FirebaseCommonRegistrar.a(installer);
                        }
                        return new NamedValue(valueName, installerPackage);
                    }
                }
            }
        }
    }

    @Override
    public void launch(PendingTask task) {
        // The PendingTask argument is ignored; the stored intent goes straight to the stored
        // handler.
        IntentHandler handler = (IntentHandler) this.data;
        handler.handleIntent((Intent) this.target);
    }

    @Override
    public Object flushEvents() {
        switch (this.caseId) {
            case 10: {
                // caseId 10 deletes events by id from eventStore; every other value records counts
                // in statsStore.
                ArrayList list = (ArrayList) this.target;
                EventUploader uploader = (EventUploader) this.data;
                EventStore store = (EventStore) uploader.eventStore;
                // Skips the statement entirely when the id list is empty, so no DELETE is issued.
                if (list.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in ".concat(EventStore.toInClause(list));
                    store.getDatabase().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                HashMap map = (HashMap) this.target;
                EventUploader uploader = (EventUploader) this.data;
                // Each entry maps a String key to an Integer count, recorded as a loss with reason
                // INVALID_PAYLOD; an empty map records nothing.
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    EventStore store = (EventStore) uploader.statsStore;
                    // The Integer count is widened to long, so recordLoss sees the same value.
                    long count = ((Integer) entry.getValue()).intValue();
                    store.recordLoss(count, DropReason.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
            }
        }
    }

    @Override
    public Object removeEntry(PendingTask task) {
        PendingRequests requests = (PendingRequests) this.data;
        String key = (String) this.target;
        // Removal runs while holding the requests monitor, so it is serialized with any other code
        // locking the same object.
        synchronized (requests) {
            CompactMap map = (CompactMap) requests.inFlight;
            map.remove(key);
            // Returns the incoming task unchanged so the continuation passes it along.
            return task;
        }
    }

    @Override
    public void onCancel() {
        CancellableOperation operation = (CancellableOperation) this.data;
        CleanupTask cleanup = (CleanupTask) this.target;
        // The operation is cancelled before the cleanup runs.
        operation.cancel();
        cleanup.run();
    }
}
