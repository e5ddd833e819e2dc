package com.lanvinex.palm;

/** This is a base class for a message from PalmBiometrics. */
public class PalmMessage
{
	/** One of the message types. */
	public PalmMessageEnum type;
	/** The processing status. */
	public PalmStatus status;

	/** Constructor that requires the type. */
	public PalmMessage(PalmMessageEnum type)
	{
		// status is not set here and stays null until assigned after construction.
		this.type = type;
	}
}
