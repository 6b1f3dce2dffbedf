/*
 * Provides the base for loadable filter plugins that can draw overlays on images. execute first
 * clears the overlays left by the previous run, then calls the subclass process, which may add new
 * ones. Added overlays go to a static OverlayManager shared by all plugins when one is set;
 * otherwise they are painted into the returned image. Starting or stopping a plugin also clears
 * its overlays.
 */
package org.renveno.imaging;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.renveno.BaseException;
import org.renveno.reflection.Plugin;

/**
 * Base Class for ImageFilter plugins. See also {@code ImageFilter.PluginFilter} class.
 *
 * @see ImageFilter
 * @see ImageFilter.PluginFilter
 */
public abstract class ImageFilterPlugin extends Plugin
{

	@Override
	protected void onStart() throws BaseException
	{
		removeOverlays();
	}

	@Override
	protected void onStop() throws BaseException
	{
		removeOverlays();
	}

	public ImageFilter getFilter()
	{
		return (ImageFilter)getParent();
	}
	/**
	 * While this is null, added overlays are kept only in each instance's list and get painted by
	 * execute.
	 */
	private static OverlayManager mOverlayManager = null;

	/**
	 * Sets the manager that displays the plugins' image overlays
	 * @param mgr overlay manager, may be null
	 */
	public static void setOverlayManager(final OverlayManager mgr)
	{
		mOverlayManager = mgr;
	}

	public static OverlayManager getOverlayManager()
	{
		return mOverlayManager;
	}
	private ArrayList<ImageOverlay> mOverlays = new ArrayList<ImageOverlay>();

	protected void addOverlay(final ImageOverlay ov)
	{
		addOverlays(new ImageOverlay[]
				{
					ov
				});
	}

	protected synchronized void addOverlays(final ImageOverlay[] io)
	{
		if(io != null)
		{
			if(mOverlayManager != null)
				mOverlayManager.add(io);

			mOverlays.addAll(Arrays.asList(io));
		}
	}

	protected void removeOverlay(final ImageOverlay io)
	{
		removeOverlays(new ImageOverlay[]
				{
					io
				});
	}

	/**
	 * Removes this plugin's overlays from the manager, if one is set, and then empties the local
	 * list.
	 */
	protected void removeOverlays()
	{
		final ImageOverlay[] overlays = mOverlays.toArray(new ImageOverlay[0]);
		if(mOverlayManager != null)
			mOverlayManager.remove(mOverlays.toArray(new ImageOverlay[0]));

		removeOverlays(mOverlays.toArray(new ImageOverlay[0]));
	}

	protected synchronized void removeOverlays(final ImageOverlay[] io)
	{
		if(io != null)
		{
			mOverlays.removeAll(Arrays.asList(io));
		}
	}

	protected synchronized BufferedImage execute(BufferedImage image)  throws BaseException
	{
		removeOverlays();
		final BufferedImage ret = process(image);

		// without an overlay manager the overlays are drawn into the image itself
		if(mOverlayManager == null && (!mOverlays.isEmpty()))
		{
			// Drawing writes into the returned image itself, which may be the very image passed
			// in; an overlay that throws while painting is skipped and the rest are still drawn.
			final Graphics g = ret.createGraphics();
			for(ImageOverlay overlay : mOverlays)
			{
				try
				{
					overlay.paint(g);
				}
				catch(Exception ex)
				{
				}
			}
			g.dispose();
		}
		return ret;
	}

	abstract protected BufferedImage process(BufferedImage image)  throws BaseException;
}
