/*
 * Stand-in for Java Advanced Imaging's JAI class (no package registry serves its jar). It has only
 * the call SEWOOImage makes: create("fileload", path), which reads the file with javax.imageio
 * (BMP, PNG, JPEG).
 */
package javax.media.jai;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/**
	 * Runs the named operation on its parameter; "fileload" is the one operation there is.
	 */
	public static RenderedOp create(String opName, Object param) {
		if (!"fileload".equals(opName)) {
			throw new IllegalArgumentException("Unsupported operation: " + opName);
		}
		try {
			return new RenderedOp(ImageIO.read(new File((String) param)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Can not read " + param, e);
		}
	}
}
