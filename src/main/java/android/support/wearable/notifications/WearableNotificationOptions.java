package android.support.wearable.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Advanced options for a {@link Notification} that is optimized for display on Wear.
 *
 * This class is immutable.
 */
public final class WearableNotificationOptions {
    /**
     * Key to store actions in a {@link Bundle}.
     */
    static final String KEY_ACTIONS = "actions";

    /**
     * Key to store flags in a {@link Bundle}.
     */
    static final String KEY_FLAGS = "flags";

    /**
     * Key to store the displayIntent in a {@link Bundle}.
     */
    static final String KEY_DISPLAY_INTENT = "displayIntent";

    /**
     * Key to store additional pages in a {@link Bundle}.
     */
    static final String KEY_PAGES = "pages";

    /**
     * Key to store the background image in a {@link Bundle}.
     */
    static final String KEY_BACKGROUND = "background";

    /**
     * Key to store the group key in a {@link Bundle}.
     */
    static final String KEY_GROUP_KEY = "groupKey";

    /**
     * Key to store the sort key in a {@link Bundle}.
     */
    static final String KEY_SORT_KEY = "sortKey";

    /**
     * Key to store the icon in a {@link Bundle}
     */
    static final String KEY_CONTENT_ICON = "contentIcon";

    /**
     * Key to store the action index of the content intent in a {@link Bundle}
     */
    static final String KEY_CONTENT_ACTION_INDEX = "contentActionIndex";

    /**
     * Key to store the custom content height in a {@link Bundle}.
     */
    static final String KEY_CUSTOM_CONTENT_HEIGHT = "customContentHeight";

    /**
     * Key to store the visual gravity in a {@link Bundle}.
     */
    static final String KEY_GRAVITY = "gravity";

    /**
     * Key to store RemoteInput support for contentIntent in a {@link Bundle}.
     */
    static final String KEY_CONTENT_INTENT_REMOTE_INPUTS = "contentIntentRemoteInputs";

    /**
     * Notification extra holding the bundle with the wearable options.
     */
    static final String EXTRA_WEARABLE_OPTIONS = "android.support.wearable.OPTIONS";

    /** Notification extra which contains legacy wearable actions */
    static final String EXTRA_LEGACY_ACTIONS = "android.support.wearable.actions";

    /** Notification extra for setting the legacy group key */
    static final String EXTRA_LEGACY_GROUP_KEY = "android.support.wearable.groupKey";

    /**
     * Notification extra with legacy integer sort order. This takes precedence over the
     * groupSummary flag.
     */
    static final String EXTRA_LEGACY_GROUP_ORDER = "android.support.wearable.groupOrder";

    /** Default flags for the builder */
    static final int DEFAULT_FLAGS = 0x2;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setGroupSummary(boolean)}.
     */
    static final int FLAG_GROUP_SUMMARY = 0x1;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setContentIntentAvailableOffline(boolean)}
     */
    static final int FLAG_CONTENT_INTENT_AVAILABLE_OFFLINE = 0x2;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setHintHideIcon(boolean)}
     */
    static final int FLAG_HINT_HIDE_ICON = 0x4;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setHintShowBackgroundOnly(boolean)}
     */
    static final int FLAG_HINT_SHOW_BACKGROUND_ONLY = 0x8;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setLocalOnly(boolean)}
     */
    static final int FLAG_LOCAL_ONLY = 0x10;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setMinPriority()}
     */
    static final int FLAG_MIN_PRIORITY = 0x20;

    /**
     * Flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setStartScrollBottom(boolean)}
     */
    static final int FLAG_START_SCROLL_BOTTOM = 0x40;

    /**
     * Mask of the size flags set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int SIZE_FLAGS_MASK = 0xf80;

    /**
     * Size flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int FLAG_SIZE_XSMALL = 0x100;

    /**
     * Size flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int FLAG_SIZE_SMALL = 0x200;

    /**
     * Size flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int FLAG_SIZE_MEDIUM = 0x400;

    /**
     * Size flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int FLAG_SIZE_LARGE = 0x800;

    /**
     * Size flag set via
     * {@link android.support.wearable.notifications.WearableNotificationOptions.Builder#setCustomSizePreset(int)}
     */
    static final int FLAG_SIZE_FULLSCREEN = 0x80;

    /**
     * The default size for a notification that does not specify a custom size preset.
     */
    public static final int SIZE_DEFAULT = 0;

    /**
     * Indicates that the notification content will be rendered as an extra small card, occupying as
     * little vertical space as possible.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public static final int SIZE_XSMALL = FLAG_SIZE_XSMALL;

    /**
     * Indicates that the notification content will be rendered as a small card, occupying less
     * vertical space than a default card.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public static final int SIZE_SMALL = FLAG_SIZE_SMALL;

    /**
     * Indicates that the notification content will be rendered as a medium size card.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public static final int SIZE_MEDIUM = FLAG_SIZE_MEDIUM;

    /**
     * Indicates that the notification content will be rendered as a large card, occupying more
     * vertical space than a default card.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public static final int SIZE_LARGE = FLAG_SIZE_LARGE;

    /**
     * Indicates that the notification content should be rendered as a fullscreen card, occupying as
     * much vertical space as possible.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public static final int SIZE_FULLSCREEN = FLAG_SIZE_FULLSCREEN;

    /**
     * Used with {@link Builder#setContentAction(int)} to specify that no content action is set.
     *
     * @see Builder#setContentAction(int)
     */
    public static final int UNSET_ACTION_INDEX = -1;

    /**
     * The sort key used when no other sort key is given.
     */
    public static final String DEFAULT_SORT_KEY = "";

    /**
     * Legacy sort order value for summary notifications. This appears as -1 if you use
     * an integer sort order instead of sort key.
     */
    static final int LEGACY_GROUP_ORDER_SUMMARY = -1;

    /**
     * Default sort order value. If you specify 0 as an integer sort order, getSortKey() will
     * return {@link #DEFAULT_SORT_KEY}.
     */
    static final int LEGACY_GROUP_ORDER_DEFAULT = 0;

    private final WearableAction[] mActions;
    private final int mFlags;
    private final PendingIntent mDisplayIntent;
    private final Notification[] mPages;
    private final Bitmap mBackground;
    private final String mGroupKey;
    private final String mSortKey;
    private final int mContentIcon;
    private final int mContentActionIndex;
    private final int mCustomContentHeight;
    private final int mGravity;
    private final RemoteInput[] mRemoteInputsForContentIntent;

    /**
     * Private constructor, used by the Builder to construct instances of this class.
     */
    private WearableNotificationOptions(WearableAction[] actions, int flags,
            PendingIntent displayIntent, Notification[] pages, Bitmap background, String groupKey,
            String sortKey, int contentIcon, int contentActionIndex, int customContentHeight,
            int gravity, RemoteInput[] remoteInputsForContentIntent) {
        mActions = actions;
        mFlags = flags;
        mDisplayIntent = displayIntent;
        mPages = pages;
        mBackground = background;
        mGroupKey = groupKey;
        mSortKey = sortKey;
        mContentIcon = contentIcon;
        mContentActionIndex = contentActionIndex;
        mCustomContentHeight = customContentHeight;
        mGravity = gravity;
        mRemoteInputsForContentIntent = remoteInputsForContentIntent;
    }

    /**
     * Private constructor, used to extract options from an existing {@link Notification}.
     *
     * This checks for extras on both the notification and inside the
     * {@link #EXTRA_WEARABLE_OPTIONS} bundle.
     */
    private WearableNotificationOptions(@Nullable Bundle extras) {
        // Treat missing extras as empty
        if (extras == null) {
            // A missing extras bundle is replaced with an empty one, so every lookup below falls
            // back to its default instead of failing.
            extras = new Bundle();
        }

        Bundle wearableBundle = extras.getParcelable(EXTRA_WEARABLE_OPTIONS);
        if (wearableBundle == null) {
            // With no wearable bundle, all options come from the defaults or from the legacy
            // top-level extras.
            wearableBundle = new Bundle();
        }

        // Handle actions and group ordering, which historically were under the main extras and not
        // the wearable bundle.
        {
            // Handle actions, in order of priority: legacy extras and then wearable bundle.
            WearableAction[] actions = WearableAction.fromBundleArray(
                    NotificationUtil.getBundleArrayFromBundle(extras, EXTRA_LEGACY_ACTIONS));

            // An empty legacy actions array counts as absent, so the bundle's KEY_ACTIONS is
            // consulted instead. The result is never null, which keeps getActionCount from
            // throwing.
            if (actions == null || actions.length <= 0) {
                actions = WearableAction.fromBundleArray(
                        NotificationUtil.getBundleArrayFromBundle(wearableBundle, KEY_ACTIONS));
                if (actions == null) {
                    actions = new WearableAction[0];
                }
            }
            mActions = actions;
        }

        // Now that we have the bundle found, get the following extras from it
        int flags = wearableBundle.getInt(KEY_FLAGS);
        // The flags read just above default to 0 when absent, not DEFAULT_FLAGS. A parsed
        // notification without the key therefore reports the content intent as not available
        // offline, while a fresh Builder reports it as available.
        mDisplayIntent = wearableBundle.getParcelable(KEY_DISPLAY_INTENT);
        Notification[] pages = NotificationUtil.getNotificationArrayFromBundle(wearableBundle,
                KEY_PAGES);
        if (pages == null) {
            // Missing pages become an empty array, so getPages never returns null for a parsed
            // notification.
            pages = new Notification[0];
        }
        mPages = pages;
        mBackground = wearableBundle.getParcelable(KEY_BACKGROUND);

        {
            // Handle group key and sort order, in order of priority: legacy extras and then
            // wearable bundle.
            String groupKey = extras.getString(EXTRA_LEGACY_GROUP_KEY);
            // A legacy group key in the top-level extras takes precedence. When it is present,
            // KEY_GROUP_KEY and KEY_SORT_KEY in the wearable bundle are ignored entirely.
            if (groupKey != null) {
                mGroupKey = groupKey;

                // In the case of legacy group keys, we check for an integer sort order with a
                // different key.
                int legacyIntSortOrder = extras.getInt(EXTRA_LEGACY_GROUP_ORDER);
                // Bundle.getInt returns 0 when EXTRA_LEGACY_GROUP_ORDER is absent, so a legacy
                // group key with no order takes the default branch. A value of -1 marks a summary,
                // 0 clears the summary flag, and any other value becomes a padded sort key. In
                // every case this overrides the summary bit read from the wearable bundle.
                if (legacyIntSortOrder == LEGACY_GROUP_ORDER_SUMMARY) {
                    flags |= FLAG_GROUP_SUMMARY;
                    mSortKey = DEFAULT_SORT_KEY;
                } else if (legacyIntSortOrder == LEGACY_GROUP_ORDER_DEFAULT) {
                    flags &= ~FLAG_GROUP_SUMMARY;
                    mSortKey = DEFAULT_SORT_KEY;
                } else {
                    flags &= ~FLAG_GROUP_SUMMARY;
                    // The legacy integer order becomes a ten-digit, zero-padded string offset by
                    // 2^31, so string order matches numeric order. For example, 5 becomes
                    // "2147483653", Integer.MIN_VALUE becomes "0000000000" and Integer.MAX_VALUE
                    // becomes "4294967295". The long cast avoids int overflow when subtracting
                    // MIN_VALUE.
                    mSortKey = getSortKeyForLegacyOrder(legacyIntSortOrder);
                }
            } else {
                mGroupKey = wearableBundle.getString(KEY_GROUP_KEY);
                // The sort key falls back to DEFAULT_SORT_KEY when absent, matching the Builder's
                // default, so getSortKey does not return null here.
                mSortKey = wearableBundle.getString(KEY_SORT_KEY, DEFAULT_SORT_KEY);
            }
        }

        mContentIcon = wearableBundle.getInt(KEY_CONTENT_ICON);
        // A missing content action index reads as UNSET_ACTION_INDEX rather than 0, which would
        // otherwise select the first action.
        mContentActionIndex = wearableBundle.getInt(KEY_CONTENT_ACTION_INDEX, UNSET_ACTION_INDEX);
        mCustomContentHeight = wearableBundle.getInt(KEY_CUSTOM_CONTENT_HEIGHT);
        // A missing gravity reads as 0, not the Gravity.BOTTOM default that the Builder uses.
        mGravity = wearableBundle.getInt(KEY_GRAVITY);
        RemoteInput[] contentRemoteInput =
                RemoteInput.fromBundleArray(NotificationUtil.getBundleArrayFromBundle(wearableBundle,
                        KEY_CONTENT_INTENT_REMOTE_INPUTS));
        if (contentRemoteInput == null) {
            // Missing remote inputs become an empty array, so getContentIntentRemoteInputs never
            // returns null for a parsed notification.
            contentRemoteInput = new RemoteInput[0];
        }
        mRemoteInputsForContentIntent = contentRemoteInput;

        // mFlags is assigned last because the legacy group branch above may still set or clear
        // FLAG_GROUP_SUMMARY in the local copy.
        mFlags = flags;
    }

    /**
     * Extracts the WearableNotificationOptions from the given {@link Notification}.
     *
     * @param notif The {@link Notification} to read the options from
     *
     * @return A collection of optional settings for the notification.
     */
    public static WearableNotificationOptions from(Notification notif) {
        // Options are read from the notification's extras, which may be null. The bundle
        // constructor treats null as empty.
        return new WearableNotificationOptions(NotificationCompat.getExtras(notif));
    }

    /**
     * Set the {@link Notification#extras} field on the inputBuilder to contain our options.
     */
    public NotificationCompat.Builder applyTo(NotificationCompat.Builder builder) {
        // Write our options into the extras
        Bundle wearableBundle = new Bundle();

        // Only KEY_ACTIONS is written, never EXTRA_LEGACY_ACTIONS. A round trip through from()
        // therefore finds these actions only if no legacy actions are present.
        wearableBundle.putParcelableArray(KEY_ACTIONS, WearableAction.toBundleArray(mActions));
        wearableBundle.putInt(KEY_FLAGS, mFlags);
        // A minimum-priority flag also changes the builder itself. It lowers the notification
        // priority and marks it for the side channel only.
        if ((mFlags & FLAG_MIN_PRIORITY) != 0) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);

            // All minimum priority notifications should have only the side channel set.
            builder.getExtras().putBoolean("android.support.useSideChannel", true);
        }
        wearableBundle.putParcelable(KEY_DISPLAY_INTENT, mDisplayIntent);
        wearableBundle.putParcelableArray(KEY_PAGES, mPages);
        wearableBundle.putParcelable(KEY_BACKGROUND, mBackground);
        wearableBundle.putString(KEY_GROUP_KEY, mGroupKey);
        // A grouped notification that is not the summary is marked for the side channel only. A
        // summary, or an ungrouped notification, is left without this extra.
        if (mGroupKey != null && !isGroupSummary()) {
            // Notifications that are not the group summary should only have the side
            // channel set.
            builder.getExtras().putBoolean("android.support.useSideChannel", true);
        }
        wearableBundle.putString(KEY_SORT_KEY, mSortKey);
        wearableBundle.putInt(KEY_CONTENT_ICON, mContentIcon);
        wearableBundle.putInt(KEY_CONTENT_ACTION_INDEX, mContentActionIndex);
        wearableBundle.putInt(KEY_CUSTOM_CONTENT_HEIGHT, mCustomContentHeight);
        wearableBundle.putInt(KEY_GRAVITY, mGravity);
        wearableBundle.putParcelableArray(KEY_CONTENT_INTENT_REMOTE_INPUTS,
                RemoteInput.toBundleArray(mRemoteInputsForContentIntent));

        // The whole wearable bundle is replaced on every call, so options written by an earlier
        // applyTo are discarded. The legacy top-level extras are not touched. Because from()
        // prefers them, any legacy actions or group key already in the builder's extras still take
        // precedence when read back.
        builder.getExtras().putParcelable(EXTRA_WEARABLE_OPTIONS, wearableBundle);
        return builder;
    }

    /**
     * Returns the number of actions specified in this {@link WearableNotificationOptions}.
     *
     * @return The size of the actions list.
     */
    public int getActionCount() {
        // mActions is never null, because both constructors supply an array.
        return mActions.length;
    }

    /**
     * Returns the action at the given index in the action list.
     *
     * @return The action at the given index.
     *
     * @throws IndexOutOfBoundsException if an invalid index is given.
     */
    public WearableAction getAction(int actionIndex) {
        // An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException, which is a subclass
        // of IndexOutOfBoundsException.
        return mActions[actionIndex];
    }

    /**
     * Returns an array of all the actions in this {@link WearableNotificationOptions}.
     *
     * @return The list of actions.
     */
    public WearableAction[] getActions() {
        // This returns the stored array itself rather than a copy.
        return mActions;
    }

    /**
     * Returns if this notification is local only.
     *
     * @see Builder#setLocalOnly(boolean)
     */
    public boolean getLocalOnly() {
        return (mFlags & FLAG_LOCAL_ONLY) != 0;
    }

    /**
     * Returns the display intent of this notification. Defaults to null.
     *
     * @see Builder#setDisplayIntent(PendingIntent)
     */
    public PendingIntent getDisplayIntent() {
        return mDisplayIntent;
    }

    /**
     * Returns an array of extra pages.
     *
     * @see Builder#addPage(Notification)
     */
    public Notification[] getPages() {
        // This returns the stored array itself rather than a copy.
        return mPages;
    }

    /**
     * Returns the background image for the card. Defaults to null.
     *
     * @see Builder#setBackground(android.graphics.Bitmap)
     */
    public Bitmap getBackground() {
        return mBackground;
    }

    /**
     * Returns the group key associated with the notification. Defaults to null.
     *
     * @see Builder#setGroup(String)
     */
    public String getGroup() {
        return mGroupKey;
    }

    /**
     * Returns true if the notification is marked as a group summary. Defaults to false.
     *
     * @see Builder#setGroupSummary(boolean)
     */
    public boolean isGroupSummary() {
        return (mFlags & FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * Returns this notification's sort key used to order its position in its notification group.
     * Defaults to DEFAULT_SORT_KEY.
     *
     * @see Builder#setSortKey(String)
     */
    public String getSortKey() {
        // This is never null when built by the Builder or parsed without a legacy group key.
        return mSortKey;
    }

    /**
     * Returns the resource ID of the drawable to use as an icon in the card header.
     *
     * @see Builder#setContentIcon(int)
     */
    public int getContentIcon() {
        return mContentIcon;
    }

    /**
     * Returns the index of the {@link WearableAction} that will be used as the content action for
     * the notification.
     *
     * @see Builder#setContentAction(int)
     */
    public int getContentAction() {
        return mContentActionIndex;
    }

    /**
     * Returns the integer representation of the {@link android.view.Gravity} used to position the
     * card.
     *
     * @see Builder#setGravity(int)
     */
    public int getGravity() {
        return mGravity;
    }

    /**
     * Returns the custom size preset for the notification.
     *
     * @see Builder#setCustomSizePreset(int)
     */
    public int getCustomSizePreset() {
        // Only the size bits 0x80 through 0x800 are returned. For example, flags 0x482 give 0x400,
        // which is SIZE_MEDIUM. A value of 0 means SIZE_DEFAULT.
        return mFlags & SIZE_FLAGS_MASK;
    }

    /**
     * Returns the custom height in pixels for the card.
     *
     * @see Builder#setCustomContentHeight(int)
     */
    public int getCustomContentHeight() {
        return mCustomContentHeight;
    }

    /**
     * Returns whether the scrolling position for the contents of the card should start at the
     * bottom of the content instead of the top.
     *
     * @see Builder#setStartScrollBottom(boolean)
     */
    public boolean getStartScrollBottom() {
        return (mFlags & FLAG_START_SCROLL_BOTTOM) != 0;
    }

    /**
     * Returns the list of RemoteInputs set on the contentIntent.
     *
     * @see Builder#addRemoteInputForContentIntent(RemoteInput)
     */
    public RemoteInput[] getContentIntentRemoteInputs() {
        // This returns the stored array itself rather than a copy.
        return mRemoteInputsForContentIntent;
    }

    /**
     * Returns true when the contentIntent is available when the wearable device is not connected
     * to a companion device.
     *
     * @see Builder#setContentIntentAvailableOffline(boolean)
     */
    public boolean getContentIntentAvailableOffline() {
        return (mFlags & FLAG_CONTENT_INTENT_AVAILABLE_OFFLINE) != 0;
    }

    /**
     * Returns the hint that this notification's icon should not be displayed.
     *
     * @see Builder#setHintHideIcon(boolean)
     */
    public boolean getHintHideIcon() {
        return (mFlags & FLAG_HINT_HIDE_ICON) != 0;
    }

    /**
     * Returns the hint that this notification should be shown as a full-bleed background only,
     * containing no actual notification data.
     *
     * @see Builder#setHintShowBackgroundOnly(boolean)
     */
    public boolean getHintShowBackgroundOnly() {
        return (mFlags & FLAG_HINT_SHOW_BACKGROUND_ONLY) != 0;
    }

    /**
     * Converts legacy integer sort order to a string sort order.
     */
    private static String getSortKeyForLegacyOrder(int intOrder) {
        // We shift the number range from -2^31 to (2^31 - 1) to 0 to (2^32)-1 and print it out
        // with padding so that it sorts correctly lexicographically.
        return String.format("%010d", (long)intOrder - (long)Integer.MIN_VALUE);
    }

    /**
     * Builder class for {@link WearableNotificationOptions} objects.  Provides a convenient way to
     * set the various extended properties in a notification.
     *
     * @see Builder#build()
     */
    public static final class Builder {
        private final List<WearableAction> mActions;
        private int mFlags;
        private PendingIntent mDisplayIntent;
        private final List<Notification> mPages;
        private Bitmap mBackground;
        private String mGroupKey;
        private String mSortKey;
        private int mContentIcon;
        private int mContentActionIndex;
        private int mCustomContentHeight;
        private int mGravity;
        private List<RemoteInput> mRemoteInputsForContentIntent;

        /**
         * Create a {@link WearableNotificationOptions.Builder}
         *
         * Set attributes such as Actions, Pages & Background for {@link Notification} optimized
         * for Android Wear.
         */
        public Builder() {
            mActions = new ArrayList<WearableAction>();
            // DEFAULT_FLAGS sets FLAG_CONTENT_INTENT_AVAILABLE_OFFLINE, so the content intent is
            // marked available offline unless it is cleared.
            mFlags = DEFAULT_FLAGS;
            mPages = new ArrayList<Notification>();
            mSortKey = DEFAULT_SORT_KEY;
            mContentActionIndex = UNSET_ACTION_INDEX;
            // The gravity defaults to Gravity.BOTTOM for new builders only. Parsed options without
            // a gravity carry 0.
            mGravity = Gravity.BOTTOM;
            mRemoteInputsForContentIntent = new ArrayList<RemoteInput>();
        }

        /**
         * Create a {@link WearableNotificationOptions} builder initialized with options
         * from the inputted {@link WearableNotificationOptions}
         */
        public Builder(WearableNotificationOptions options) {
            mActions = new ArrayList<WearableAction>();
            // The source arrays are copied into new lists, so adding to this builder does not
            // change the options it was created from.
            Collections.addAll(mActions, options.mActions);

            // The flags are copied whole, including the size preset bits and the summary bit.
            mFlags = options.mFlags;
            mDisplayIntent = options.mDisplayIntent;

            mPages = new ArrayList<Notification>();
            Collections.addAll(mPages, options.mPages);

            mBackground = options.mBackground;
            mGroupKey = options.mGroupKey;
            mSortKey = options.mSortKey;

            mContentIcon = options.mContentIcon;
            mContentActionIndex = options.mContentActionIndex;
            mCustomContentHeight = options.mCustomContentHeight;
            mGravity = options.mGravity;

            mRemoteInputsForContentIntent = new ArrayList<RemoteInput>();
            Collections.addAll(mRemoteInputsForContentIntent, options.mRemoteInputsForContentIntent);
        }

        /**
         * Add a Wear-specific action.
         *
         * @see WearableAction
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder addAction(WearableAction action) {
            mActions.add(action);
            return this;
        }

        /**
         * Add a list of Wear-specific actions.
         *
         * Convenience overload.
         *
         * @see #addAction(WearableAction)
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder addActions(List<WearableAction> actions) {
            mActions.addAll(actions);
            return this;
        }

        /**
         * Set this notification as local only to the Wear device that it is created.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setLocalOnly(boolean localOnly) {
            setFlag(FLAG_LOCAL_ONLY, localOnly);
            return this;
        }

        /**
         * Set this notification as minimum priority.  When applied, the notification gets the
         * minimum priority and is only sent over the side channel.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setMinPriority() {
            // There is no way to clear this flag except building from options that lack it.
            setFlag(FLAG_MIN_PRIORITY, true);
            return this;
        }

        /**
         * Supply a {@link PendingIntent} to send when the user opens this notification in card
         * view.
         *
         * @see #getDisplayIntent()
         */
        public Builder setDisplayIntent(PendingIntent intent) {
            mDisplayIntent = intent;
            return this;
        }

        /**
         * Add an extra page for this notification.
         *
         * @return A reference to the {@link Builder} object.
         */
        public Builder addPage(Notification page) {
            mPages.add(page);
            return this;
        }

        /**
         * Add a list of notifications that represent extra pages to this notification
         *
         * Convenience overload.
         *
         * @see #addPage(Notification)
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder addPages(List<Notification> pages) {
            mPages.addAll(pages);
            return this;
        }

        /**
         * Sets a background {@link Bitmap} for this notification.
         *
         * @return A reference to the {@link Builder} object.
         */
        public Builder setBackground(Bitmap background) {
            mBackground = background;
            return this;
        }

        /**
         * Create a group key for this notification.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setGroup(String groupKey) {
            // Null is accepted and means the notification is ungrouped. applyTo then skips the
            // side-channel marking for non-summaries.
            mGroupKey = groupKey;
            return this;
        }

        /**
         * Update this notification to be a group summary notification.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setGroupSummary(boolean isGroupSummary) {
            setFlag(FLAG_GROUP_SUMMARY, isGroupSummary);
            return this;
        }

        /**
         * Sets a sort key for this notification in order to determine its place in the notification
         * group.
         *
         * @param sortKey the sortKey to be used to sort this notification in the group.
         *
         * @see #getSortKey()
         *
         * @return A reference to the {@link Builder} object.
         * @throws IllegalArgumentException if sort key is {@code null}.
         */
        public Builder setSortKey(String sortKey) {
            // Rejecting null keeps the invariant that options built by the Builder always carry a
            // non-null sort key.
            if (sortKey == null) {
                throw new IllegalArgumentException("Sort keys cannot be null");
            }
            mSortKey = sortKey;
            return this;
        }

        /**
         * Specify the resource ID of a drawable to use as an icon in the card header.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setContentIcon(int icon) {
            mContentIcon = icon;
            return this;
        }

        /**
         * Set the index of a {@link WearableAction} in the action list that should be treated as
         * the content intent for the notification.
         *
         * <p>Use {@link #UNSET_ACTION_INDEX} for no content action.
         *
         * @see WearableAction
         * @see WearableNotificationOptions.Builder#setContentIntentAvailableOffline(boolean)
         *
         * @see Builder#addActions(java.util.List)
         * @see Builder#addAction(WearableAction)
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setContentAction(int actionIndex) {
            // The index is not checked against the action list, and actions added later do not
            // shift it.
            mContentActionIndex = actionIndex;
            return this;
        }

        /**
         * Set the gravity that the card should have on the wearable.
         *
         * <p> The default value is {@link android.view.Gravity#BOTTOM} and is set if the caller
         * does not call this method.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /**
         * Set a custom size preset for the wearable notification card.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setCustomSizePreset(int sizePreset) {
            mFlags &= ~SIZE_FLAGS_MASK;
            // Existing size bits are cleared first, so presets replace rather than combine. Bits
            // outside SIZE_FLAGS_MASK are dropped. For example, 0x81 stores 0x80, and SIZE_DEFAULT
            // (0) clears the preset.
            mFlags |= sizePreset & SIZE_FLAGS_MASK;
            return this;
        }

        /**
         * Set a custom height in pixels for the wearable notification card.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setCustomContentHeight(int height) {
            mCustomContentHeight = height;
            return this;
        }

        /**
         * Make the start of the scrolling position for the card be at the bottom of the content.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setStartScrollBottom(boolean startScrollBottom) {
            setFlag(FLAG_START_SCROLL_BOTTOM, startScrollBottom);
            return this;
        }

        /**
         * Add a {@link RemoteInput} to the contentIntent of the notification.
         *
         * @see #getContentIntentRemoteInputs()
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder addRemoteInputForContentIntent(RemoteInput remoteInput) {
            mRemoteInputsForContentIntent.add(remoteInput);
            return this;
        }

        /**
         * Indicate that a contentIntent is available when the wearable device is not connected to a
         * companion device.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setContentIntentAvailableOffline(boolean contentIntentAvailableOffline) {
            setFlag(FLAG_CONTENT_INTENT_AVAILABLE_OFFLINE, contentIntentAvailableOffline);
            return this;
        }

        /**
         * Set a hint for the wearable device indicating that the icon provided to
         * NotificationCompat.Builder for this notification should not be shown in the card itself.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setHintHideIcon(boolean hintHideIcon) {
            setFlag(FLAG_HINT_HIDE_ICON, hintHideIcon);
            return this;
        }

        /**
         * Set a hint for the wearable device indicating that the notification should be shown
         * as a full-bleed background only.
         *
         * @return A reference to the {@link Builder} object
         */
        public Builder setHintShowBackgroundOnly(boolean hintShowBackgroundOnly) {
            setFlag(FLAG_HINT_SHOW_BACKGROUND_ONLY, hintShowBackgroundOnly);
            return this;
        }

        /**
         * Build the {@link WearableNotificationOptions} instance with the given values
         *
         * @return WearableNotificationOptions
         */
        public WearableNotificationOptions build() {
            // The lists are copied into new arrays, so later changes to this builder do not affect
            // the built instance.
            return new WearableNotificationOptions(
                    mActions.toArray(new WearableAction[mActions.size()]),
                    mFlags,
                    mDisplayIntent,
                    mPages.toArray(new Notification[mPages.size()]),
                    mBackground,
                    mGroupKey,
                    mSortKey,
                    mContentIcon,
                    mContentActionIndex,
                    mCustomContentHeight,
                    mGravity,
                    mRemoteInputsForContentIntent.toArray(
                            new RemoteInput[mRemoteInputsForContentIntent.size()]));
        }

        /**
         * Set a flag if value is true, clear the flag otherwise.
         */
        private void setFlag(int mask, boolean value) {
            // Only the bits in mask are changed. For example, with mFlags 0x2, setting 0x10 gives
            // 0x12 and clearing 0x2 then gives 0x10.
            if (value) {
                mFlags |= mask;
            } else {
                mFlags &= ~mask;
            }
        }
    }
}
