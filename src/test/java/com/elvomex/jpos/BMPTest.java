/*
 * Checks BMP.bitmapHandling on a PNG written to a temporary file: the size in dots, and the
 * band-after-band layout with each band's top row in bit 7.
 */
package com.elvomex.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class BMPTest {

	@Test
	public void bandsComeBandAfterBandWithTopRowInBit7() throws Exception {
		// 10 x 12 dots: white, with one black dot at (0,0), column 9 black in rows 8..11, and row
		// 3 black across columns 2..4.
		BufferedImage image = new BufferedImage(10, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 10, 12);
		image.setRGB(0, 0, 0);
		for (int y = 8; y < 12; y++) {
			image.setRGB(9, y, 0);
		}
		for (int x = 2; x <= 4; x++) {
			image.setRGB(x, 3, 0);
		}
		File file = File.createTempFile("bmptest", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);

		int[] widthHeight = new int[2];
		int[] bands = new BMP().bitmapHandling(file.getPath(), widthHeight, false);

		assertEquals(10, widthHeight[0]);
		assertEquals(12, widthHeight[1]);
		// Width 10 rounds up to 16 and 12 rows need 2 bands, so there are 32 values, with band 1
		// starting at index 16.
		int[] expected = new int[16 * 2];
		expected[0] = 0x80;
		// Row 3 is the fourth row of band 0, so it is bit 7 - 3 = bit 4, 0x10.
		expected[2] = expected[3] = expected[4] = 0x10;
		// Rows 8..11 are the top four rows of band 1, bits 7..4, which gives 0xF0.
		expected[16 + 9] = 0xF0;
		assertArrayEquals(expected, bands);
	}
}
