package com.lanvinex.palm;

/**
 * Wraps one native PalmBiometrics object; each handle-based call stores its result in status, so
 * Status() reports the most recent one.
 */
public class PalmBiometrics
{
	/**
	 * Native handle; 0 means it was never created or was already disposed, and every handle-based
	 * method checks for it before calling native code.
	 */
	private long handle;

	/**
	 * This is the last status value from the API call.
	 */
	private PalmStatus status;

	/**
	 * Constructor.
	 */
	public PalmBiometrics()
	{
		status = PalmStatus.Success;
		handle = PalmBiometricsJNI.Create(status);
	}

	/**
	 * Constructor with license ID argument.
	 */
	public PalmBiometrics(String licenseID)
	{
		// The license ID is set through a handle-free configuration call before the native object
		// is created.
		PalmBiometricsJNI.SetConfig("license_id", licenseID);
		status = PalmStatus.Success;
		handle = PalmBiometricsJNI.Create(status);
	}

	/**
	 * Destructor. Calls dispose() if dispose has not been called.
	 */
	public void finalize()
	{
		// Runs on the finalizer thread; because dispose() is synchronized and returns early on 0,
		// a manual earlier dispose() makes this a no-op.
		dispose();
	}

	/**
	 * Dispose of the native handle.
	 */
	public synchronized void dispose()
	{
		if (handle == 0)
			return;
		// Reached at most once per handle, since the handle is zeroed right after.
		PalmBiometricsJNI.Destroy(handle);
		// Later calls now report InvalidHandle instead of passing a destroyed handle to native
		// code.
		handle = 0;
	}

	/**
	 * Check if this is valid.
	 */
	public boolean IsValid()
	{
		return (handle != 0);
	}

	/**
	 * Returns the last status value from the API call.
	 */
	public PalmStatus Status()
	{
		// Now() and SetConfig() do not update this value.
		return status;
	}

	/**
	 * PalmBiometricsJNI.Now()
	 */
	public long Now()
	{
		return PalmBiometricsJNI.Now();
	}

	/**
	 * PalmBiometricsJNI.SetConfig(key, value)
	 */
	public PalmStatus SetConfig(String key, String value)
	{
		// Handle-free setting; the result is returned but not stored in status.
		return PalmBiometricsJNI.SetConfig(key, value);
	}

	/**
	 * PalmBiometricsJNI.ProcessFrame(frame)
	 */
	public PalmStatus ProcessFrame(PalmFrame frame)
	{
		// A zero handle yields InvalidHandle without reaching native code; the wrappers below work
		// the same way.
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.ProcessFrame(handle, frame);
		return status;
	}

	/**
	 * PalmBiometricsJNI.Model()
	 */
	public PalmStatus Model()
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.Model(handle);
		return status;
	}

	/**
	 * PalmBiometricsJNI.LoadModel(data, modelID)
	 */
	public PalmStatus LoadModel(byte[] data, PalmModelID modelID)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.LoadModel(handle, data, modelID);
		return status;
	}

	/**
	 * PalmBiometricsJNI.UnloadModel(modelID)
	 */
	public PalmStatus UnloadModel(PalmModelID modelID)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.UnloadModel(handle, modelID);
		return status;
	}

	/**
	 * PalmBiometricsJNI.AddModel(modelID)
	 */
	public PalmStatus AddModel(PalmModelID modelID)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.AddModel(handle, modelID);
		return status;
	}

	/**
	 * PalmBiometricsJNI.RemoveModel(modelID)
	 */
	public PalmStatus RemoveModel(PalmModelID modelID)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.RemoveModel(handle, modelID);
		return status;
	}

	/**
	 * PalmBiometricsJNI.ExtractModelMask(modelID)
	 */
	public PalmStatus ExtractModelMask(PalmModelID modelID)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.ExtractModelMask(handle, modelID);
		return status;
	}

	/**
	 * PalmBiometricsJNI.Match(probe)
	 */
	public PalmStatus Match(PalmModelID[] probe)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.Match(handle, probe);
		return status;
	}

	/**
	 * PalmBiometricsJNI.SetCameraOrientation(orientation)
	 */
	public PalmStatus SetCameraOrientation(int orientation)
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.SetCameraOrientation(handle, orientation);
		return status;
	}

	/**
	 * PalmBiometricsJNI.EnableTestMode()
	 */
	public PalmStatus EnableTestMode()
	{
		if (handle == 0)
			status = PalmStatus.InvalidHandle;
		else
			status = PalmBiometricsJNI.EnableTestMode(handle);
		return status;
	}

	/**
	 * Call PalmBiometricsJNI.WaitMessage() to get the message.
	 * If a message was returned, this.status is set from PalmMessage.status.
	 * Returns null and sets this.status to PalmStatus.InvalidHandle if the handle is 0.
	 */
	public PalmMessage WaitMessage()
	{
		PalmMessage palmMessage;

		if (handle == 0)
		{
			status = PalmStatus.InvalidHandle;
			return null;
		}
		palmMessage = PalmBiometricsJNI.WaitMessage(handle);
		// A null message leaves status at the previous call's value.
		if (palmMessage != null)
			status = palmMessage.status;
		return palmMessage;
	}
}
