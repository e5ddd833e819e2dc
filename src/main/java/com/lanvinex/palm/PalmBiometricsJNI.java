package com.lanvinex.palm;

/**
 * Static bindings to the PalmAPI native library; every handle argument must be a value from Create
 * that has not yet been passed to Destroy.
 */
public class PalmBiometricsJNI
{
	/**
	 * Runs once, when the class is first initialized, before any native method here can be called.
	 */
	static
	{
		try
		{
			System.loadLibrary("PalmAPI"); // libPalmAPI.so or PalmAPI.dll (windows)
		}
		catch (UnsatisfiedLinkError e)
		{
			System.err.println("Native code library failed to load.\n" + e);
			// A missing library ends the whole JVM with exit code 1 instead of throwing to the
			// caller, so no PalmBiometrics can be built without it.
			System.exit(1);
		}
	}

	/**
	 * Native method to get the internal timestamp.
	 */
	protected static final native long Now();

	/**
	 * Native method to create the PalmBiometrics object.
	 */
	protected static final native long Create(PalmStatus status);

	/**
	 * Native method to destroy the PalmBiometrics object.
	 */
	protected static final native void Destroy(long handle);

	/**
	 * Native method to set the string configurations.
	 */
	protected static final native PalmStatus SetConfig(String key, String value);

	/**
	 * Native method to Process one frame.
	 */
	protected static final native PalmStatus ProcessFrame(long handle, PalmFrame frame);

	/**
	 * Native method to create the model for the detected palms.
	 */
	protected static final native PalmStatus Model(long handle);

	/**
	 * Native method to load the model for the given modelID.
	 */
	protected static final native PalmStatus LoadModel(long handle, byte[] data, PalmModelID modelID);

	/**
	 * Native method to unload the model for the given modelID.
	 */
	protected static final native PalmStatus UnloadModel(long handle, PalmModelID modelID);

	/**
	 * Native method to add the model with the given modelID.
	 */
	protected static final native PalmStatus AddModel(long handle, PalmModelID modelID);

	/**
	 * Native method to remove the model.
	 */
	protected static final native PalmStatus RemoveModel(long handle, PalmModelID modelID);

	/**
	 * Native method to extract the model mask for the given modelID.
	 */
	protected static final native PalmStatus ExtractModelMask(long handle, PalmModelID modelID);

	/**
	 * Native method to match the given probe models against the models that have been added.
	 */
	protected static final native PalmStatus Match(long handle, PalmModelID[] probe);

	/**
	 * Native method to update the video input with the current camera orientation.
	 */
	protected static final native PalmStatus SetCameraOrientation(long handle, int orientation);

	/**
	 * Native method to enter test mode.
	 */

	protected static final native PalmStatus EnableTestMode(long handle);

	/**
	 * Native method to wait for the next message.
	 */
	protected static final native PalmMessage WaitMessage(long handle);
}
