package com.lanvinex.palm;

/**
 * One detected palm; palmID is the same kind of ID carried by matching and modeling result
 * messages.
 */
public class PalmDetected
{
	/** ID for the detected palm. */
	public int palmID;
	/** ID for the input frame that the palm was detected from. */
	public int frameID;
	/** Coordinates of the detected palm. */
	public PalmQuad quad;
	/** Timestamp of the detection. */
	public long timestamp;
	public float readiness;
	public float quality;
	public float brightness;
	/** a measure of how centered the palm is in the image */
	public float centerness;
	public float sidedness;
}
