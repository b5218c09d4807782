package android.support.wearable.notifications;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

/**
 * An action whose wearable-specific settings, such as remote inputs and offline availability, live
 * in the extras Bundle.
 */
public class WearableAction extends NotificationCompat.Action {

    private static final String KEY_ICON = "icon";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ACTION_INTENT = "action_intent";
    private static final String KEY_EXTRAS = "extras";

    private static final String EXTRA_REMOTE_INPUTS = "android.support.wearable.remoteInputs";
    private static final String EXTRA_AVAILABLE_OFFLINE = "android.support.wearable.availableOffline";

    private Bundle mExtras;

    WearableAction(int icon, CharSequence title, PendingIntent intent, Bundle extras) {
        super(icon, title, intent);
        mExtras = extras;
    }

    /**
     * Returns whether this action is available if the wearable is not connected to the handset.
     * @return true if no extras are set or if availableOffline is not set to false
     */
    public boolean isAvailableOffline() {
        // Offline availability is stored only when it is false, so an absent key, or absent
        // extras, means available.
        return mExtras == null || mExtras.getBoolean(EXTRA_AVAILABLE_OFFLINE, true);
    }

    /**
     * Get any extras associated with this action.
     */
    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Gets the remote inputs associated with this action to be sent over the {@link
     * android.app.PendingIntent} after the user's response.
     */
    public RemoteInput[] getRemoteInputs() {
        // Without extras there are no remote inputs. This returns null, not an empty array.
        if (mExtras == null) {
            return null;
        }
        // The array may have come through a parcel as Parcelable[]. getBundleArrayFromBundle
        // retypes it to Bundle[] and stores the retyped array back in mExtras.
        return RemoteInput.fromBundleArray(
                NotificationUtil.getBundleArrayFromBundle(mExtras, EXTRA_REMOTE_INPUTS));
    }

    /**
     * Get an {@link WearableAction} from a bundle
     */
    static WearableAction fromBundle(Bundle bundle) {
        // Extras may be absent, giving null, which the getters treat as no remote inputs and
        // available offline.
        PendingIntent actionIntent = bundle.getParcelable(KEY_ACTION_INTENT);
        Bundle extras = bundle.getParcelable(KEY_EXTRAS);
        return new WearableAction(
                bundle.getInt(KEY_ICON), bundle.getCharSequence(KEY_TITLE), actionIntent, extras);
    }

    /**
     * Store this action in a bundle.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ICON, icon);
        bundle.putCharSequence(KEY_TITLE, title);
        bundle.putParcelable(KEY_ACTION_INTENT, actionIntent);
        bundle.putParcelable(KEY_EXTRAS, mExtras);
        return bundle;
    }

    /**
     * Null maps to null. Each element goes through fromBundle.
     */
    static WearableAction[] fromBundleArray(Bundle[] bundles) {
        if (bundles == null) {
            return null;
        }
        WearableAction[] actions = new WearableAction[bundles.length];
        for (int i = 0; i < bundles.length; i++) {
            actions[i] = WearableAction.fromBundle(bundles[i]);
        }
        return actions;
    }

    /**
     * Null maps to null. A null element would throw NullPointerException.
     */
    static Bundle[] toBundleArray(WearableAction[] actions) {
        if (actions == null) {
            return null;
        }
        Bundle[] bundles = new Bundle[actions.length];
        for (int i = 0; i < actions.length; i++) {
            bundles[i] = actions[i].toBundle();
        }
        return bundles;
    }

    /**
     * Helper class to build WearableAction objects.
     */
    public static class Builder {

        private final int mIcon;
        private final CharSequence mTitle;
        private final PendingIntent mIntent;
        private final ArrayList<RemoteInput> mRemoteInputs = new ArrayList<RemoteInput>();
        private boolean mAvailableOffline = true;
        private Bundle mExtras;


        /**
         * Construct a new builder for {@link WearableAction} object.
         * @param icon icon to show for this action
         * @param title the title of the action
         * @param intent the {@link android.app.PendingIntent} to fire if the user selects this
         *     action
         */
        public Builder(int icon, CharSequence title, PendingIntent intent) {
            mIcon = icon;
            mTitle = title;
            mIntent = intent;
        }

        /**
         * Construct a new builder for {@link WearableAction} object, populated with
         * values from a {@link NotificationCompat.Action}.
         * @param action the {@link NotificationCompat.Action} to populate this builder from
         */
        public Builder(NotificationCompat.Action action) {
            // Copies only the icon, title and intent of the given action.
            this(action.icon, action.title, action.actionIntent);
        }

        /**
         * Add a remote input to be collected from the user for this action.
         */
        public Builder addRemoteInput(RemoteInput remoteInput) {
            mRemoteInputs.add(remoteInput);
            return this;
        }

        /**
         * Set whether this action is available when the wearable is not connected to a companion
         * device.
         */
        public Builder setAvailableOffline(boolean availableOffline) {
            mAvailableOffline = availableOffline;
            return this;
        }

        /**
         * Get the extras bundle of this builder, creating it if it doesn't exist yet.
         */
        public Bundle getExtras() {
            // Created lazily, so build passes null extras when nothing was set.
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            return mExtras;
        }

        /**
         * Combine all of the options that have been set and return a new {@link WearableAction}
         * object.
         */
        public WearableAction build() {
            // Only non-empty lists are stored, so an action without inputs gets no
            // EXTRA_REMOTE_INPUTS key and getRemoteInputs returns null.
            if (!mRemoteInputs.isEmpty()) {
                // Stored as Bundle[] so the inputs can be read back through
                // RemoteInput.fromBundle.
                getExtras().putParcelableArray(EXTRA_REMOTE_INPUTS,
                        RemoteInput.toBundleArray(
                                mRemoteInputs.toArray(new RemoteInput[mRemoteInputs.size()]))
                );
            }
            // Only false is written, since an absent key already reads as available offline.
            if (!mAvailableOffline) {
                getExtras().putBoolean(EXTRA_AVAILABLE_OFFLINE, false);
            }
            // The action shares this builder's extras Bundle. Changes made through getExtras after
            // build also show in the built action.
            return new WearableAction(mIcon, mTitle, mIntent, mExtras);
        }
    }
}
