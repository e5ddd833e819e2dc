package com.lanvinex.palm;

public class PalmMatchingResultMessage extends PalmMessage
{
	/** ID of the palm that was matched. */
	public int palmID;
	/** ID for the model that was matched against. */
	public PalmModelID modelID;
	/** The matching score. */
	public float score;
	/** The boolean matching result. */
	public boolean result;
	
	/**
	 * The type is always MatchingResult, so a PalmMessage of that type can be cast to this class.
	 */
	public PalmMatchingResultMessage()
	{
		super(PalmMessageEnum.MatchingResult);
	}
}
