/*
 * Animates one light through a timed cycle, drawn to a canvas by one drawLights call per frame.
 * The first call starts the clock and resets the runtime state. Each frame takes the elapsed share
 * of the growth time, picks a radius from a flat rate or a steep power curve according to the
 * growth style, and draws either a tinted bitmap (3D) or stacked rings of rising alpha. A hit
 * reported through processIsTouchdown latches mLightKill; drawLights then fades the light fast and
 * calls onScorePlus once. After growth, an optional 0.8 s after-glow follows, and from then on
 * each call reaches onCircleCompleted.
 */
package de.norlerix.livewallpaper.evillight.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

public class LightCircle {
	/**
	 * Length of the growth phase in seconds; every timing fraction in drawLights divides by it.
	 */
	private float mTimeCycleGrowSec = 2.0f;

	/**
	 * True only until the first drawLights call, which starts the cycle clock and resets the
	 * runtime fields.
	 */
	private boolean mIsNewTimeCycle = true;
 	/**
 	 * Selects the tinted bitmap, drawn at a fixed alpha of 225 while alive, instead of concentric
 	 * rings.
 	 */
 	private boolean mIs3D = true;
 	/**
 	 * When set, the drawn center drifts from the middle point by the full mMoveX/mMoveY over the
 	 * growth time.
 	 */
 	private boolean mIs3DMovement = true;

	/**
	 * Gates the onLightsPlus call when the cycle starts.
	 */
	private boolean mGameEnabled;

	private int mCircleX;
	private int mCircleY;
	/**
	 * Offset of the circle from the middle point given to the constructor. For example, circle 300
	 * and middle 240 give 60, so the center reaches 360 when growth completes.
	 */
	private int mMoveX;
	private int mMoveY;
	private int mCircleColor;
	private Paint mCirclePaint;
	/**
	 * Percent of mMaxRadius reached at the end of growth on the flat rate; 10 gives a tenth of the
	 * radius.
	 */
	private double mCircleSlowGrowthPercent;
	private int mGrowthStyle;
	private double mMaxRadius;
	private boolean mWhiteEndCircle;

	// runtime variables
	private int mTouchRadius;
	/**
	 * Latched true by processIsTouchdown; switches drawLights to the fast fade.
	 */
	private boolean mLightKill;
	/**
	 * Last flat fraction seen before the power curve overtook it, used as the starting size for
	 * the shrink style.
	 */
	private double mPercentageMaxExpandedSAS;
	/**
	 * Growth time left at that switch point; the shrink style divides by it so the size reaches
	 * its minimum at the end of growth.
	 */
	private double mShrinkAfterSlowTotalTime;
	/**
	 * Starts true and drops to false once the radius passes mTouchRadius.
	 */
	private boolean mKillingAllowed;
	private long mTimeCycleStartMillis;
	/**
	 * Elapsed seconds when the kill was first seen; it stays -1 until then, which makes
	 * onScorePlus fire only once.
	 */
	private double mKillLightStartSec;
	private Bitmap mCircleBitmap;

	/**
	 * Builds a fill paint and applies the initial color filter. The bitmap is drawn only in 3D
	 * mode, and mMoveX/mMoveY are fixed here from the middle point.
	 */
	LightCircle(float timeCycleGrowSec, boolean gameEnabled, int circleX, int circleY, int middleX,
			int middleY, int circleColor, double circleSlowGrowthPercent, int growthStyle,
			double maxRadius, boolean whiteEndCircle, int touchRadius, Bitmap circleBitmap, boolean is3D, boolean is3DMovement)
	{
		this.mTimeCycleGrowSec = timeCycleGrowSec;
		this.mGameEnabled = gameEnabled;
		this.mCircleX = circleX;
		this.mCircleY = circleY;
		this.mMoveX = circleX - middleX;
		this.mMoveY = circleY - middleY;
		this.mCircleColor = circleColor;
		mCirclePaint = new Paint();
		mCirclePaint.setStyle(Paint.Style.FILL);
		mCirclePaint.setStrokeWidth(2);
        mCirclePaint.setStrokeCap(Paint.Cap.ROUND);
        this.mCircleSlowGrowthPercent = circleSlowGrowthPercent;
        this.mGrowthStyle = growthStyle;
        this.mMaxRadius = maxRadius;
        this.mWhiteEndCircle = whiteEndCircle;
        this.mTouchRadius = touchRadius;
        this.mCircleBitmap = circleBitmap;
        this.mIs3D = is3D;
        this.mIs3DMovement = is3DMovement;
        set3dLightColor(this.mCircleColor);
	}
	
	/**
	 * Tints by scaling each channel by its share of 255 and leaving alpha as is. A color under 30
	 * in every channel is raised by 30 per channel so the light stays visible; (10, 20, 5) becomes
	 * (40, 50, 35), giving factors of about 0.16, 0.20 and 0.14.
	 */
	private void set3dLightColor(int circleColor) {
		ColorMatrix mat = new ColorMatrix();
		float r = Color.red(circleColor);
		float g = Color.green(circleColor);
		float b = Color.blue(circleColor);
		if (r < 30 && g < 30 && b < 30) {
			r += 30;
			g += 30;
			b += 30;
		}
		float colorMatrix[] = {
			       r / 255.0f,0,                 0,                 0,0,
			       0,                 g / 255.0f,0,                 0,0,
			       0,                 0,                 b / 255.0f,0,0,
			       0,                 0,                 0,                 1,0
			      };
		mat.set(colorMatrix);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
		mCirclePaint.setColorFilter(filter);
	}
	
	/**
	 * Returns a new filter holding only the hue rotation for the given degrees.
	 */
	public static ColorFilter adjustHue(float value) {
	    ColorMatrix cm = new ColorMatrix();
	    adjustHue(cm, value);
	    return new ColorMatrixColorFilter(cm);
	}
	 
	public static void adjustHue(ColorMatrix cm, float value) {
	    // Degrees are clamped to ±180 and turned into radians, so 270 acts as 180, which is π; a
	    // zero angle leaves cm untouched.
	    value = cleanValue(value, 180f) / 180f * (float) Math.PI;
	    if (value == 0) {
	        return;
	    }
	    float cosVal = (float) Math.cos(value);
	    float sinVal = (float) Math.sin(value);
	    float lumR = 0.213f;
	    float lumG = 0.715f;
	    float lumB = 0.072f;
	    float[] mat = new float[]
	      {
	       lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB),0, 0,
	       lumR + cosVal * (-lumR) + sinVal * (0.143f),lumG + cosVal * (1 - lumG) + sinVal * (0.140f),lumB + cosVal * (-lumB) + sinVal * (-0.283f),0, 0,
	       lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),lumG + cosVal * (-lumG) + sinVal * (lumG),lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
	       0f, 0f, 0f, 1f, 0f,
	       0f, 0f, 0f, 0f, 1f,
	      };
	    ColorMatrix hueMatrix = new ColorMatrix(mat);
	    // postConcat applies the rotation after whatever cm already does.
	    cm.postConcat(hueMatrix);
	  }
	 
	protected static float cleanValue(float p_val, float p_limit)
	{
		// Clamps p_val into the range from -p_limit to p_limit.
		return Math.min(p_limit, Math.max(-p_limit, p_val));
	}

	void drawLights(Canvas canvas, int offsetMove)
	{
		float actTimeCycleGrowSec = mTimeCycleGrowSec;
		
		// INITIALIZE a new life cycle
		if (mIsNewTimeCycle)
		{
			// Cleared at once, so this block runs only on the first call for this object.
			mIsNewTimeCycle = false;
			// reset score plus according to this light cycle
			if (mGameEnabled) {
				onLightsPlus();
			}
			
			mCirclePaint.setAlpha(255);
			mCirclePaint.setColor(mCircleColor);

			// init circle
			mTimeCycleStartMillis = SystemClock.elapsedRealtime();
			mLightKill = false;
			mKillLightStartSec = -1;
			mKillingAllowed = true;
			mPercentageMaxExpandedSAS = 0;
			mShrinkAfterSlowTotalTime = 0;
		}
		
		// calculate percentage needed values 
		double timeCycleRunningSec = ((SystemClock.elapsedRealtime() - mTimeCycleStartMillis)) / 1000.0;
		// With a 2 s growth time and 10 percent slow growth, at 1 s the fraction is 0.5, the curve
		// 0.5^14 is about 0.00006 and the flat value is 0.05, so the flat rate wins. At 1.9 s the
		// curve gives about 0.49 against 0.095 and takes over.
		double percentageExpanded = timeCycleRunningSec / actTimeCycleGrowSec;
		// weightedPercentage starts slow and then grows fast
		double percentageExpandedWeighted = Math.pow(percentageExpanded, 14.0);
		double percentageExpandedFlat = (mCircleSlowGrowthPercent * percentageExpanded) / 100.0;
		
		int currentSize = -1;
		// if the circle should be slow and after slow end
		if (percentageExpandedWeighted < percentageExpandedFlat || mGrowthStyle == EvilLightLiveWallpaper.GROWTH_STYLE_REGULAR)
		{
			// regular time weighted growth 
			percentageExpandedWeighted = percentageExpandedFlat;

			// for SAS set max time weighted percentage size
			mPercentageMaxExpandedSAS = percentageExpandedFlat;
			// and time to go from max size at limited flat speed
			mShrinkAfterSlowTotalTime = actTimeCycleGrowSec - timeCycleRunningSec;
		}
		else {
			// Shrink style starts from the saved flat fraction and scales it by the square of the
			// remaining time share, so the radius falls to 1 pixel at the end of growth.
			if (mGrowthStyle == EvilLightLiveWallpaper.GROWTH_STYLE_SHRINK) {
				// check for end of life - regular shrink size
				double regularShrinkSizeRemaining = (actTimeCycleGrowSec - timeCycleRunningSec) / mShrinkAfterSlowTotalTime; 
				// currentsize of life counts only for shrink style after slow
				currentSize = (int) ((mPercentageMaxExpandedSAS * Math.pow(regularShrinkSizeRemaining, 2.0)) * mMaxRadius) + 1;
			}
		}
		
		// calculate current size is only needed when fast grow mode
		if (currentSize < 0)
			currentSize = (int) (mMaxRadius * (percentageExpandedWeighted)) + 1;
		
		int actCircleX, actCircleY;
		actCircleX = mCircleX;
		actCircleY = mCircleY;
		// Drift uses the unweighted fraction, so movement is linear in time while the size is not.
		if (mIs3DMovement) {
			actCircleX = (int) (actCircleX + (mMoveX * percentageExpanded));
			actCircleY = (int) (actCircleY + (mMoveY * percentageExpanded));
		}
		
		// SAS
		if (timeCycleRunningSec < actTimeCycleGrowSec)
		{
			int alpha = 255;

			if (mLightKill)
			{
				// faster alpha down
				if (mKillLightStartSec < 0)
				{
					mKillLightStartSec = timeCycleRunningSec;
					onScorePlus();
				}
				percentageExpandedWeighted = percentageExpandedFlat;
				double percentageLifeRemaining = (actTimeCycleGrowSec - timeCycleRunningSec)
						/ (actTimeCycleGrowSec - mKillLightStartSec);
				// Alpha falls with the 12th power of the remaining life share. With half the kill
				// time left it is 255 × 0.5^12, which truncates to 0, so most of the fade comes
				// right after the hit.
				alpha = (int) (alpha * Math.pow(percentageLifeRemaining, 12.0));
			}
			else
			{
				// Fades in with the square of the fraction; 0.5 gives 64.
				alpha = (int) (alpha * Math.pow(percentageExpanded, 2.0)) + 1;
			}

			// slowly get brighter with growing
			if (mWhiteEndCircle) {
				int r = Color.red(mCircleColor);
				int g = Color.green(mCircleColor);
				int b = Color.blue(mCircleColor);
				
				float[] hsv = new float[3];
				Color.RGBToHSV(r, g, b, hsv);
				// Value moves toward 1 and saturation toward 0 by the weighted fraction. At 0.5,
				// value 0.6 becomes 0.8 and saturation 0.8 becomes 0.4; in 3D the filter is
				// rebuilt from the mixed color.
				hsv[2] = (float) (hsv[2] + (1.0f - hsv[2]) * percentageExpandedWeighted);
				hsv[1] = (float) (hsv[1] - (hsv[1] * percentageExpandedWeighted));
				int mixedColor = Color.HSVToColor(hsv);
				if (!mIs3D)
					mCirclePaint.setColor(mixedColor);
				else {
					set3dLightColor(mixedColor);
				}
			}

			// draw the circle, a living 3d bubble uses a fixed alpha
			drawLightCircle(canvas, mCirclePaint, actCircleX, actCircleY, currentSize, 6, 12,
					mIs3D && !mLightKill ? 225 : discreteAlpha(alpha));
			// Once the radius passes the touch radius, killing stays disallowed for the rest of
			// the cycle; shrink-style lights stay killable.
			if (currentSize > mTouchRadius && mGrowthStyle != EvilLightLiveWallpaper.GROWTH_STYLE_SHRINK)
				mKillingAllowed = false;
		}
		else if (!mLightKill && mGrowthStyle != EvilLightLiveWallpaper.GROWTH_STYLE_SHRINK && timeCycleRunningSec < (actTimeCycleGrowSec + 0.8f))
		{
			// After-glow of 0.8 s for live, non-shrink lights. getWeighted runs from 0 to 1 across
			// it; halfway it gives about 0.74, so alpha is 66, stepped down to 63.
			double percentageRemaining = 1.0f - getWeighted((timeCycleRunningSec - actTimeCycleGrowSec) / 0.8f);
			int alpha = (int) (255.0 * percentageRemaining);
			alpha = discreteAlpha(alpha);
			
			if (mGrowthStyle == EvilLightLiveWallpaper.GROWTH_STYLE_FAST) {
				mCirclePaint.setAlpha(alpha);
				// Fast style floods a 2048 by 2048 area from the origin instead of drawing the
				// circle.
				canvas.drawRect(0, 0, 2048, 2048, mCirclePaint);
			} else {
				drawLightCircle(canvas, mCirclePaint, actCircleX , actCircleY, currentSize, 6, 12, alpha);
			}
		}
		// ALL EVER
		else
		{
			// Reached on every call once the cycle is over, and straight after growth for killed
			// or shrink-style lights.
			onCircleCompleted();
		}
	}

	/**
	 * Empty hooks for subclasses: the end of the cycle, a kill, and the start of a game cycle.
	 */
	protected void onCircleCompleted() {}
	protected void onScorePlus() {}
	protected void onLightsPlus() {}
	
	/**
	 * Clamps the radius to at least 1, the alpha to at most 255 and the blend width to the radius.
	 * Without 3D it stacks alphaLevels filled circles shrinking inward, so overlapping alpha
	 * builds toward the center. With 3D it scales the whole bitmap into the square of side 2 ×
	 * radius around the center.
	 */
	private void drawLightCircle(Canvas canvas, Paint maskPaint, int circleX, int circleY, int radius, int alphaLevels, int blendPixels, int alpha)
	{
		if (radius < 1)
			radius = 1;
		if (alpha > 255)
			alpha = 255;

		if (blendPixels > radius)
			blendPixels = radius;

		int alphaIncrease;
		int radStep;
		int actRad;
		int actAlpha;

		actRad = radius;
		// Example: alpha 200 and alphaLevels 6 give steps of 34. Six rings get alpha 34, 68…,
		// capped at 200. With blendPixels 12 each ring is 2 px smaller; with a radius under 6 the
		// step is 0 and all rings coincide.
		alphaIncrease = 1 + alpha / alphaLevels;
		actAlpha = 0;
		radStep = blendPixels / alphaLevels;
		if (!mIs3D) {
			for (int k = 0; k < alphaLevels; k++)
			{
				actAlpha += alphaIncrease;
				int alphaBuffer = (actAlpha < alpha ? actAlpha : alpha);

				maskPaint.setAlpha(discreteAlpha(alphaBuffer));

				canvas.drawCircle(circleX, circleY, actRad, maskPaint);
				actRad -= radStep;
				// Stops early once the rings would reach zero radius.
				if (actRad <= 0)
					return;
			}
		} else {
			maskPaint.setAlpha(alpha);
			canvas.drawBitmap(mCircleBitmap, new Rect(0, 0, mCircleBitmap.getWidth(), mCircleBitmap.getHeight()),
					new Rect(circleX - radius, circleY - radius, circleX + radius, circleY + radius), maskPaint);
		}

	}

	private static int discreteAlpha(int alpha)
	{
		// Rounds to the nearest multiple of 8 and subtracts 1, floored at 0: 200 becomes 199, 255
		// stays 255, and 3 becomes 0.
		alpha = alpha + 4;
		alpha /= 8;
		alpha *= 8;
		
		// invisible at 1 up at 0
		alpha -= 1;
		if (alpha <= 0)
			alpha = 0;

		return alpha;
	}

	/**
	 * Maps 0..1 onto 0..1, rising fast at first and then slower: 0 gives 0, 0.5 gives about 0.74
	 * and 1 gives 1.
	 */
	static double getWeighted(double percentageExpanded)
	{
		// must be between 0 to 1 //starts fast then is going slower
		double timeRelative = 0.5f + (percentageExpanded / 2);
		return (4.0f - (1.0f / (timeRelative * timeRelative))) / 3.0f;
	}


	/**
	 * Reports whether the radius has stayed within mTouchRadius so far this cycle.
	 */
	public boolean isKillingAllowed()
	{
		return mKillingAllowed;
	}
	
	/**
	 * 
	 * @param touchRadius
	 * @param touchdownX
	 * @param touchdownY
	 * @return true if the touch lies within touchRadius of the circle center, otherwise false
	 */
	public boolean processIsTouchdown(int touchRadius, double touchdownX, double touchdownY)
	{
		// Measures from the undrifted center, so with 3D movement the hit area stays where the
		// light started; the distance must be strictly under touchRadius.
		boolean isCircleTouchdown = Math.sqrt(Math.pow(mCircleX - touchdownX, 2) + Math.pow(mCircleY - touchdownY, 2)) < touchRadius; 
		// Latched: a later miss never clears an earlier hit.
		mLightKill = (mLightKill || isCircleTouchdown);
		return isCircleTouchdown;
	}
}
