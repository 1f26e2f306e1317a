/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils. Its DirectGraphics converts 4444
 * pixels to and from MIDP's 32-bit ARGB: drawPixels draws through Graphics.drawRGB, kept inside
 * the clip and the target image and blended over it as a phone does; getPixels reads the image
 * that the Graphics draws on with Image.getRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new Direct(graphics);
	}

	private static class Direct implements DirectGraphics
	{
		private final Graphics graphics;

		Direct(Graphics graphics)
		{
			this.graphics = graphics;
		}

		/**
		 * The emulator's Graphics tells its target through getImage(); the method is found on
		 * the object, as the emulator's types belong to another class loader than this one.
		 */
		private Image target()
		{
			try
			{
				return (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
		{
			int left = Math.max(x, graphics.getClipX());
			int top = Math.max(y, graphics.getClipY());
			int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
			int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
			Image image = target();
			if (image != null)
			{
				left = Math.max(left, -graphics.getTranslateX());
				top = Math.max(top, -graphics.getTranslateY());
				right = Math.min(right, image.getWidth() - graphics.getTranslateX());
				bottom = Math.min(bottom, image.getHeight() - graphics.getTranslateY());
			}
			if (right <= left || bottom <= top)
				return;

			int w = right - left;
			int[] argb = new int[w * (bottom - top)];
			// The emulator's drawRGB writes the pixels, alpha included, instead of blending them
			// over the image as a phone does, so the blending is done here on what is there.
			if (transparency && image != null)
				image.getRGB(argb, 0, w, left + graphics.getTranslateX(), top + graphics.getTranslateY(), w, bottom - top);
			for (int row = top; row < bottom; row++)
			{
				int source = offset + (row - y) * scanlength + (left - x);
				for (int column = 0; column < w; column++)
				{
					int pixel = pixels[source + column];
					int value = 0;
					// Each 4-bit channel n becomes the 8-bit n * 17, so 0xF becomes 0xFF.
					for (int shift = 12; shift >= 0; shift -= 4)
						value = value << 8 | (pixel >> shift & 0xf) * 17;
					int index = (row - top) * w + column;
					argb[index] = !transparency ? value | 0xff000000 : image != null ? over(value, argb[index]) : value;
				}
			}
			graphics.drawRGB(argb, 0, w, left, top, w, bottom - top, transparency);
		}

		/**
		 * The source pixel drawn over the destination pixel with the source's alpha.
		 */
		private static int over(int source, int destination)
		{
			int alpha = source >>> 24;
			int result = alpha + (destination >>> 24) * (255 - alpha) / 255 << 24;
			for (int shift = 16; shift >= 0; shift -= 8)
				result |= ((source >> shift & 0xff) * alpha + (destination >> shift & 0xff) * (255 - alpha)) / 255 << shift;
			return result;
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
		{
			int[] argb = new int[width * height];
			target().getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
			for (int row = 0; row < height; row++)
			{
				for (int column = 0; column < width; column++)
				{
					int value = argb[row * width + column];
					// The top 4 bits of each 8-bit channel are kept.
					pixels[offset + row * scanlength + column] = (short) ((value >>> 16 & 0xf000) | (value >>> 12 & 0xf00) | (value >>> 8 & 0xf0) | (value >>> 4 & 0xf));
				}
			}
		}
	}
}
