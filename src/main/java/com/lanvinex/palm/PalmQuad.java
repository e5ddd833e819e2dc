package com.lanvinex.palm;

/** Corners of a detected palm in frame pixels: top-left, top-right, bottom-right, bottom-left. */
public class PalmQuad
{
	/** X of the four corners. */
	public float[] x;
	/** Y of the four corners. */
	public float[] y;
}
