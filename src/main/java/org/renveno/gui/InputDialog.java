/*
 * Base dialog that records how it was closed. Subclasses call accept or cancel from their
 * controls; both hide the dialog and set mResult. The caller reads getResult once the dialog is
 * hidden, which for a modal dialog is when setVisible(true) returns. The constructors only forward
 * to CloseOnEscapeDialog.
 */
package org.renveno.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

public class InputDialog extends CloseOnEscapeDialog
{

	public InputDialog()
	{
		super();
	}

	public InputDialog(Dialog owner)
	{
		super(owner);
	}

	public InputDialog(Dialog owner, boolean modal)
	{
		super(owner, modal);
	}

	public InputDialog(Dialog owner, String title)
	{
		super(owner, title);
	}

	public InputDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	public InputDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc)
	{
		super(owner, title, modal, gc);
	}

	public InputDialog(Frame owner)
	{
		super(owner);
	}

	public InputDialog(Frame owner, boolean modal)
	{
		super(owner, modal);
	}

	public InputDialog(Frame owner, String title)
	{
		super(owner, title);
	}

	public InputDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	public InputDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc)
	{
		super(owner, title, modal, gc);
	}

	/**
	 * Keeps its last value across showings; only accept and cancel change it.
	 */
	private boolean mResult = false;

	protected void cancel()
	{
		mResult = false;
		setVisible(false);
	}

	protected void accept()
	{
		mResult = true;
		setVisible(false);
	}

	public boolean getResult()
	{
		return mResult;
	}
}
