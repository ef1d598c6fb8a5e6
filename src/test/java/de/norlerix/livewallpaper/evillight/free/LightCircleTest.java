/*
 * Unit tests for LightCircle alone, driven through drawLights on the Robolectric main-looper
 * clock. light() builds a circle with fixed geometry, overrides its three callbacks to count
 * completions, scores and lights, and draws it once. drawAfter() advances the clock and draws onto
 * a fresh 480×800 canvas, so each returned shadow holds one frame. Delays within a test add up:
 * drawAfter(1000) then drawAfter(1200) draws at 2200 ms.
 */
package de.norlerix.livewallpaper.evillight.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class LightCircleTest {
	private static final int COLOR = Color.rgb(200, 40, 40);
	/**
	 * Counters bumped by the overridden callbacks; JUnit makes a new instance per test, so they
	 * start at 0.
	 */
	private int lights;
	private int scores;
	private int completions;

	/** A light at (100, 200) growing for 2 s, 10 % slow growth of 1000 px, killable within 30 px. */
	private LightCircle light(int growthStyle, boolean whiteEnd, boolean is3D, boolean is3DMovement) {
		Bitmap ball = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		LightCircle light = new LightCircle(2f, true, 100, 200, 50, 100, COLOR, 10, growthStyle, 1000,
				whiteEnd, 30, ball, is3D, is3DMovement) {
			@Override
			protected void onCircleCompleted() {
				completions++;
			}

			@Override
			protected void onScorePlus() {
				scores++;
			}

			@Override
			protected void onLightsPlus() {
				lights++;
			}
		};
		// Drawn once before returning, so each test starts from a light already drawn at the
		// current clock time.
		light.drawLights(new Canvas(), 0);
		return light;
	}

	/** Moves the clock on and draws the light once on a fresh canvas. */
	private static ShadowCanvas drawAfter(LightCircle light, long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		light.drawLights(canvas, 0);
		return shadowOf(canvas);
	}

	@Test
	public void regularLightGrowsSlowlyFadesAndCompletes() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_REGULAR, false, false, false);
		ShadowCanvas canvas = drawAfter(light, 1000);
		assertEquals(51, canvas.getDrawnCircle(0).radius, 0);
		// ORing in an opaque alpha shows that only the alpha may differ from COLOR.
		assertEquals(COLOR, canvas.getDrawnCircle(0).paint.getColor() | 0xff000000);
		// Fading after the growth time, still growing at its slow rate.
		assertEquals(111, drawAfter(light, 1200).getDrawnCircle(0).radius, 0);
		assertEquals(0, completions);
		// At 2.9 s nothing is drawn; the light has completed and been counted exactly once.
		assertEquals(0, drawAfter(light, 700).getCirclePaintHistoryCount());
		assertEquals(1, completions);
		assertEquals(1, lights);
	}

	@Test
	public void fastLightShootsUpAndFlashesTheScreen() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_FAST, false, false, false);
		// 0.95 ^ 14 of 1000 px.
		assertEquals(488, drawAfter(light, 1900).getDrawnCircle(0).radius, 0);
		ShadowCanvas fade = drawAfter(light, 300);
		// One rect is drawn during the fade after the growth time, with its right edge at 2048,
		// wider than the 480 px canvas.
		assertEquals(1, fade.getRectPaintHistoryCount());
		assertEquals(2048, fade.getDrawnRect(0).right, 0);
	}

	@Test
	public void shrinkingLightShrinksToItsEndAndStaysKillable() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_SHRINK, false, false, false);
		assertEquals(81, drawAfter(light, 1600).getDrawnCircle(0).radius, 0);
		// From 8 % at 1.6 s down by the square of the time left: (0.2 / 0.4) ^ 2 of 80 px.
		assertEquals(21, drawAfter(light, 200).getDrawnCircle(0).radius, 0);
		// Still killable while shrinking near the end of its time.
		assertTrue(light.isKillingAllowed());
		// At 2.1 s the light is gone and has completed once.
		assertEquals(0, drawAfter(light, 300).getCirclePaintHistoryCount());
		assertEquals(1, completions);
	}

	@Test
	public void onlyASmallLightCanBeKilledAndScoresOnce() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_REGULAR, false, false, false);
		drawAfter(light, 200);
		// The centre is at y 200, so y 231 is 31 px away, outside the 30 px kill distance, and y
		// 229 is inside it.
		assertFalse(light.processIsTouchdown(30, 100, 231));
		assertTrue(light.processIsTouchdown(30, 100, 229));
		// Two further draws after the kill still give one score.
		drawAfter(light, 10);
		drawAfter(light, 10);
		assertEquals(1, scores);

		LightCircle grown = light(EvilLightLiveWallpaper.GROWTH_STYLE_REGULAR, false, false, false);
		assertTrue(grown.isKillingAllowed());
		drawAfter(grown, 700);
		// After 700 ms of growth the light is too large to be killed.
		assertFalse(grown.isKillingAllowed());
	}

	@Test
	public void whiteEndCircleTurnsTheLightWhite() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_FAST, true, false, false);
		int color = drawAfter(light, 1990).getDrawnCircle(0).paint.getColor();
		// COLOR's green and blue are 40, so values above 200 near the end of growth show the shift
		// toward white.
		assertTrue(Integer.toHexString(color), Color.green(color) > 200 && Color.blue(color) > 200);
	}

	@Test
	public void threeDLightDrawsTheTintedBallAndDrifts() {
		LightCircle light = light(EvilLightLiveWallpaper.GROWTH_STYLE_REGULAR, false, true, true);
		// Half the cycle: the centre has drifted half of (50, 100) away from the middle.
		String drawn = drawAfter(light, 1000).getDescription();
		assertTrue(drawn, drawn.contains("with ColorMatrixColorFilter at (74,199) with height=102 and width=102"));
	}
}
