package de.greenrobot.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.shapes.RoundRectShape;

import de.britero.easyclaim.BitmapUtils;

public interface BitmapProcessor {

	/**
	 * Gets an identifier for the type of bitmap processing.
	 * 
	 * @return key for the processed bitmap. A generic key like "crop" is bad, "crop-40x40" better.
	 */
	String getBitmapProcessorKey();

	/**
	 * Processes a bitmap and returns the result.
	 */
	Bitmap processBitmap(Bitmap originalBitmap);

	/**
	 * The key includes every constructor argument, so that differently shaped results never share
	 * a key.
	 */
	class CropAndRound implements BitmapProcessor {
		private final int width;
		private final int height;
		private final String key;
		private final RoundRectShape shape;

		/**
		 * Crops a source bitmap to fill the given rectangle and adds rounded corners
		 */
		public CropAndRound(int width, int height, int edgeRadius, int edgesMask) {
			this.width = width;
			this.height = height;
			// For example, 40, 40, 8 and 15 give "CropAndRound-40x40-8-15".
			key = "CropAndRound-" + width + "x" + height + "-" + edgeRadius + "-" + edgesMask;
			// The shape is built once and reused for every bitmap this instance processes.
			shape = BitmapUtils.createRoundRectShape(edgeRadius, edgesMask);
		}

		@Override
		public String getBitmapProcessorKey() {
			return key;
		}

		@Override
		public Bitmap processBitmap(Bitmap originalBitmap) {
			// Cropping first means the corners are rounded at the final size, not on the original
			// bitmap.
			Bitmap targetBitmap = BitmapUtils.cropAndScale(originalBitmap, width, height);
			return BitmapUtils.createMaskedBitmap(targetBitmap, shape);
		}
	}

	class Crop implements BitmapProcessor {
		private final int width;
		private final int height;
		private final String key;

		public Crop(int width, int height) {
			this.width = width;
			this.height = height;
			// For example, 40 and 40 give "Crop-40x40"; it must differ from the CropAndRound keys
			// for the same size.
			key = "Crop-" + width + "x" + height;
		}

		@Override
		public String getBitmapProcessorKey() {
			return key;
		}

		@Override
		public Bitmap processBitmap(Bitmap originalBitmap) {
			return BitmapUtils.cropAndScale(originalBitmap, width, height);
		}

	}

}
