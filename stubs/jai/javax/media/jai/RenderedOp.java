/*
 * Stand-in for Java Advanced Imaging's RenderedOp (no package registry serves its jar): the
 * result of JAI.create, holding the image it loaded.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp {

	private final BufferedImage image;

	RenderedOp(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return image;
	}
}
