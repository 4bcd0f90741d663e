package com.elvomex.jpos;

/**
 * Reads an image file for the ESC * bit-image bands of the Dot class.
 */
public class BMP {

	/**
	 * Writes the image's width and height in dots into widthHeight[0..1] and returns the picture
	 * as 8-dot vertical bands, band after band: for band k and column x (below the width rounded
	 * up to a multiple of 8), one value holding rows 8k..8k+7 with the top row in bit 7, dark = 1.
	 */
	public int[] bitmapHandling(String fileName, int[] widthHeight, boolean isThermal) throws Exception {
		// SEWOOImage gives the dithered 8-dot columns column after column; here they are reordered
		// band after band.
		int[] columns = new SEWOOImage().bitmapHandling(fileName, 0, widthHeight, isThermal, Integer.MAX_VALUE);
		int width = (widthHeight[0] + 7) / 8 * 8;
		int bands = (widthHeight[1] + 7) / 8;
		int[] result = new int[width * bands];
		for (int k = 0; k < bands; k++) {
			for (int x = 0; x < width; x++) {
				result[k * width + x] = columns[x * bands + k];
			}
		}
		return result;
	}
}
