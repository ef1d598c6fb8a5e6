/*
 * Hosts the wallpaper's settings screen: preferences are inflated from XML into the wallpaper's
 * named SharedPreferences file, and this activity listens to that file while it exists. Choosing
 * the "*new" image entry, or calling showScoreButton3Clicked, opens the gallery picker.
 * onActivityResult then turns the returned content URI into a file path through the MediaStore
 * DATA column and stores it as image_select. Choosing a preset style overwrites a fixed group of
 * settings in one commit and removes the preset key. A change of background is signalled by
 * writing background_new as true and then false.
 */
package de.norlerix.livewallpaper.evillight.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;

public class EvilLightLiveWallpaperSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	static final int SCORE_DIALOG_ID = 2;
	// Constants
	private static final int MEDIA_IMAGE_REQUEST_CODE = 1;

	/**
	 * Set in onCreate after the file name is fixed, so every write through it lands in the
	 * wallpaper's named file.
	 */
	private SharedPreferences mSharedPrefs;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Must come before addPreferencesFromResource; otherwise the inflated preferences would
		// read from and persist to the default preferences file instead of the wallpaper's.
		getPreferenceManager().setSharedPreferencesName(EvilLightLiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.evillight_settings);
		mSharedPrefs =  getPreferenceManager().getSharedPreferences();
		// Registered here and removed in onDestroy; every commit below re-enters
		// onSharedPreferenceChanged once for each key it changes.
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering before super.onDestroy keeps the preferences file from calling back into a
		// finished activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		// The key is checked for null first, because contentEquals would throw on a null key.
		if (key != null && key.contentEquals("image_select"))
		{
			String newImageSelection = sharedPreferences.getString(key, "");
			// "*new" is the list entry that asks for a gallery image rather than naming a stored
			// one. Any other value, such as a built-in "*defaultN" name or a file path, is treated
			// as a new background.
			if(newImageSelection != null && newImageSelection.contentEquals("*new"))
			{
				Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(getImageFromGalleryIntent, MEDIA_IMAGE_REQUEST_CODE);
			}
			else
			{
				// toggle the flag so listeners notice a new background
				mSharedPrefs.edit().putBoolean("background_new", true).commit();
				// Ending on false means the next change again produces two edits, to true and
				// back, so listeners see a transition every time.
				mSharedPrefs.edit().putBoolean("background_new", false).commit();
			}
		}
		else if (key != null && key.contentEquals("predef_styles"))
		{
			// Each recognised style writes the image, light count, growth style, growth time, slow
			// growth size and the four boolean switches. An unknown or empty value changes
			// nothing.
			String style = sharedPreferences.getString("predef_styles", "");
			if(style != null) {
				if(style.compareTo("slow") == 0)
				{
					// Writing image_select re-enters this listener and toggles background_new.
					// Putting null for predef_styles removes the key, so the re-entered call reads
					// "" and matches no style, and picking the same style again later still counts
					// as a change.
					mSharedPrefs.edit().putString("image_select", "*default5").putFloat("num_lights", 6).putString("growth_style", "expand_reg")
					.putFloat("growth_time", 3.1f).putFloat("slow_growth_size", 17).putBoolean("whiteendcircle", true)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", false)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("green") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default3").putFloat("num_lights", 20).putString("growth_style", "expand_reg")
					.putFloat("growth_time", 0.5f).putFloat("slow_growth_size", 3).putBoolean("whiteendcircle", false)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", true)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("crazy") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default1").putFloat("num_lights", 10).putString("growth_style", "expand_fast")
					.putFloat("growth_time", 4.0f).putFloat("slow_growth_size", 10).putBoolean("whiteendcircle", false)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", false)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("coast") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default7").putFloat("num_lights", 3).putString("growth_style", "expand_reg")
					.putFloat("growth_time", 1.8f).putFloat("slow_growth_size", 9).putBoolean("whiteendcircle", false)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", false)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("seekgame") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default4").putFloat("num_lights", 2).putString("growth_style", "expand_fast")
					.putFloat("growth_time", 3.0f).putFloat("slow_growth_size", 5).putBoolean("whiteendcircle", true)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", false).putBoolean("3d_movement", false)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("apple") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default8").putFloat("num_lights", 12).putString("growth_style", "shrink")
					.putFloat("growth_time", 1.0f).putFloat("slow_growth_size", 2).putBoolean("whiteendcircle", true)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", false)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
				else if(style.compareTo("sundown") == 0)
				{
					mSharedPrefs.edit().putString("image_select", "*default1").putFloat("num_lights", 6).putString("growth_style", "expand_reg")
					.putFloat("growth_time", 1.9f).putFloat("slow_growth_size", 4.8f).putBoolean("whiteendcircle", true)
					.putBoolean("animation_enabled", true).putBoolean("3d_enabled", true).putBoolean("3d_movement", true)
					.putString("predef_styles", null).commit();
					onContentChanged();
				}
			}
		}
	}

	/**
	 * Opens the same gallery picker as the "*new" entry; the choice comes back through
	 * onActivityResult under MEDIA_IMAGE_REQUEST_CODE.
	 */
	public void showScoreButton3Clicked(View v)
	{
			Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(getImageFromGalleryIntent, MEDIA_IMAGE_REQUEST_CODE);
	}

	/**
	 * Called when an activity launched exits, giving you the requestCode you
	 * started it with, the resultCode it returned, and any additional data from
	 * it.
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller
	 *            (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// See which child activity is calling us back.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick changes nothing, so image_select keeps its value, which after
		// the "*new" entry is still "*new".
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case MEDIA_IMAGE_REQUEST_CODE:
					// The picker returns the chosen image's content URI in the intent data.
					Uri imageUri = data.getData();
					if (imageUri != null)
					{
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						// Asks only for the DATA column, which holds the image's file path; the
						// cursor is null when the provider returns nothing.
						Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
						String filePath = null;
						if (cursor != null)
						{
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							// getColumnIndex gives -1 when the column is absent, and moveToFirst
							// is false on an empty result; either case leaves filePath null.
							if (cursor.moveToFirst() && columnIndex >= 0)
							{
								filePath = cursor.getString(columnIndex);
							}
							// Closed on every path that obtained a cursor, before the early break
							// below.
							cursor.close();
						}
						// No cursor, row or path counts as a failed pick and keeps the stored image.
						if (filePath == null)
						{
							break;
						}
						
						// This commit re-enters the listener with a path rather than "*new", so
						// background_new is toggled once there and again by the two writes below.
						mSharedPrefs.edit().putString("image_select", filePath).commit();
						mSharedPrefs.edit().putBoolean("background_new", true).commit();
						mSharedPrefs.edit().putBoolean("background_new", false).commit();
						// Refreshes the list entry so its summary is rebuilt from the newly stored
						// path.
						ImageListPreference ilp = (ImageListPreference) findPreference("image_select");
						ilp.notifyImageChanged();
					}
					break;
				default:
					break;
			}
		}
	}
}
