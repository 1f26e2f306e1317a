/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics: drawing and reading 16-bit
 * pixels. Only format 4444 (4 bits each of alpha, red, green and blue) and manipulation 0 are
 * used by the game.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
