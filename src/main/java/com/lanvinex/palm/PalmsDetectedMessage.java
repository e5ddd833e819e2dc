/*
 * Carries one frame's detection result, an array of palms that is empty when nothing was found.
 */
package com.lanvinex.palm;

/** The palms detected in one frame. */
public class PalmsDetectedMessage extends PalmMessage
{
	/** The detected palms; empty when the frame holds no palm. */
	public PalmDetected[] palms;

	public PalmsDetectedMessage()
	{
		// The type is always PalmsDetected, so a message of that type can be cast to this class.
		super(PalmMessageEnum.PalmsDetected);
	}
}
