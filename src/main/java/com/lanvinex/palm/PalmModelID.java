package com.lanvinex.palm;

/**
 * Model identity passed to LoadModel, AddModel, RemoveModel, ExtractModelMask and Match, and
 * returned in result messages.
 */
public class PalmModelID
{
	/**
	 * Bytes that identify a palm model.
	 */
	public byte[] id;
	/**
	 * Whether the ID is valid to use.
	 */
	public int valid;
	/**
	 * Which hand the model is of.
	 */
	public int sidedness;
}
