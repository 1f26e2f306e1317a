/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which only Nokia phones provide:
 * a Canvas that covers the whole screen. Keys, the soft keys among them (-6 left, -7 right), reach
 * keyPressed and keyReleased as the phone sends them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
