package org.renveno.imaging;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Heavyweight panel that paints only its child components, so that its
 * background stays transparent.
 */
public class HeavyweightTranparentPanel extends Panel
{

	public HeavyweightTranparentPanel()
	{
	}

	/**
	 * Only the children are drawn; no background is filled.
	 */
	public void paint(Graphics g)
	{
		paintComponents(g);
	}

	/**
	 * Overridden so the default clearing of the background is skipped.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

}
