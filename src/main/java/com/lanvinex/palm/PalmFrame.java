package com.lanvinex.palm;

/** One camera frame given to ProcessFrame. */
public class PalmFrame
{
	/** ID of the frame; it comes back as PalmDetected.frameID. */
	public int frameID;
	/** The frame's image. */
	public PalmImage image;
}
