package de.norlerix.livewallpaper.evillight.free;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

// this class loads bitmaps in a memory-safe way
public class BitmapLoader
{
	/**
	 * loads a bitmap and resizes it if necessary
	 * (if bitmap is too large for some reason)
	 *
	 * the bitmap is downsampled by a power of two towards maxWidth x maxHeight
	 * if it is smaller than this, it will not be modified
	 * it is very important that the bitmap is smaller than this because it consumes much memory
	 *
	 * returns the Bitmap or null if an error occurs
	 */
	public static Bitmap loadBitmapSafe(int resourceID, Resources res, int maxWidth, int maxHeight)
	{
		// test the size of bitmap (in pixels)
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decode reads just the dimensions without allocating pixels; outWidth and
		// outHeight become -1 if the resource cannot be decoded.
		opts.inJustDecodeBounds = true;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeResource(res, resourceID, opts);

		boolean failed = opts.outWidth == -1 || opts.outHeight == -1;

		Bitmap backgr = null;
		// if the size is too large, decrease it until loadable
		// if it doesn't work after 5 tries, eventually stop
		double ratio = 1.0;
		// Target size halves on each try: 1, 0.5, 0.25, 0.125, 0.0625 of maxWidth x maxHeight;
		// after five failures null is returned.
		for (int i = 0;i < 5; i++)
		{
			BitmapFactory.Options bitmapOpts = setBitmapParams((int)(maxWidth * ratio), (int)(maxHeight * ratio), opts.outWidth, opts.outHeight);

			if (failed && maxWidth >= 0 && maxHeight >= 0)
				bitmapOpts.inSampleSize = getPowerOfTwoForSampleRatio(ratio);

			// try to load the bitmap
			// if not successfull, it will conain null
			try
			{
				// OutOfMemoryError is caught so a too-large decode falls through to a retry at
				// half the target size instead of crashing.
				backgr = BitmapFactory.decodeResource(res, resourceID, bitmapOpts);
			}
			catch (OutOfMemoryError e)
			{
				backgr = null;
				Log.w("DreamCreate", "loading bitmap failed. Bitmap: " + resourceID + ", ratio: " + ratio);
			}

			if (backgr != null)
				break;

			// reduce image size if not successful
			// loading again probably will not be successful anyway
			ratio /= 2.0;
		}

		return backgr;
	}

	/**
	 * loads a bitmap and resizes it if necessary
	 * (if bitmap is too large for some reason)
	 *
	 * the bitmap is downsampled by a power of two towards maxWidth x maxHeight
	 * if it is smaller than this, it will not be modified
	 * it is very important that the bitmap is smaller than this because it consumes much memory
	 *
	 * the bitmap will be loaded from a file
	 *
	 * returns the Bitmap or null if an error occurs
	 */
	public static Bitmap loadBitmapSafe(String bitmapFilePath, int maxWidth, int maxHeight)
	{
		Bitmap backgr = null;

		// loading bitmaps in Android without the size of the dream is possible
		// but uses much memory
		// so if the size of the dream is known, smaller bitmaps can be used
		// this loads a downscaled version of the directly loaded bitmap
		// if that fails, then the image will get smaller
		// this is the actual number for the size of the image, it decreases over time
		double ratio = 1.0;
		// Same five-step halving as the resource variant; null after five failed tries.
		for(int i = 0; i < 5; i++)
		{
			int newWidth = (int)(maxWidth * ratio);
			int newHeight = (int)(maxHeight * ratio);

			// null if not successfull
			backgr = null;
			try
			{
				// File errors are treated like memory errors, so a missing file is retried five
				// times and then yields null.
				backgr = getResizedBitmapFromFile(bitmapFilePath, newWidth, newHeight);
			}
			catch(OutOfMemoryError e)
			{
				backgr = null;
			}
			catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}

			if(backgr != null)
			{
				// loading worked
				break;
			}

			Log.w("DreamCreate", "loading bitmap failed. Bitmap: " + bitmapFilePath + ", ratio: " + ratio);

			// reduce image size if not successful
			// loading again probably will not be successful anyway
			ratio /= 2.0;
		}

		return backgr;
	}

	/**
	 * loads a downscaled bitmap from local file
	 *
	 * expects file path to bitmap file and the size of the dream
	 *
	 * returns the bitmap which has the same ratio as the original but the max dimension is the max
	 * dimension of the dream
	 *
	 * returns null if file could not be read
	 *
	 * can return a bitmap that is larger than expected
	 */
	private static Bitmap getResizedBitmapFromFile(String bitmapFilePath, int maxWidth, int maxHeight)
			throws FileNotFoundException, IOException
	{
		Bitmap backgr = null;

		// test the size of bitmap (in pixels)
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Only dimensions are read here; no pixel memory is allocated yet.
		BitmapFactory.decodeFile(bitmapFilePath, opts);

		// skip decoding if the image dimensions could not be determined
		boolean failed = opts.outWidth == -1 || opts.outHeight == -1;

		if(!failed)
		{
			// Fresh options replace the bounds-only ones, so the second decode returns pixels.
			opts = setBitmapParams(maxWidth, maxHeight, opts.outWidth, opts.outHeight);

			backgr = BitmapFactory.decodeFile(bitmapFilePath, opts);
		}

		return backgr;
	}

	/**
	 * sets bitmap options
	 * indicates that the if the current image is too large, it is only as large as needed
	 * activates dithering
	 * prefers 32bit bitmaps
	 */
	private static BitmapFactory.Options setBitmapParams(int maxWidth, int maxHeight, int actualWidth, int actualHeight)
	{
		int max = Math.max(maxHeight, maxWidth);
		// Integer division: 3000x2000 against max 1000 gives min(3, 2) = 2, so inSampleSize 2;
		// images up to twice max in either side stay unsampled.
		double ratio = Math.min(actualHeight / max, actualWidth / max);

		// options will contain the new size
		BitmapFactory.Options opts = new BitmapFactory.Options();

		// set the bitmap size appropiately
		if(ratio > 1)
		{
			opts.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		}

		opts.inDither = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return opts;
	}

	/**
     * creates a power of two from a double
	 * needed to fulfill requirements by BitmapFactory.Options.inSampleSize
 	 */
	private static int getPowerOfTwoForSampleRatio(double ratio)
	{
		// Rounds down to a power of two: 5.7 -> 5 -> 4; anything below 1 floors to 0 and maps to
		// 1, meaning no subsampling.
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		if(k == 0) {
            return 1;
        } else {
            return k;
        }
	}
}
