/*
 * Static helpers and Robolectric tests for the wallpaper service. prefs() names the preferences
 * file that the engine and the settings share. wallpaperService() and startWallpaper() find the
 * manifest's service and walk its engine through the lifecycle calls a host makes. run() advances
 * the main-looper clock and returns the canvas drawn in that window. The settings tests reuse
 * these helpers. Tests write preferences, start or advance the engine, then assert on drawables
 * and circles drawn, toasts and stored counts. The engine's random generator is replaced with a
 * seeded one, so light positions and the assertions built on them repeat.
 */
package de.norlerix.livewallpaper.evillight.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EvilLightLiveWallpaperTest {
	/**
	 * Surface size passed to onSurfaceChanged; the seeker checks use WIDTH / 4 = 120 px and the
	 * growth check the 480×800 diagonal.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	/**
	 * Same file name and mode as the engine uses, so values committed here are what the running
	 * wallpaper reads.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				EvilLightLiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The wallpaper service that the manifest declares, as Android finds it. */
	static ResolveInfo wallpaperService() {
		Context app = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed so serviceInfo.metaData is filled for the checks in
		// startWallpaper and for WallpaperInfo in the settings test.
		return app.getPackageManager().resolveService(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA);
	}

	/**
	 * Does what the host does: finds the wallpaper service the manifest declares, starts it,
	 * attaches its engine to a phone-sized surface (drawing allowed) and shows it.
	 */
	static WallpaperService.Engine startWallpaper() throws Exception {
		ServiceInfo info = wallpaperService().serviceInfo;
		// Checks that the manifest declares the bind permission and points the wallpaper meta-data
		// at R.xml.evillight.
		assertEquals("android.permission.BIND_WALLPAPER", info.permission);
		assertEquals(R.xml.evillight, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperService service = Robolectric.setupService(
				Class.forName(info.name).asSubclass(WallpaperService.class));
		WallpaperService.Engine engine = service.onCreateEngine();
		// Seeded, so the spots where lights spawn are the same in every run.
		Field random = engine.getClass().getDeclaredField("mRndGen");
		random.setAccessible(true);
		random.set(engine, new Random(7));
		// Looked up on WallpaperService.Engine itself because getDeclaredField does not search
		// superclasses.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		// Create, surface created, surface changed to 480×800, then visible: the host's order,
		// with visibility last so drawing starts on a surface that already has its size.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Runs the engine's clock for the given time and returns the canvas that was drawn then. */
	static ShadowCanvas run(WallpaperService.Engine engine, long millis) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		// A first lock and unlock clears the canvas history, so the returned canvas describes only
		// what the engine draws during the idle window.
		Canvas canvas = holder.lockCanvas();
		shadowOf(canvas).resetCanvasHistory();
		holder.unlockCanvasAndPost(canvas);
		// Runs every callback posted to the main looper that falls due within the given time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		return shadowOf(canvas);
	}

	static List<CirclePaintHistoryEvent> circles(ShadowCanvas canvas) {
		// Copies the drawn circles in draw order, so get(0) is the first light drawn.
		List<CirclePaintHistoryEvent> circles = new ArrayList<>();
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
			circles.add(canvas.getDrawnCircle(i));
		}
		return circles;
	}

	private static void touch(WallpaperService.Engine engine, int action, float x, float y) {
		// Down time and event time are both 0, with no meta state.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void drawsTheDefaultBackgroundWhileVisible() throws Exception {
		WallpaperService.Engine engine = startWallpaper();
		String drawn = run(engine, 100).getDescription();
		assertTrue(drawn, drawn.contains("drawable/img_3304"));
		// The handler redraws every 10 ms while visible.
		assertTrue(drawn.split("drawable/img_3304").length > 5);

		engine.onVisibilityChanged(false);
		// Hidden, the engine draws nothing, so the description is empty.
		assertEquals("", run(engine, 100).getDescription());
		// Hiding stores the game's counts: one light has grown so far.
		assertEquals(1, prefs().getLong("lightsall", -1));
		assertEquals(0, prefs().getLong("userscore", -1));
	}

	@Test
	public void builtInImagesFillTheScreenAndScroll() throws Exception {
		// Written before the start, so the engine loads this image when it starts.
		prefs().edit().putString("image_select", "*default4").commit();
		WallpaperService.Engine engine = startWallpaper();
		// 160x117 px scaled to the 800 px height is 1095 px wide; half the scroll range is 307.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
		String drawn = run(engine, 20).getDescription();
		assertTrue(drawn, drawn.contains("drawable/aug_19_2011_301_1280_935_crop at (-307,0)"));

		// *default8 resolves to the same drawable as *default4.
		prefs().edit().putString("image_select", "*default8").putBoolean("background_new", true).commit();
		assertTrue(run(engine, 20).getDescription().contains("drawable/aug_19_2011_301_1280_935_crop"));
		// The presets "slow", "green" and "coast" pick numbers that have no art here.
		prefs().edit().putString("image_select", "*default5").putBoolean("background_new", false).commit();
		// Resetting background_new to false first makes this true a real change; committing an
		// equal value does not notify preference listeners.
		prefs().edit().putBoolean("background_new", true).commit();
		drawn = run(engine, 20).getDescription();
		assertTrue(drawn, drawn.contains("drawable/img_3304"));
	}

	@Test
	public void lightsSpawnInTheBackgroundColourAndGrowAsSet() throws Exception {
		// Three lights, growth time 1 s, slow growth 10 %, with 3D and the white end switched off,
		// so lights are drawn as plain circles.
		prefs().edit().putFloat("num_lights", 3).putFloat("growth_time", 1.0f)
				.putFloat("slow_growth_size", 10).putBoolean("3d_enabled", false)
				.putBoolean("whiteendcircle", false).commit();
		WallpaperService.Engine engine = startWallpaper();
		List<CirclePaintHistoryEvent> circles = circles(run(engine, 1000));
		// A new light every (1.0 + 0.8) / 3 s: the one from the start and one at 600 ms.
		assertEquals(2, circles.stream().map(c -> c.centerX + "," + c.centerY).distinct().count());
		float largest = 0;
		for (CirclePaintHistoryEvent circle : circles) {
			// The alpha byte is masked off, since only the RGB part is fixed.
			assertEquals(0xe07020, circle.paint.getColor() & 0xffffff);
			largest = Math.max(largest, circle.radius);
		}
		// 10 % of the 933 px screen diagonal after one second of growth.
		assertEquals(94, largest, 2);
	}

	@Test
	public void settingsWrittenWhileRunningTakeEffect() throws Exception {
		WallpaperService.Engine engine = startWallpaper();
		// By default 3D is on, so a light is drawn as the tinted ball bitmap.
		assertTrue(run(engine, 100).getDescription()
				.contains("drawable/ball_3d_888_grey_free_blur1 with ColorMatrixColorFilter"));

		prefs().edit().putBoolean("animation_enabled", false).commit();
		String drawn = run(engine, 100).getDescription();
		assertTrue(drawn.contains("img_3304"));
		assertFalse(drawn.contains("ball_3d"));

		prefs().edit().putBoolean("animation_enabled", true).putBoolean("3d_enabled", false).commit();
		// With animation back on and 3D off, circles appear within 3.4 s.
		ShadowCanvas canvas = run(engine, 3400);
		assertTrue(canvas.getCirclePaintHistoryCount() > 0);
	}

	@Test
	public void touchingALightKillsItScoresAndShowsTheSeeker() throws Exception {
		prefs().edit().putBoolean("3d_enabled", false).commit();
		WallpaperService.Engine engine = startWallpaper();
		CirclePaintHistoryEvent light = circles(run(engine, 100)).get(0);
		// A move event on the first light's centre is enough to catch it; no down event is sent.
		touch(engine, MotionEvent.ACTION_MOVE, light.centerX, light.centerY);
		List<CirclePaintHistoryEvent> circles = circles(run(engine, 50));
		assertEquals("Light caught! Score: 1 - 100% hit", ShadowToast.getTextOfLatestToast());
		// The seeker: a quarter of the smaller screen side around the finger.
		assertTrue(circles.stream().anyMatch(c -> c.radius == WIDTH / 4 && c.centerX == light.centerX));

		touch(engine, MotionEvent.ACTION_UP, light.centerX, light.centerY);
		assertFalse(circles(run(engine, 50)).stream().anyMatch(c -> c.radius == WIDTH / 4));
		engine.onDestroy();
		// onDestroy also stores the counts: one light grown and one caught.
		assertEquals(1, prefs().getLong("userscore", -1));
		assertEquals(1, prefs().getLong("lightsall", -1));
	}

	@Test
	public void seekerAndGameSwitches() throws Exception {
		prefs().edit().putBoolean("3d_enabled", false).putBoolean("seeker_enabled", false).commit();
		WallpaperService.Engine engine = startWallpaper();
		CirclePaintHistoryEvent light = circles(run(engine, 100)).get(0);
		touch(engine, MotionEvent.ACTION_MOVE, light.centerX, light.centerY);
		// With the seeker off no seeker circle is drawn, but the catch still scores and shows a
		// toast.
		assertFalse(circles(run(engine, 50)).stream().anyMatch(c -> c.radius == WIDTH / 4));
		assertEquals(1, ShadowToast.shownToastCount());

		prefs().edit().putBoolean("game_enabled", false).putBoolean("seeker_enabled", true).commit();
		// Lets 3.4 s pass so that a new light is on screen for the second touch.
		run(engine, 3400);
		light = circles(run(engine, 100)).get(0);
		touch(engine, MotionEvent.ACTION_MOVE, light.centerX, light.centerY);
		// With the game off the touch shows no seeker and no new toast, so the seeker also depends
		// on the game switch.
		assertFalse(circles(run(engine, 500)).stream().anyMatch(c -> c.radius == WIDTH / 4));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void loadsAPickedFileDownsampledTowardsTheScreen() throws Exception {
		File picked = File.createTempFile("picked", ".png");
		picked.deleteOnExit();
		// A 1600×1700 PNG, larger than the 480×800 surface on both sides.
		ImageIO.write(new BufferedImage(1600, 1700, BufferedImage.TYPE_INT_RGB), "png", picked);
		WallpaperService.Engine engine = startWallpaper();
		// Written after the start together with background_new, so the running engine reloads the
		// background.
		prefs().edit().putString("image_select", picked.getPath()).putBoolean("background_new", true).commit();
		String drawn = run(engine, 20).getDescription();
		// The decode options appear in the drawn bitmap's description, which is how the sample
		// size of 2 is read.
		assertTrue(drawn, drawn.contains("Bitmap for file:" + picked.getPath() + " with options inSampleSize=2"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUnreadableFilePutsThePreviousChoiceBack() throws Exception {
		// A file that can no longer be read when the wallpaper starts gives the first built-in image.
		prefs().edit().putString("image_select", "/missing/picture.png").commit();
		WallpaperService.Engine engine = startWallpaper();
		Field picture = engine.getClass().getDeclaredField("mPictBitmap");
		picture.setAccessible(true);
		// The pixel is read from the engine's private picture bitmap, since nothing is drawn yet.
		assertEquals(0xe07020, ((Bitmap) picture.get(engine)).getPixel(80, 60) & 0xffffff);

		// First a readable choice with a reload, so there is a previous choice to go back to.
		prefs().edit().putString("image_select", "*default4").putBoolean("background_new", true).commit();
		// The unreadable path is written with the flag reset, so the next commit's true counts as
		// a change and triggers the reload.
		prefs().edit().putString("image_select", "/missing/picture.png").putBoolean("background_new", false).commit();
		prefs().edit().putBoolean("background_new", true).commit();
		assertEquals("*default4", prefs().getString("image_select", null));
		// Drains the work the reload posted before the test ends.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
