/*
 * Shows a preference row with the stored "userscore" and its percentage of "lightsall", plus a
 * button that resets both counters. onCreateView reads the shared preferences each time the row
 * view is built and wires the button to setScore, which writes the new values and sets a
 * manual-change flag.
 */
package de.norlerix.livewallpaper.evillight.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class DisplayTextPreference extends Preference
{
	private Context mContext;

	private TextView mText;

	public DisplayTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(14, 9, 14, 9);

		TableLayout.LayoutParams parms = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		parms.weight = 1;

		mText = new TextView(mContext);
		long score = getSharedPreferences().getLong("userscore", 0);
		long all = getSharedPreferences().getLong("lightsall", 0);
		// Integer division truncates, so score 3 of all 4 gives 75%, and score 2 of 3 gives 66%;
		// when all is zero or below, 100% is shown instead of dividing by zero.
		mText.setText(mContext.getResources().getString(R.string.score) + " " + score + " (" + ((all <= 0) ? 100 : 100 * score / all) + "%)");
		mText.setGravity(Gravity.CENTER_VERTICAL);
		mText.setTextSize(24);
		mText.setTextColor(Color.WHITE);
		mText.setGravity(Gravity.BOTTOM);
		mText.setLayoutParams(parms);

		parms = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		parms.weight = 2;

		Button button = new Button(mContext);
		button.setText(mContext.getResources().getString(R.string.scorereset));
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setLayoutParams(parms);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resetting also sets "lightsall" to zero, so the next time the row is built the
				// percentage shows 100.
				setScore(0L);

				mText.setText(mContext.getResources().getString(R.string.score0));
				mText.setTextColor(Color.WHITE);
				mText.setGravity(Gravity.BOTTOM);
			}
		});

		layout.addView(mText);
		layout.addView(button);

		return layout;
	}

	/**
	 * Writes the same value to both counters in a single commit, which also marks the change as
	 * manual under EvilLightLiveWallpaper.SHARED_PREFS_MANUAL_CHANGE.
	 */
	protected void setScore(Long score)
	{
		SharedPreferences.Editor edit = getEditor();
		edit.putLong("userscore", score);
		edit.putLong("lightsall", score);

		edit.putBoolean(EvilLightLiveWallpaper.SHARED_PREFS_MANUAL_CHANGE, true);
		edit.commit();
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		super.onSetInitialValue(restoreValue, defaultValue);
	}
}
