package de.norlerix.livewallpaper.evillight.free;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

// this is needed for an "about" dialog in the preferences
public class AboutDialogPreference extends DialogPreference
{
	/**
	 * Two-argument constructor lets this preference be declared with attributes in the preferences
	 * XML.
	 */
	public AboutDialogPreference (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
