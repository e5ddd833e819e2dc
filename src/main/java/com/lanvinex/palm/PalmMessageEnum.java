/*
 * Pairs each message type with an integer code kept in value, from 0 for None to 10 for
 * RemoveModel; getInstance maps a code back to its constant.
 */
package com.lanvinex.palm;

public enum PalmMessageEnum
{
	None(0),
	PalmsDetected(1),
	MatchingResult(2),
	ModelingResult(3),
	MatchingStarted(4),
	MatchingFinished(5),
	ModelingStarted(6),
	ModelingFinished(7),
	ModelMask(8),
	AddModel(9),
	RemoveModel(10);

	public int value;

	private PalmMessageEnum(int value) { this.value = value; }

	static public PalmMessageEnum getInstance(int value)
	{
		switch (value)
		{
		case 0:
			return None;
		case 1:
			return PalmsDetected;
		case 2:
			return MatchingResult;
		case 3:
			return ModelingResult;
		case 4:
			return MatchingStarted;
		case 5:
			return MatchingFinished;
		case 6:
			return ModelingStarted;
		case 7:
			return ModelingFinished;
		case 8:
			return ModelMask;
		case 9:
			return AddModel;
		case 10:
			return RemoveModel;
		// Any code outside 0 to 10, such as 11 or -1, returns null instead of throwing, so callers
		// need a null check.
		default:
			return null;
		}
	}
}
