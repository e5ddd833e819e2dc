package com.lanvinex.palm;

public class PalmModelMaskMessage extends PalmMessage
{
	/** ID of the model that was given to ExtractModelMask(). */
	public PalmModelID modelID;
	/** Mask image of the model. */
	public PalmImage image;
	
	public PalmModelMaskMessage()
	{
		// The type is always ModelMask, so a message of that type can be cast to this class.
		super(PalmMessageEnum.ModelMask);
	}
}
