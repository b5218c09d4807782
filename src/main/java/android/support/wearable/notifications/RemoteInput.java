package android.support.wearable.notifications;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes an input the user can provide in response to a wearable action, such as a
 * free-form answer or one of a set of choices.
 */
public class RemoteInput implements Parcelable {

    /**
     * Intent extra holding the bundle of remote input results.
     */
    static final String EXTRA_RESULTS_DATA = "android.support.wearable.RemoteInput.resultsData";

    /**
     * ClipData label used for results that are stored inside EXTRA_RESULTS_DATA.
     */
    static final String RESULT_CLIP_LABEL = "android.support.wearable.RemoteInput.result";

    /**
     * ClipData label used for results that are stored directly in the intent's extras.
     */
    static final String LEGACY_RESULT_CLIP_LABEL = "com.google.android.wearable.extras";

    /*
     * Keys for bundling up the RemoteInput instance into a bundle.
     */
    private static final String KEY_RETURN_KEY = "return_key";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_ALLOW_FREE_FORM_INPUT = "allowFreeFormInput";

    private final String mReturnKey;
    private final String mLabel;
    private final String[] mChoices;
    private final boolean mAllowFreeFormInput;

    /**
     * Enforces that every built instance has a return key and accepts some input, either free-form
     * text or at least one choice.
     */
    private RemoteInput(String returnKey, String label, String[] choices,
                        boolean allowFreeFormInput) {
        if (returnKey == null) {
            throw new IllegalArgumentException("Return key can't be null");
        }
        mReturnKey = returnKey;
        mLabel = label;
        mChoices = choices;
        mAllowFreeFormInput = allowFreeFormInput;
        // An empty choices array counts as no choices. With free-form input off, the user would
        // have nothing to answer with.
        if (!allowFreeFormInput && (choices == null || choices.length == 0)) {
            throw new IllegalArgumentException("allowFreeFormInput must be true or choices "
                    + "must be non-null and non-empty");
        }
    }

    /**
     * Get the key to store the string entered by the user.
     */
    public String getReturnKey() {
        return mReturnKey;
    }

    /**
     * Get the label to display to users when prompting for input.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Get a list of allowed values that the user can choose from.
     */
    public String[] getChoices() {
        return mChoices;
    }

    /**
     * Whether users are allowed to enter free-form data.
     * <p>Defaults to true
     */
    public boolean getAllowFreeFormInput() {
        return mAllowFreeFormInput;
    }

    /* Code for parcelable support */
    private RemoteInput(Parcel source) {
        this(source.readBundle());
    }

    /**
     * Reads the keys written by toBundle. A missing label or choices entry comes back as null, and
     * a missing free-form flag comes back as false.
     */
    private RemoteInput(Bundle source) {
        mReturnKey = source.getString(KEY_RETURN_KEY);
        mLabel = source.getString(KEY_LABEL);
        mChoices = source.getStringArray(KEY_CHOICES);
        mAllowFreeFormInput = source.getBoolean(KEY_ALLOW_FREE_FORM_INPUT);
    }

    public static RemoteInput fromBundle(Bundle data) {
        return new RemoteInput(data);
    }

    /**
     * The label and choices are only written when non-null, so the Bundle constructor reads them
     * back as null. The return key and free-form flag are always written.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(KEY_RETURN_KEY, mReturnKey);
        if (mLabel != null) {
            b.putString(KEY_LABEL, mLabel);
        }
        if (mChoices != null) {
            b.putStringArray(KEY_CHOICES, mChoices);
        }
        b.putBoolean(KEY_ALLOW_FREE_FORM_INPUT, mAllowFreeFormInput);
        return b;
    }

    /**
     * Get the remote input results stored in the intent's ClipData, or null if there are none.
     * With RESULT_CLIP_LABEL the results are inside EXTRA_RESULTS_DATA; with
     * LEGACY_RESULT_CLIP_LABEL they are the extras of the clip's intent.
     */
    public static Bundle getResultsFromIntent(Intent intent) {
        // Stays null when the intent has no ClipData, the clip is not an intent clip, or its label
        // matches neither known label.
        Bundle results = null;
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            ClipDescription clipDescription = clipData.getDescription();
            // Results are only carried by clips made with ClipData.newIntent, which carry the
            // MIMETYPE_TEXT_INTENT mime type.
            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
                if (clipDescription.getLabel().equals(LEGACY_RESULT_CLIP_LABEL)) {
                    // Legacy layout: the clip intent's extras are the results themselves.
                    results = clipData.getItemAt(0).getIntent().getExtras();
                } else if (clipDescription.getLabel().equals(RESULT_CLIP_LABEL)) {
                    // Current layout, as written by addResultsToIntent: the results are a Bundle
                    // nested under EXTRA_RESULTS_DATA.
                    results = clipData.getItemAt(0).getIntent().getExtras().getParcelable(
                            EXTRA_RESULTS_DATA);
                }
            }
        }
        return results;
    }

    /**
     * Store remote input results in an intent, so that they can be read back with
     * getResultsFromIntent(intent).
     *
     * @param remoteInputs The remote inputs whose return keys select which results are stored.
     * @param intent       The intent whose ClipData receives the results.
     * @param results      The remote input results, keyed by return key.
     */
    public static void addResultsToIntent(RemoteInput[] remoteInputs, Intent intent,
                                          Bundle results) {
        // Only String values are copied, and only those stored under one of the given return keys.
        // Other keys in results and non-String values are dropped.
        Bundle resultsBundle = new Bundle();
        // Copy the string result for each remote input
        for (RemoteInput remoteInput : remoteInputs) {
            Object result = results.get(remoteInput.getReturnKey());
            if (result instanceof String) {
                resultsBundle.putString(remoteInput.getReturnKey(), (String) result);
            }
        }

        // The results travel in a separate intent inside the ClipData. The caller's intent extras
        // are left untouched.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra(EXTRA_RESULTS_DATA, resultsBundle);

        // Replaces any ClipData already set on the intent. The label tells getResultsFromIntent
        // which layout to read.
        intent.setClipData(ClipData.newIntent(RESULT_CLIP_LABEL, fillInIntent));
    }

    /**
     * Helper class to create RemoteInput instances.
     */
    public static class Builder {

        private final String mReturnKey;

        private String mLabel;

        private String[] mChoices;

        /**
         * Defaults to true, so a builder with neither setChoices nor setAllowFreeFormInput called
         * still passes the constructor checks.
         */
        private boolean mAllowFreeFormInput = true;

        /**
         * @param returnKey The key to store the string entered by the user. In
         *                  addResultsToIntent(RemoteInput[] inputs, Intent intent, Bundle
         *                  results), only results under one of the RemoteInputs' return keys
         *                  are stored.
         */
        public Builder(String returnKey) {
            mReturnKey = returnKey;
        }

        /**
         * Set the label to display to users while collecting the input.
         */
        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        /**
         * Specify a list of allowed values that the user can choose from.
         */
        public Builder setChoices(String[] choices) {
            mChoices = choices;
            return this;
        }

        /**
         * Whether users are allowed to enter free-form data. If false, {@link #setChoices} must be
         * called with a non-zero length array.
         */
        public Builder setAllowFreeFormInput(boolean allowFreeFormInput) {
            mAllowFreeFormInput = allowFreeFormInput;
            return this;
        }

        /**
         * Create a RemoteInput instance with all of the currently set values.
         */
        public RemoteInput build() {
            // Throws IllegalArgumentException if the return key is null, or if free-form input is
            // off without a non-empty choices array.
            RemoteInput remoteInput = new RemoteInput(
                    mReturnKey,
                    mLabel,
                    mChoices,
                    mAllowFreeFormInput);
            return remoteInput;
        }

    }

    public static final Creator<RemoteInput> CREATOR = new Creator<RemoteInput>() {
        @Override
        public RemoteInput createFromParcel(Parcel source) {
            return new RemoteInput(source);
        }

        @Override
        public RemoteInput[] newArray(int size) {
            return new RemoteInput[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels through the same Bundle form as toBundle, so the Parcel constructor reads it
        // back with readBundle.
        dest.writeBundle(toBundle());
    }

    /**
     * Null maps to null. Each element goes through fromBundle.
     */
    static RemoteInput[] fromBundleArray(Bundle[] bundles) {
        if (bundles == null) {
            return null;
        }
        RemoteInput[] remoteInputs = new RemoteInput[bundles.length];
        for (int i = 0; i < bundles.length; i++) {
            remoteInputs[i] = RemoteInput.fromBundle(bundles[i]);
        }
        return remoteInputs;
    }

    /**
     * Null maps to null. A null element would throw NullPointerException.
     */
    static Bundle[] toBundleArray(RemoteInput[] remoteInputs) {
        if (remoteInputs == null) {
            return null;
        }
        Bundle[] bundles = new Bundle[remoteInputs.length];
        for (int i = 0; i < remoteInputs.length; i++) {
            bundles[i] = remoteInputs[i].toBundle();
        }
        return bundles;
    }
}
