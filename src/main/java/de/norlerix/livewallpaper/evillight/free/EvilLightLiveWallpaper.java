package de.norlerix.livewallpaper.evillight.free;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * Live wallpaper that lets colored lights appear over a background image.
 */
public class EvilLightLiveWallpaper extends WallpaperService {

	public static final boolean doDebug = false;
	public static final String SHARED_PREFS_MANUAL_CHANGE = "man_pref_change";
	public static final String SHARED_PREFS_NAME = "evillight_settings";
	public static final int GROWTH_STYLE_REGULAR = 0;
	public static final int GROWTH_STYLE_FAST = 1;
	public static final int GROWTH_STYLE_SHRINK = 2;

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	public void onResume() {
		System.err.println("wef");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new LightsEngine();
	}

	class LightsEngine extends Engine implements OnSharedPreferenceChangeListener {

		private final static float CIRCLE_SLOW_GROWTH_PERCENT_DEFAULT = 7f;
		private final static float TIME_CYCLE_GROW_SEC_DEFAULT = 2.5f;
		private final static float NUM_LIGHTS_DEFAULT = 1f;


		private final Paint mCirclePaint;
		private final Paint mTouchPaint;
		private Bitmap mPictBitmap;
		private float mTouchX = -1;
		private float mTouchY = -1;

		private final Runnable mDrawLights = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;
		private int mWidth = -1;
		private int mHeight = -1;
		private int mMaxRadius;
		private float mOffset = -1;
		private long mScore = 0;
		private long mLightsAll = 0;
		private float mTimeCycleGrowSec = TIME_CYCLE_GROW_SEC_DEFAULT;
		final float mTimeCycleFadeSec = 0.8f;
		private SharedPreferences mPrefs;
		private boolean mAnimationEnabled = true;
		private boolean mGameEnabled = true;
		private boolean mSeekerEnabled = true;
		private int mCircleSlowGrowthPercent;
		private String mBackFilePath = null;
		private boolean mWhiteEndCircle = true;
		private ArrayList<LightCircle> mLightCircles = new ArrayList<LightCircle>(5);
		private long mSpawnNextNewCircleTime = -1;
		private int mNumLightsParallel = 3;

		private Random mRndGen;
		private Bitmap mCircle3D = null;
		private boolean m3DEnabled = true;
		private boolean m3DMovement = false;
		private int mGrowthStyle = GROWTH_STYLE_REGULAR;
		/**
		 * The bitmap density relative to this fixed value sets the draw scale; for example, a
		 * bitmap density of 500 draws the image at twice its pixel size.
		 */
		private static final int CANVAS_DENSITY = 1000;
		private int mBitmapDensity;

		LightsEngine() {
			mRndGen = new Random();

			// Create a Paint for the light circles
			mCirclePaint = new Paint();
			mCirclePaint.setStyle(Style.FILL);
			mCirclePaint.setStrokeWidth(2f);
			mCirclePaint.setStrokeCap(Paint.Cap.ROUND);

			// Create a Paint for the touch seeker
			mTouchPaint = new Paint();
			mTouchPaint.setStyle(Style.FILL);
			mTouchPaint.setStrokeWidth(2f);
			mTouchPaint.setStrokeCap(Paint.Cap.ROUND);

			// read preferences
			mPrefs = EvilLightLiveWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME,
					MODE_PRIVATE);
			// From here on, every settings write calls onSharedPreferenceChanged with the changed
			// key.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// get high score
			mScore = mPrefs.getLong("userscore", 0);
			// get all lights score
			mLightsAll = mPrefs.getLong("lightsall", 0);
			// A null key reads every setting, which sets the initial state.
			onSharedPreferenceChanged(mPrefs, null);

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			mPictBitmap = null;
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			writeScore();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawLights);
			// free memory
			if (mPictBitmap != null) {
				mPictBitmap.recycle();
			}
			if (mCircle3D != null) {
				mCircle3D.recycle();
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// new drawing cycle
				checkPrefsChangedManually();
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawLights);
				// Saves the score whenever the wallpaper is hidden, so it persists without waiting
				// for onDestroy.
				writeScore();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// store width, height
			mWidth = width;
			mHeight = height;
			// Screen diagonal plus one, so a circle of this radius covers the screen from any
			// center. Example: 1080x1920 gives 2202 + 1 = 2203.
			mMaxRadius = (int) Math.sqrt(Math.pow(mWidth, 2) + Math.pow(mHeight, 2)) + 1;
			// load 3d bitmap
			mCircle3D = BitmapLoader.loadBitmapSafe(R.drawable.ball_3d_888_grey_free_blur1,
					getResources(), -1, -1);
			// load the background image - only first time it is null
			if (mPictBitmap == null) {
				loadBitmap();
			}

			setBitmapDensity();
			drawFrame();
		}

		/**
		 * Picks a bitmap density so the image, drawn on a canvas of density 1000, covers the
		 * screen; a lower density enlarges it and a higher one shrinks it. The first pass enlarges
		 * an image narrower or shorter than the screen. The second pass runs only if nothing was
		 * enlarged, and shrinks a taller image to screen height unless that would leave it
		 * narrower than the screen.
		 */
		private void setBitmapDensity() {
			mBitmapDensity = CANVAS_DENSITY;
			// adapt density to best fit bitmap
			if (mPictBitmap != null) {
				// compare
				int pw = mPictBitmap.getWidth();
				int ph = mPictBitmap.getHeight();
				// bitmap has to be at least screen size, so look which falls out first
				if (pw < mWidth) {
					// Example: a 720 px wide image on a 1080 px screen gets density 666 and is
					// drawn 720*1000/666 = 1081 px wide.
					mBitmapDensity = (pw * CANVAS_DENSITY) / mWidth;
				}
				// Tests the height at the scale the width step already chose, so whichever side
				// runs short sets the final, lower density.
				if ((ph * CANVAS_DENSITY) / mBitmapDensity < mHeight) {
					mBitmapDensity = (ph * CANVAS_DENSITY) / mHeight;
				}
				// second pass
				if (mBitmapDensity == CANVAS_DENSITY) {
					if (ph > mHeight) {
						// Example: a 1920 px tall image on a 1280 px screen gets density 1500 and
						// is drawn 1280 px tall.
						mBitmapDensity = (ph * CANVAS_DENSITY) / mHeight;
					}
					if ((pw * CANVAS_DENSITY) / mBitmapDensity < mWidth) {
						mBitmapDensity = (pw * CANVAS_DENSITY) / mWidth;
					}

				}
				mPictBitmap.setDensity(mBitmapDensity);
			}
		}

		/**
		 * Loads the bundled background image with the given number.
		 */
		private Bitmap getDefaultBackBitmap(int  defaultImageNr) {

			int ires = 0;
			switch (defaultImageNr) {
			case 4:
				ires = R.drawable.aug_19_2011_301_1280_935_crop;
				break;
			case 8:
				ires = R.drawable.aug_19_2011_301_1280_935_crop;
				break;
			// Any number without art in this build (1, 2, 3, 5, 6, 7 and others) uses this image.
			default:
				ires = R.drawable.img_3304;
			}
			return BitmapLoader.loadBitmapSafe(ires, getResources(), mWidth, mHeight);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawLights);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
				int xPixels, int yPixels) {
			mOffset = xOffset;
			drawFrame();
		}

		/*
		 * Store the position of the touch event while moving so we can use it for drawing
		 * later; any other action clears it.
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = event.getX();
				mTouchY = event.getY();
			} else {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/**
		 * Draws the background image, spawns and draws the light circles and the touch point.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					// draw background image
					c.save();
					// reset
					c.translate(0, 0);
					c.drawColor(Color.BLACK);
					// set correct density
					c.setDensity(CANVAS_DENSITY);
					// The scroll range is the drawn image width minus the screen width, scaled by
					// the launcher offset 0..1. Example: a 1600 px drawing on a 1080 px screen at
					// offset 0.5 shifts by 260 px. An image no wider than the screen, or the
					// initial offset of -1, gives 0 or less, which is clamped to 0.
					int offsetMove = (int) (mOffset * ( ((mPictBitmap.getWidth() * CANVAS_DENSITY / mBitmapDensity) - mWidth)));
					if (offsetMove < 0) {
						offsetMove = 0;
					}
					c.drawBitmap(mPictBitmap, -offsetMove, 0, null);
					if (mAnimationEnabled) {

						long actTime = SystemClock.elapsedRealtime();
						if (actTime >= mSpawnNextNewCircleTime) {
							// set timer for next circle
							mSpawnNextNewCircleTime = (long) (actTime + (mTimeCycleGrowSec + mTimeCycleFadeSec)
									* 1000f / mNumLightsParallel);
							// decide random position
							int circleX = mRndGen.nextInt((int) (mWidth * 0.7))
									+ (int) (mWidth * 0.15);
							int circleY = mRndGen.nextInt((int) (mHeight * 0.7))
									+ (int) (mHeight * 0.15);
							// calculate color under point (where new light
							// appears)
							int circleColor = getAreaColor(mPictBitmap,
									((circleX + offsetMove) * mBitmapDensity) / CANVAS_DENSITY,
									(circleY * mBitmapDensity) / CANVAS_DENSITY);
							// create new LightCircle
							LightCircle lc = new LightCircle(mTimeCycleGrowSec, mGameEnabled,
									circleX, circleY, mWidth / 2, mHeight / 2, circleColor,
									mCircleSlowGrowthPercent, mGrowthStyle, mMaxRadius,
									mWhiteEndCircle, getTouchRadius(), mCircle3D, m3DEnabled,
									m3DMovement) {
								@Override
								protected void onCircleCompleted() {
									LightsEngine.this.mLightCircles.remove(this);
								}

								@Override
								protected void onScorePlus() {
									Toast.makeText(
											getApplicationContext(),
											getResources().getString(R.string.scoretoast1)
													+ " "
													+ (++LightsEngine.this.mScore)
													+ " - "
													+ ((LightsEngine.this.mLightsAll > 0) ? ((100L * LightsEngine.this.mScore) / LightsEngine.this.mLightsAll)
															: 100L)
													+ getResources().getString(
															R.string.scoretoast2),
											2000).show();
								}

								@Override
								protected void onLightsPlus() {
									LightsEngine.this.mLightsAll++;
								}
							};
							mLightCircles.add(lc);
						}
						// Iterating from the end keeps the remaining indices valid if a circle
						// removes itself from the list during this pass.
						for (int i = mLightCircles.size() - 1; i >= 0; i--) {
							LightCircle lc = mLightCircles.get(i);
							lc.drawLights(c, offsetMove);
						}
						// draw touch point
						drawTouchPoint(c);
					}
					c.restore();
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawLights);
			if (mVisible) {
				mHandler.postDelayed(mDrawLights, 10);
			}
		}

		/**
		 * Draws a circle on a canvas with some radius and blurred boundaries.
		 * 
		 * @param c
		 *            canvas to draw to
		 * @param paint
		 *            paint to draw with
		 * @param x
		 *            circle center position on the canvas
		 * @param y
		 *            circle center position on the canvas
		 * @param radius
		 *            circle real radius in pixels
		 * @param alphaLevels
		 *            number of blurred boundary levels
		 * @param blendPixels
		 *            number of blurred boundary pixels
		 * @param maxAlpha
		 *            max allowed alpha value
		 */
		private void drawLightCircle(Canvas c, Paint paint, int x, int y, int radius,
				int alphaLevels, int blendPixels, int maxAlpha) {

			if (radius < 1) {
				radius = 1;
			}

			// safe check
			if (maxAlpha > 255) {
				maxAlpha = 255;
			}
			if (blendPixels > radius) {
				blendPixels = radius;
			}

			// draw with alpha loop
			int alphaIncrease = (maxAlpha / alphaLevels) + 1;
			int alphaRadiusIncrease = blendPixels / alphaLevels;
			int actAlpha = 0;
			int actRadius = radius;

			for (int level = 0; level < alphaLevels; level++) {
				actAlpha += alphaIncrease;
				paint.setAlpha(discreteAlpha((actAlpha < maxAlpha) ? actAlpha : maxAlpha));
				c.drawCircle(x, y, actRadius, paint);
				actRadius -= alphaRadiusIncrease;
				if (actRadius <= 0) {
					break;
				}

			}

		}

		/**
		 * Returns color of area with 3x3 pixels.
		 */
		private int getAreaColor(Bitmap pictBitmap, int circleX, int circleY) {
			// get color from position of the circle (3x3 pixels)
			// left top
			int[] rgb = new int[9];
			int i = 0;
			try {
				// A pixel outside the bitmap throws and is skipped, leaving 0 in its slot. The
				// average still divides by all 9 slots, so those pixels count as black and darken
				// samples taken at the edges.
				rgb[i++] = pictBitmap.getPixel(circleX - 1, circleY - 1);
			} catch (IllegalArgumentException e) {
			}
			// mid top
			try {
				rgb[i++] = pictBitmap.getPixel(circleX, circleY - 1);
			} catch (IllegalArgumentException e) {
			}
			// right top
			try {
				rgb[i++] = pictBitmap.getPixel(circleX + 1, circleY - 1);
			} catch (IllegalArgumentException e) {
			}
			// left mid
			try {
				rgb[i++] = pictBitmap.getPixel(circleX - 1, circleY);
			} catch (IllegalArgumentException e) {
			}
			// center
			try {
				rgb[i++] = pictBitmap.getPixel(circleX, circleY);
			} catch (IllegalArgumentException e) {
			}
			// right mid
			try {
				rgb[i++] = pictBitmap.getPixel(circleX + 1, circleY);
			} catch (IllegalArgumentException e) {
			}
			// left bottom
			try {
				rgb[i++] = pictBitmap.getPixel(circleX - 1, circleY + 1);
			} catch (IllegalArgumentException e) {
			}
			// mid bottom
			try {
				rgb[i++] = pictBitmap.getPixel(circleX, circleY + 1);
			} catch (IllegalArgumentException e) {
			}
			// right bottom
			try {
				rgb[i++] = pictBitmap.getPixel(circleX + 1, circleY + 1);
			} catch (IllegalArgumentException e) {
			}
			// calculate average
			int r = 0, g = 0, b = 0;
			for (i = 0; i < rgb.length; i++) {
				r += Color.red(rgb[i]);
				g += Color.green(rgb[i]);
				b += Color.blue(rgb[i]);
			}
			r = r / i;
			g = g / i;
			b = b / i;
			return Color.rgb(r, g, b);

		}

		/**
		 * Draw the position of touch event on the screen.
		 * 
		 * @param c
		 *            canvas
		 */
		void drawTouchPoint(Canvas c) {
			if (mAnimationEnabled && mGameEnabled) {
				if (mTouchX >= 0 && mTouchY >= 0) {
					int radius = getTouchRadius();
					// check intersections for touch indication
					int maxAlpha = 15;
					boolean touchdown = false;
					// check all circles for touch
					for (int i = mLightCircles.size() - 1; i >= 0; i--) {
						LightCircle lc = mLightCircles.get(i);
						if (lc.isKillingAllowed() && lc.processIsTouchdown(radius, mTouchX, mTouchY)) {
							touchdown = true;
						}
					}
					if (touchdown) {
						maxAlpha = 63;
						mTouchPaint.setColor(Color.RED);
					} else {
						mTouchPaint.setColor(Color.BLACK);
					}
					if (mSeekerEnabled) {						
						drawLightCircle(c, mTouchPaint, (int) mTouchX, (int) mTouchY, radius, 6, 12,
								maxAlpha);
					}
				}
			}
		}

		// touch radius is a quarter of the smaller screen side
		private int getTouchRadius() {
			// Example: 1080x1920 gives 270.
			return (mWidth < mHeight) ? ( mWidth / 4) : ( mHeight / 4);
		}

		/**
		 * Maps input 0..1 to 0..1 along a curve that rises quickly at first. Examples: 0 gives (4
		 * - 4) / 3 = 0, and 1 gives (4 - 1) / 3 = 1.
		 */
		float getWeighted(float normalizedInput) {
			float f = 0.5f + normalizedInput / 2f;
			return (4f - 1f / (f * f)) / 3f;
		}

		private void writeScore() {
			mPrefs.edit().putLong("userscore", mScore).putLong("lightsall", mLightsAll).commit();
		}

		/**
		 * Called when a shared preference is changed, added, or removed. A null key
		 * re-reads all settings.
		 * 
		 * @see SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
		 *      String)
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// check all, if no key is given
			if (key == null || key.compareTo("growth_time") == 0) {
				mTimeCycleGrowSec = mPrefs.getFloat("growth_time", TIME_CYCLE_GROW_SEC_DEFAULT);
			}
			if (key == null || key.compareTo("slow_growth_size") == 0) {
				// Stored as a float and truncated, so 7.9 becomes 7.
				mCircleSlowGrowthPercent = (int) mPrefs.getFloat("slow_growth_size",
						CIRCLE_SLOW_GROWTH_PERCENT_DEFAULT);
			}
			if (key == null || key.compareTo("num_lights") == 0) {
				// Truncated as well, so values below 1 become 0 lights.
				mNumLightsParallel = (int) mPrefs.getFloat("num_lights",
						NUM_LIGHTS_DEFAULT);
			}
			if (key == null || key.compareTo("userscore") == 0) {
				mScore = mPrefs.getLong("userscore", 0);
			}
			if (key == null || key.compareTo("lightsall") == 0) {
				mLightsAll = mPrefs.getLong("lightsall", 0);
			}
			if (key == null || key.compareTo("whiteendcircle") == 0) {
				mWhiteEndCircle = mPrefs.getBoolean("whiteendcircle", mWhiteEndCircle);
			}
			if (key == null || key.compareTo("growth_style") == 0) {
				mGrowthStyle = parseGrowthStyle(mPrefs.getString("growth_style", "style_expand_reg"));
			}
			if (key == null || key.compareTo("animation_enabled") == 0) {
				mAnimationEnabled = mPrefs.getBoolean("animation_enabled", true);
			}
			if (key == null || key.compareTo("game_enabled") == 0) {
				mGameEnabled = mPrefs.getBoolean("game_enabled", true);
			}
			if (key == null || key.compareTo("3d_enabled") == 0) {
				m3DEnabled = mPrefs.getBoolean("3d_enabled", true);
			}
			if (key == null || key.compareTo("3d_movement") == 0) {
				m3DMovement = mPrefs.getBoolean("3d_movement", false);
			}
			if (key == null || key.compareTo("seeker_enabled") == 0) {
				mSeekerEnabled = mPrefs.getBoolean("seeker_enabled", true);
			}
			if (key != null && key.compareTo("background_new") == 0) {
				if (mPrefs.getBoolean("background_new", false)) {
					// load new bitmap
					loadBitmap();
				}
			}
		}

		private int parseGrowthStyle(String style) {
			int res = GROWTH_STYLE_REGULAR;
			if (style != null) {
				if (style.compareTo("expand_fast") == 0) {
					res = GROWTH_STYLE_FAST;
				} else if (style.compareTo("shrink") == 0) {
					res = GROWTH_STYLE_SHRINK;
				}
			}
			return res;
		}

		/**
		 * The PictureBitmap is reloaded according to preferences
		 */
		private void loadBitmap() {
			// load new bitmap file according to preferences
			String newBackFilePath = mPrefs.getString("image_select", null);
			// test for default bitmap resource
			int defaultImageNr = -1;
			if (newBackFilePath != null && newBackFilePath.startsWith("*default")) {
				// Only the last character is parsed, so "*default4" selects image 4. A non-digit
				// there throws NumberFormatException.
				Integer def = Integer.valueOf(newBackFilePath.substring(newBackFilePath.length() - 1));
				if (def != null) {
					defaultImageNr = def;
				}
			}
			// first: bitmap from file - not default
			if (defaultImageNr < 0
					&& newBackFilePath != mBackFilePath
					&& newBackFilePath != null
					&& (mBackFilePath == null || (newBackFilePath
							.compareTo(mBackFilePath) != 0))) {
				// new file selected
				Bitmap bitmap = BitmapLoader.loadBitmapSafe(newBackFilePath, mWidth, mHeight);
				if (bitmap != null) {
					if (mPictBitmap != null) {
						mPictBitmap.recycle();
					}
					mPictBitmap = bitmap;
					mBackFilePath = newBackFilePath;
					setBitmapDensity();
					drawFrame();
				} else {
					// Writes the previous path back when loading fails, so the stored choice
					// matches the image still shown.
					mPrefs.edit().putString("image_select", mBackFilePath).commit();
					// With no image shown yet, the restored choice loads instead; at the first start
					// there is none, which gives the default image.
					if (mPictBitmap == null) {
						loadBitmap();
					}
				}
			} else if (defaultImageNr >= 0 || newBackFilePath == null || mPictBitmap == null) {
				// default bitmap
				if (defaultImageNr <= 0) {
					defaultImageNr = 1;
					newBackFilePath = "*default1";
				}
				mBackFilePath = newBackFilePath;
				if (mPictBitmap != null) {
					mPictBitmap.recycle();
				}
				mPictBitmap = getDefaultBackBitmap(defaultImageNr);
				if (mPictBitmap != null) {
					setBitmapDensity();
					drawFrame();
				}
			}
		}

		private void checkPrefsChangedManually() {
			// force attribute check and load
			onSharedPreferenceChanged(mPrefs, SHARED_PREFS_MANUAL_CHANGE);
		}

	}

	/*
	 * Rounds the alpha value to the nearest multiple of 8, minus 1; results of 0 or below become 0.
	 * Used to set correct transparency values.
	 */
	private static int discreteAlpha(int alphaIn) {
		// Examples: 11 gives 7, 63 gives 63, and 3 gives -1, which is returned as 0.
		int alphaDiscrete = ((alphaIn + 4) / 8);
		int res = (alphaDiscrete * 8) - 1;
		if (res <= 0) {
			return 0;
		} else {
			return res;
		}
	}
}
