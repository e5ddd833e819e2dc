package com.lanvinex.palm;

/** A grey image, one byte a pixel. */
public class PalmImage
{
	/** Width in pixels. */
	public int width;
	/** Height in pixels. */
	public int height;
	/** width * height bytes, row after row, 0 black to 255 white. */
	public byte[] data;
}
