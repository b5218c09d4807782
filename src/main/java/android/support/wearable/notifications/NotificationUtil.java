/*
 * Reads a parcelable array from a bundle as a typed Notification[] or Bundle[]. If the stored
 * array is not already of that runtime type, it is copied into a typed array and written back
 * under the same key, so later calls can cast it directly.
 */
package android.support.wearable.notifications;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Package-protected class containing static methods used by the Builders and Extenders of this
 * package.
 */
class NotificationUtil {

    static Notification[] getNotificationArrayFromBundle(Bundle bundle, String key) {
        Parcelable[] parcelables = bundle.getParcelableArray(key);
        Notification[] notificationArray;
        // A null array skips the copy and falls through to the cast, which returns null.
        if (!(parcelables instanceof Notification[]) && parcelables != null) {
            notificationArray = Arrays.copyOf(
                    parcelables, parcelables.length, Notification[].class);
            // Replacing the entry means the next read for this key takes the cast-only branch.
            bundle.putParcelableArray(key, notificationArray);
        } else {
            notificationArray = (Notification[]) parcelables;
        }
        return notificationArray;
    }

    static Bundle[] getBundleArrayFromBundle(Bundle bundle, String key) {
        Parcelable[] parcelables = bundle.getParcelableArray(key);
        Bundle[] bundleArray;
        if (!(parcelables instanceof Bundle[]) && parcelables != null) {
            bundleArray = Arrays.copyOf(parcelables, parcelables.length, Bundle[].class);
            // Same write-back as for notifications, so repeated reads of this key skip the copy.
            bundle.putParcelableArray(key, bundleArray);
        } else {
            bundleArray = (Bundle[]) parcelables;
        }
        return bundleArray;
    }
}
