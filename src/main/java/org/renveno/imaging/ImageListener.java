package org.renveno.imaging;

import java.awt.image.BufferedImage;

/**
 * Interface for class that lets anoher object inform it about recently acquired image.
 * The {@code ImageFilter} implements this  class to process images in filter chain.
 *
 */
public interface ImageListener
{
	/**
	 * @param origin id about entity that produces image, may be null
	 * @param image recently acquired image
	 */
	abstract public void onNewImage(Object origin, final BufferedImage image);

	/**
	 * Called instead of onNewImage when the origin fails to produce an image.
	 */
	abstract public void onException(Object origin, final Exception ex);
}
