/*
 * A TextView subclass whose onPreDraw returns the superclass result unchanged, adding no behavior.
 */
package de.norlerix.livewallpaper.evillight.free;

import android.content.Context;
import android.widget.TextView;

public class PrefsTextView extends TextView
{

	public PrefsTextView(Context context)
	{
		super(context);
	}

	@Override
	public boolean onPreDraw()
	{
		return super.onPreDraw();
	}
}
