/*
 * A dialog preference that stores one float chosen on a seek bar. The constructor reads the range,
 * decimal count, default value and suffix from the preference's XML attributes. Building the
 * dialog view turns the stored float into integer seek bar progress, and each progress change
 * turns it back into the current value and its label. Closing the dialog with a positive result
 * persists that value. The summary is then rebuilt from the stored float.
 */
package de.norlerix.livewallpaper.evillight.free;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ATTR_DECIMALS = "decimals";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";
    private static final String ATTR_MAX_VALUE = "maxValue";
    private static final String ATTR_MIN_VALUE = "minValue";
    private static final String ATTR_SUFFIX = "suffix";
    private static final String PREFERENCE_NS = "de.norlerix.livewallpaper.evillight.free";
    /**
     * Ten raised to the decimals attribute, so 1 decimal gives 10 and 0 gives 1. Values are scaled
     * by it so each seek bar step is one unit of the last decimal, and a value of 1 or less
     * selects whole-number display.
     */
    private int mDecimalMultiplier;
    private int mDecimals;
    private SeekBar mSeekBar;
    private TextView mSplashText;
    private TextView mValueText;
    private Context mContext;
    private String mDialogMessage;
    private float mMinValue;
    private float mMaxValue;
    private float mDefaultValue;
    private float mCurrentValue;
    private String mSuffix;
    private static final int DEFAULT_MIN_VALUE = 1;
    private static final int DEFAULT_MAX_VALUE = 10;
    private static final int DEFAULT_CURRENT_VALUE = 3;
    private static final int DEFAULT_DECIMALS = 1;
    private static final String DEFAULT_SUFFIX = "";

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mDialogMessage = attrs.getAttributeValue(ANDROID_NS, "dialogMessage");
        // A referenced dialog message arrives as "@" plus the numeric resource id, so the rest is
        // parsed as an int and resolved to text. Anything after "@" that is not a number makes
        // parseInt throw.
        if (this.mDialogMessage != null && this.mDialogMessage.startsWith("@")) {
            String resourceIdString = this.mDialogMessage.substring(1);
            int resourceId = Integer.parseInt(resourceIdString);
            this.mDialogMessage = context.getResources().getString(resourceId);
        }
        this.mMinValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
        this.mDecimalMultiplier = (int) Math.pow(10.0d, attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_DECIMALS, DEFAULT_DECIMALS));
        this.mMaxValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
        this.mDefaultValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
        this.mSuffix = attrs.getAttributeValue(PREFERENCE_NS, ATTR_SUFFIX);
        // A missing suffix becomes empty so the value label can always append it.
        this.mSuffix = this.mSuffix == null ? DEFAULT_SUFFIX : this.mSuffix;
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(this.mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);
        this.mSplashText = new TextView(this.mContext);
        this.mSplashText.setTextColor(Color.LTGRAY);
        if (this.mDialogMessage != null) {
            this.mSplashText.setText(this.mDialogMessage);
        }
        layout.addView(this.mSplashText);
        this.mValueText = new TextView(this.mContext);
        this.mValueText.setTextSize(32.0f);
        this.mValueText.setTextColor(Color.LTGRAY);
        this.mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.weight = 10.0f;
        valueParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        this.mValueText.setLayoutParams(valueParams);
        TextView minValueText = new TextView(this.mContext);
        minValueText.setTextSize(16.0f);
        minValueText.setTextColor(Color.GREEN);
        minValueText.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams minParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        minParams.weight = 1.0f;
        minParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        minValueText.setLayoutParams(minParams);
        TextView maxValueText = new TextView(this.mContext);
        maxValueText.setTextSize(16.0f);
        maxValueText.setTextColor(Color.GREEN);
        maxValueText.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams maxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        maxParams.weight = 1.0f;
        maxParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        maxValueText.setLayoutParams(maxParams);
        LinearLayout layoutNumText = new LinearLayout(this.mContext);
        layoutNumText.setOrientation(LinearLayout.HORIZONTAL);
        layoutNumText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutNumText.addView(minValueText);
        layoutNumText.addView(this.mValueText);
        layoutNumText.addView(maxValueText);
        layout.addView(layoutNumText);
        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.mSeekBar = new SeekBar(this.mContext);
        layout.addView(this.mSeekBar, seekBarParams);
        // The value is re-read from storage each time the view is built, so changes made in a
        // cancelled dialog do not carry over to the next one.
        this.mCurrentValue = getPersistedFloat(this.mDefaultValue);
        // In whole-number mode the bounds are shown cast to int, which truncates any fraction.
        minValueText.setText(this.mDecimalMultiplier <= 1 ? Integer.toString((int) this.mMinValue) : Float.toString(this.mMinValue));
        maxValueText.setText(this.mDecimalMultiplier <= 1 ? Integer.toString((int) this.mMaxValue) : Float.toString(this.mMaxValue));
        // The range becomes a count of steps. For example, min 1, max 10 and multiplier 10 give
        // 90, and the int cast drops any partial step.
        this.mSeekBar.setMax((int) ((this.mMaxValue - this.mMinValue) * this.mDecimalMultiplier));
        // Progress counts steps of 1/multiplier above the minimum, so a stored 3.0 with min 1.0
        // and multiplier 10 sits at progress 20. Rounded, as float error can fall just below a step.
        this.mSeekBar.setProgress(Math.round((this.mCurrentValue - this.mMinValue) * this.mDecimalMultiplier));
        this.mSeekBar.setOnSeekBarChangeListener(this);
        setCurrentValueText();
        return layout;
    }

    private void setCurrentValueText() {
        // Rounds to the configured decimals before display. For example, 2.34 with multiplier 10
        // gives round(23.4) = 23, shown as 2.3.
        float val = (float) Math.round(this.mCurrentValue * this.mDecimalMultiplier) / this.mDecimalMultiplier;
        String valueString = this.mDecimalMultiplier <= 1 ? Integer.toString((int) val) : Float.toString(val);
        this.mValueText.setText(valueString + this.mSuffix);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reverses the mapping set up when the view is built. For example, progress 20 with min
        // 1.0 and multiplier 10 gives (10 + 20) / 10 = 3.0. The scaled minimum is cast to int
        // before the progress is added, so a minimum that is not on a step boundary is cut down to
        // the step below.
        this.mCurrentValue = (float) ((int) (this.mDecimalMultiplier * this.mMinValue) + progress) / this.mDecimalMultiplier;
        setCurrentValueText();
        // Change listeners receive the raw progress count, not the float value.
        callChangeListener(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive result stores the value. Otherwise storage is untouched and the next
        // dialog starts from the persisted value.
        if (positiveResult) {
            if (shouldPersist()) {
                persistFloat(this.mCurrentValue);
            }
            // Tells the preference's views to refresh, so the summary is rebuilt from the newly
            // stored value.
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        // The summary text is used as a format pattern with the stored float as its only argument.
        // For example, a pattern of "%.1f sec" with a stored 3.0 gives "3.0 sec".
        String summary = super.getSummary().toString();
        float value = getPersistedFloat(this.mDefaultValue);
        return String.format(summary, Float.valueOf(value));
    }
}
