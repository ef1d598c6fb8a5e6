package de.norlerix.livewallpaper.evillight.free;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference whose summary names the chosen image, either a built-in one or a file path.
 */
public class ImageListPreference extends ListPreference {
	private Context mContext = null;
	private static final String DEFAULT_FILENAME = "<no image>";
	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
    }
    
    @Override
    public CharSequence getSummary() {
		// The summary text is used as a format string. Its %s receives the image name, so a
		// summary without %s never shows the name.
		String summary = super.getSummary().toString();	//get set summary
		// The stored value is "*defaultN", "*new" or a file path. It is "<no image>" when nothing
		// is stored.
		String value = getPersistedString(DEFAULT_FILENAME); //get set value * or /sdcard/xxx

		// "*new" and null both show "<no image>". An unknown value, such as a file path, is shown
		// unchanged.
		if (value != null && !value.equals("*new")) {
			if (value.equals("*default1")) {
				value = mContext.getResources().getString(R.string.sunset); //use translatable from string values
	    	} else if (value.equals("*default2")) {
	    		value = mContext.getResources().getString(R.string.darkwater); //use translatable from string values
	    	} else if (value.equals("*default3")) {
	    		value = mContext.getResources().getString(R.string.green); //use translatable from string values
	    	} else if (value.equals("*default4")) {
	    		value = mContext.getResources().getString(R.string.shop); //use translatable from string values
	    	} else if (value.equals("*default5")) {
	    		value = mContext.getResources().getString(R.string.trees); //use translatable from string values
	    	} else if (value.equals("*default6")) {
	    		value = mContext.getResources().getString(R.string.neighbor); //use translatable from string values
	    	} else if (value.equals("*default7")) {
	    		value = mContext.getResources().getString(R.string.coast); //use translatable from string values
	    	} else if (value.equals("*default8")) {
	    		value = mContext.getResources().getString(R.string.spring); //use translatable from string values
	    	}
		} else
			value = DEFAULT_FILENAME;
		
		return String.format(summary, value);//add summary to value and return
	}
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
	    // call super implementation to create persisted strings
	    super.onDialogClosed(positiveResult);

	    // ImageList profile preference has changed
	    if (positiveResult) {
	    	// Tells the preference it changed, so getSummary is read again.
	    	notifyImageChanged();
	    }
    }

    public void notifyImageChanged() {
	   	notifyChanged(); //summary probably set to different string replace %s
	}
}
