package com.lanvinex.palm;

public class PalmModelingResultMessage extends PalmMessage
{
	/** ID of the palm that was modeled. */
	public int palmID;
	/** ID of the model that was sent as data. */
	public PalmModelID modelID;
	/** The serialized model data. */
	public byte[] data;
	
	public PalmModelingResultMessage()
	{
		// The type is always ModelingResult, so a message of that type can be cast to this class.
		super(PalmMessageEnum.ModelingResult);
	}
}
