/*
 * Robolectric tests that open the wallpaper's settings activity the way the wallpaper picker does
 * and work its preferences as a user would. Each check reads back the shared preferences from
 * EvilLightLiveWallpaperTest.prefs() and the summaries on screen. open() runs before every test
 * and builds a fresh activity and preference screen. The helpers click(), choose() and summary()
 * turn a preference tap into the dialog it shows, pick a list item with the main looper drained on
 * both sides, and read a summary back. MediaStoreStandIn is registered under the media store
 * authority only in the gallery test, where it answers the image-path lookups.
 */
package de.norlerix.livewallpaper.evillight.free;

import static android.os.Looper.getMainLooper;
import static de.norlerix.livewallpaper.evillight.free.EvilLightLiveWallpaperTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EvilLightLiveWallpaperSettingsTest {
	/**
	 * The activity under test, rebuilt by open() before each test, so no test sees another's
	 * dialogs or state.
	 */
	private EvilLightLiveWallpaperSettings settings;
	/**
	 * Root screen, taken after setup() so the preferences are already inflated; the gallery and
	 * about tests index into it by position.
	 */
	private PreferenceScreen screen;

	/**
	 * Android's media store, as far as the gallery pick asks it: the file path of a picked image.
	 * Images "gone", "empty" and "nopath" give no cursor, no row and no path column.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// For a picked URI ending in "/42" this gives "42", which selects the behaviour below.
			String image = uri.getLastPathSegment();
			if (image.equals("gone")) {
				return null;
			}
			// "nopath" gets a cursor whose only column is _id, so the requested path column is
			// missing; every other image echoes the caller's projection.
			MatrixCursor cursor = new MatrixCursor(image.equals("nopath") ? new String[] {"_id"} : projection);
			if (!image.equals("empty")) {
				// MatrixCursor.addRow needs one value per column, so this single value fits only a
				// one-column projection. Image "42" yields "/sdcard/DCIM/42.jpg", the path the
				// gallery test expects to be stored.
				cursor.addRow(new Object[] {"/sdcard/DCIM/" + image + ".jpg"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded successfully.
			return true;
		}

		/**
		 * Nothing in these tests inserts, deletes or updates media; these overrides only satisfy
		 * the abstract ContentProvider.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the settings activity that the wallpaper's meta-data names, as the wallpaper picker does. */
	@Before
	public void open() throws Exception {
		// WallpaperInfo reads the service's meta-data XML, so the settings class comes from the
		// declaration rather than from a name in this test; a wrong class name fails in
		// Class.forName.
		WallpaperInfo wallpaper = new WallpaperInfo(RuntimeEnvironment.getApplication(),
				EvilLightLiveWallpaperTest.wallpaperService());
		// setup() drives the activity through create, start and resume; the cast also checks that
		// the declared activity is EvilLightLiveWallpaperSettings.
		settings = (EvilLightLiveWallpaperSettings) Robolectric.buildActivity(
				Class.forName(wallpaper.getSettingsActivity()).asSubclass(Activity.class)).setup().get();
		screen = settings.getPreferenceScreen();
	}

	private AlertDialog click(Preference preference) {
		// getLatestAlertDialog returns the newest dialog shown so far, so for a preference that
		// opens none (the checkbox tap in the switches test) the returned value is stale and is
		// ignored.
		preference.performClick(screen);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(String key, int item) {
		AlertDialog list = click(settings.findPreference(key));
		// Lets the dialog finish showing before an item is clicked.
		shadowOf(getMainLooper()).idle();
		shadowOf(list).clickOnItem(item);
		// Runs the work the item click posts, so the stored value and new summary are in place
		// before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	private String summary(String key) {
		// Only for keys that have a summary; a null summary makes toString throw a
		// NullPointerException.
		return settings.findPreference(key).getSummary().toString();
	}

	@Test
	public void choosingABuiltInImageNamesItAndReloadsTheRunningWallpaper() throws Exception {
		// Started before the choice, so the final check shows that a running engine switches
		// images without a restart.
		WallpaperService.Engine engine = EvilLightLiveWallpaperTest.startWallpaper();
		assertEquals("Shown: <no image>", summary("image_select"));
		// Item 1 of the image list stores "*default4"; the summary then reads "Shop", and within
		// 20 ms the engine draws the matching drawable.
		choose("image_select", 1);
		assertEquals("*default4", prefs().getString("image_select", null));
		assertEquals("Shown: Shop", summary("image_select"));
		assertTrue(EvilLightLiveWallpaperTest.run(engine, 20).getDescription()
				.contains("drawable/aug_19_2011_301_1280_935_crop"));
	}

	@Test
	public void aPictureFromTheGalleryIsStoredWithItsPath() {
		// Routes content resolver queries for media store URIs to MediaStoreStandIn for this test.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Item 3 stores nothing itself; it only starts the gallery pick, so the summary still
		// reads "<no image>".
		choose("image_select", 3);
		assertEquals("Shown: <no image>", summary("image_select"));
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The user's own photos are on shared storage.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
		// Delivers the gallery result for the request just started, as if the user had picked
		// image 42.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("/sdcard/DCIM/42.jpg", prefs().getString("image_select", null));
		assertEquals("Shown: /sdcard/DCIM/42.jpg", summary("image_select"));

		// A fresh view of the preference at position 2, whose first child is the button that opens
		// the gallery again.
		Button button = (Button) ((ViewGroup) screen.getPreference(2).getView(null, settings.getListView())).getChildAt(0);
		assertEquals("Pick from gallery", button.getText().toString());
		button.performClick();
		pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// A pick whose path cannot be read keeps the stored picture.
		for (String image : new String[] {"gone", "empty", "nopath"}) {
			// Each failing result answers the same request intent as the successful one.
			shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
					.setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image)));
			assertEquals("/sdcard/DCIM/42.jpg", prefs().getString("image_select", null));
		}
	}

	@Test
	public void eachPresetWritesItsFullSet() {
		// Each entry holds a preset's first word, then the expected image, light count, growth
		// style, growth time, slow growth size and the four switches, then the image summary.
		// Floats print as "6.0" because the check joins them as strings.
		String[] presets = {
				"sundown *default1 6.0 expand_reg 1.9 4.8 true true true true Shown: Sunset",
				"slow *default5 6.0 expand_reg 3.1 17.0 true true true false Shown: Trees",
				"green *default3 20.0 expand_reg 0.5 3.0 false true true true Shown: Green",
				"crazy *default1 10.0 expand_fast 4.0 10.0 false true true false Shown: Sunset",
				"coast *default7 3.0 expand_reg 1.8 9.0 false true true false Shown: Coast",
				"apple *default8 12.0 shrink 1.0 2.0 true true true false Shown: Spring",
				"seekgame *default4 2.0 expand_fast 3.0 5.0 true true false false Shown: Shop"};
		for (int i = 0; i < presets.length; i++) {
			// List item i is preset i, so the array order must follow the preset list.
			choose("predef_styles", i);
			assertEquals(presets[i], presets[i].split(" ")[0] + " " + prefs().getString("image_select", null)
					+ " " + prefs().getFloat("num_lights", 0) + " " + prefs().getString("growth_style", null)
					+ " " + prefs().getFloat("growth_time", 0) + " " + prefs().getFloat("slow_growth_size", 0)
					+ " " + prefs().getBoolean("whiteendcircle", false) + " " + prefs().getBoolean("animation_enabled", false)
					+ " " + prefs().getBoolean("3d_enabled", false) + " " + prefs().getBoolean("3d_movement", false)
					+ " " + summary("image_select"));
			// Choosing a preset writes the other keys but never keeps the preset key itself.
			assertFalse(prefs().contains("predef_styles"));
		}
	}

	@Test
	public void growthStyleDefaultsToExpandAndStoresTheChoice() {
		// Read before any choice, so the default must already be stored by the time setup()
		// finishes.
		assertEquals("expand_reg", prefs().getString("growth_style", null));
		assertEquals("Expand", summary("growth_style"));
		// Item 2 of the growth style list is "shrink".
		choose("growth_style", 2);
		assertEquals("shrink", prefs().getString("growth_style", null));
		assertEquals("Shrink", summary("growth_style"));
	}

	/** The seek bar dialog's view: message, then min, value and max, then the seek bar. */
	private ViewGroup openNumberDialog(String key) {
		// The dialog's custom container holds the seek bar dialog's own view as its only checked
		// child.
		return (ViewGroup) ((ViewGroup) click(settings.findPreference(key)).findViewById(android.R.id.custom)).getChildAt(0);
	}

	private static String numbers(ViewGroup dialog) {
		// Child 1 is the row of three text views: minimum, current value with unit, maximum.
		ViewGroup row = (ViewGroup) dialog.getChildAt(1);
		return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText()
				+ " " + ((TextView) row.getChildAt(2)).getText();
	}

	@Test
	public void numberDialogsStoreOnOkAndKeepOnCancel() {
		assertEquals("1 at once", summary("num_lights"));
		// The light count dialog shows minimum 1, value 1, maximum 20.
		assertEquals("1 1 20", numbers(openNumberDialog("num_lights")));

		ViewGroup dialog = openNumberDialog("growth_time");
		assertEquals("Seconds a light takes to grow", ((TextView) dialog.getChildAt(0)).getText().toString());
		assertEquals("0.5 2.5 s 10.0", numbers(dialog));
		((SeekBar) dialog.getChildAt(2)).setProgress(15);
		assertEquals("0.5 2.0 s 10.0", numbers(dialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(2.0f, prefs().getFloat("growth_time", 0), 0);
		assertEquals("2.0 seconds per light", summary("growth_time"));

		dialog = openNumberDialog("growth_time");
		assertEquals("0.5 2.0 s 10.0", numbers(dialog));
		((SeekBar) dialog.getChildAt(2)).setProgress(40);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(2.0f, prefs().getFloat("growth_time", 0), 0);
	}

	@Test
	public void switchesStartAtTheWallpapersDefaults() {
		String[] keys = {"whiteendcircle", "animation_enabled", "3d_enabled", "3d_movement", "game_enabled", "seeker_enabled"};
		boolean[] defaults = {true, true, true, false, true, true};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], defaults[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
			// The fallback passed is the opposite of the default, so a key that was never stored
			// fails this check.
			assertEquals(keys[i], defaults[i], prefs().getBoolean(keys[i], !defaults[i]));
		}
		// One tap flips the unchecked 3d_movement box and stores true straight away.
		click(settings.findPreference("3d_movement"));
		assertTrue(prefs().getBoolean("3d_movement", false));
	}

	@Test
	public void scoreShowsHitsAndResets() {
		// 3 hits out of 4 lights gives the 75 % shown below.
		prefs().edit().putLong("userscore", 3).putLong("lightsall", 4).commit();
		Preference score = settings.findPreference("score");
		ViewGroup view = (ViewGroup) score.getView(null, settings.getListView());
		TextView text = (TextView) view.getChildAt(0);
		assertEquals("Score: 3 (75%)", text.getText().toString());
		Button reset = (Button) view.getChildAt(1);
		assertEquals("Reset", reset.getText().toString());
		// The reset updates the existing text view in place and writes both counters as 0.
		reset.performClick();
		assertEquals("Score: 0", text.getText().toString());
		assertEquals(0, prefs().getLong("userscore", -1));
		assertEquals(0, prefs().getLong("lightsall", -1));
		// With no lights counted the percentage is 100 instead of a division by zero.
		TextView rebuilt = (TextView) ((ViewGroup) score.getView(null, settings.getListView())).getChildAt(0);
		assertEquals("Score: 0 (100%)", rebuilt.getText().toString());
	}

	@Test
	public void aboutOpensTheInfoDialog() {
		// The about entry is the last preference on the screen, found by count, not by key.
		AlertDialog about = click(screen.getPreference(screen.getPreferenceCount() - 1));
		assertEquals(settings.getString(R.string.info_message), shadowOf(about).getMessage().toString());
		assertEquals("Close", about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}
}
