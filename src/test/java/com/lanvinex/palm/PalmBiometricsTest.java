/*
 * Drives PalmBiometrics end to end with synthetic frames, an engine in test mode and a helper that
 * asserts each next message's type and Success status, so every test relies on the engine emitting
 * its messages in a fixed order. The tests cover disposal, detection with camera rotation,
 * modelling with load and unload, gallery matching at two thresholds, mask extraction and removal,
 * the immediate timeout in test mode, and turning codes back into enum constants.
 */
package com.lanvinex.palm;

import static org.junit.Assert.*;

import org.junit.Test;

public class PalmBiometricsTest
{
	/** An 80 x 60 dark frame; texture 0 or 1 puts a checkered bright rectangle at (20, 10)-(60, 40). */
	private static PalmFrame frame(int frameID, int texture)
	{
		PalmFrame frame = new PalmFrame();
		frame.frameID = frameID;
		frame.image = new PalmImage();
		frame.image.width = 80;
		frame.image.height = 60;
		frame.image.data = new byte[80 * 60];
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 80; x++)
				frame.image.data[y * 80 + x] = (byte)(texture >= 0 && x >= 20 && x < 60 && y >= 10 && y < 40 ? 150 + 100 * ((x / 4 + y / 4 + texture) % 2) : 10);
		return frame;
	}

	private static PalmBiometrics engine()
	{
		PalmBiometrics palm = new PalmBiometrics();
		// Test mode makes WaitMessage return at once when no message is queued, as
		// testModeTimesOutAtOnce checks.
		assertEquals(PalmStatus.Success, palm.EnableTestMode());
		return palm;
	}

	/**
	 * Any message that comes out of order or with a non-Success status fails the test here.
	 */
	private static PalmMessage next(PalmBiometrics palm, PalmMessageEnum type)
	{
		PalmMessage message = palm.WaitMessage();
		assertEquals(type, message.type);
		assertEquals(PalmStatus.Success, message.status);
		return message;
	}

	/** Processes the frame and models its palm; the model is loaded. */
	private static PalmModelingResultMessage model(PalmBiometrics palm, int texture)
	{
		detect(palm, frame(0, texture), 1);
		assertEquals(PalmStatus.Success, palm.Model());
		next(palm, PalmMessageEnum.ModelingStarted);
		PalmModelingResultMessage result = (PalmModelingResultMessage)next(palm, PalmMessageEnum.ModelingResult);
		next(palm, PalmMessageEnum.ModelingFinished);
		return result;
	}

	private static PalmDetected detect(PalmBiometrics palm, PalmFrame frame, int count)
	{
		assertEquals(PalmStatus.Success, palm.ProcessFrame(frame));
		PalmDetected[] palms = ((PalmsDetectedMessage)next(palm, PalmMessageEnum.PalmsDetected)).palms;
		assertEquals(count, palms.length);
		// Yields the first palm, or null when no palm is expected.
		return count == 0 ? null : palms[0];
	}

	@Test
	public void engineOpensAndCloses()
	{
		PalmBiometrics palm = new PalmBiometrics();
		long start = palm.Now();
		assertTrue(palm.IsValid());
		palm.dispose();
		// A second dispose must not throw; afterwards calls report InvalidHandle, WaitMessage
		// gives null and Now keeps working.
		palm.dispose();
		assertFalse(palm.IsValid());
		assertEquals(PalmStatus.InvalidHandle, palm.ProcessFrame(frame(0, 0)));
		assertNull(palm.WaitMessage());
		assertEquals(PalmStatus.InvalidHandle, palm.Status());
		assertTrue(palm.Now() >= start);
	}

	@Test
	public void licenceIsRefused()
	{
		// An engine built with a licence ID is refused, while the default constructor gives a
		// valid one.
		assertFalse(new PalmBiometrics("any-id").IsValid());
		assertTrue(new PalmBiometrics().IsValid());
	}

	@Test
	public void detectsThePalm()
	{
		PalmBiometrics palm = engine();
		PalmDetected detected = detect(palm, frame(7, 0), 1);
		assertEquals(7, detected.frameID);
		// The quad gives the rectangle's corners in the order top-left, top-right, bottom-right,
		// bottom-left.
		assertArrayEquals(new float[] { 20, 60, 60, 20 }, detected.quad.x, 0);
		assertArrayEquals(new float[] { 10, 10, 40, 40 }, detected.quad.y, 0);
		detect(palm, frame(8, -1), 0);
		// A frame without an image is refused.
		assertEquals(PalmStatus.InvalidArgument, palm.ProcessFrame(new PalmFrame()));
		// 45 degrees is refused while 90 is accepted.
		assertEquals(PalmStatus.InvalidArgument, palm.SetCameraOrientation(45));
		assertEquals(PalmStatus.Success, palm.SetCameraOrientation(90));
		detected = detect(palm, frame(9, 0), 1);
		// After the 90-degree setting, the 40 x 30 rectangle comes back as 30 wide and 40 tall.
		assertArrayEquals(new float[] { 20, 50, 50, 20 }, detected.quad.x, 0);
		assertArrayEquals(new float[] { 20, 20, 60, 60 }, detected.quad.y, 0);
		palm.dispose();
	}

	@Test
	public void modelsLoadsAndUnloads()
	{
		PalmBiometrics palm = engine();
		// Model before any processed frame is refused as unexpected.
		assertEquals(PalmStatus.UnexpectedRequest, palm.Model());
		PalmModelingResultMessage result = model(palm, 0);
		PalmModelID loaded = new PalmModelID();
		assertEquals(PalmStatus.Success, palm.LoadModel(result.data, loaded));
		assertArrayEquals(result.modelID.id, loaded.id);
		// Bytes that are not a serialized model fail with SerializationError.
		assertEquals(PalmStatus.SerializationError, palm.LoadModel(new byte[] { 1, 2, 3 }, new PalmModelID()));
		assertEquals(PalmStatus.Success, palm.UnloadModel(loaded));
		// The loaded model shares the original's ID, so unloading one leaves the other ID invalid.
		assertEquals(PalmStatus.InvalidModel, palm.UnloadModel(result.modelID));
		palm.dispose();
	}

	@Test
	public void matchesAgainstTheGallery()
	{
		PalmBiometrics palm = engine();
		// The two models come from opposite checker phases of the same rectangle.
		PalmModelID first = model(palm, 0).modelID, other = model(palm, 1).modelID;
		assertEquals(PalmStatus.Success, palm.AddModel(first));
		next(palm, PalmMessageEnum.AddModel);
		for (String threshold : new String[] { "0.9", "0.5" })
		{
			assertEquals(PalmStatus.Success, palm.SetConfig("match_threshold", threshold));
			for (PalmModelID probe : new PalmModelID[] { first, other })
			{
				assertEquals(PalmStatus.Success, palm.Match(new PalmModelID[] { probe }));
				next(palm, PalmMessageEnum.MatchingStarted);
				PalmMatchingResultMessage result = (PalmMatchingResultMessage)next(palm, PalmMessageEnum.MatchingResult);
				assertArrayEquals(first.id, result.modelID.id);
				// The gallery entry first always comes back; the enrolled palm matches at both
				// thresholds, and the other palm only at 0.5.
				assertEquals(probe == first || threshold.equals("0.5"), result.result);
				next(palm, PalmMessageEnum.MatchingFinished);
			}
		}
		// Restores the stricter threshold before the remaining steps.
		assertEquals(PalmStatus.Success, palm.SetConfig("match_threshold", "0.9"));
		assertEquals(PalmStatus.Success, palm.ExtractModelMask(first));
		PalmImage mask = ((PalmModelMaskMessage)next(palm, PalmMessageEnum.ModelMask)).image;
		// The mask holds 256 pixels.
		assertEquals(16 * 16, mask.width * mask.height);
		assertEquals(PalmStatus.Success, palm.RemoveModel(first));
		next(palm, PalmMessageEnum.RemoveModel);
		// Removing the same model a second time fails.
		assertEquals(PalmStatus.InvalidModel, palm.RemoveModel(first));
		// With the gallery empty, matching yields only the started and finished messages and no
		// result.
		palm.Match(new PalmModelID[] { first });
		next(palm, PalmMessageEnum.MatchingStarted);
		next(palm, PalmMessageEnum.MatchingFinished);
		// A PalmModelID with no ID set is refused.
		assertEquals(PalmStatus.InvalidModel, palm.Match(new PalmModelID[] { new PalmModelID() }));
		palm.dispose();
	}

	@Test
	public void testModeTimesOutAtOnce()
	{
		PalmBiometrics palm = engine();
		long start = palm.Now();
		PalmMessage message = palm.WaitMessage();
		assertEquals(PalmMessageEnum.None, message.type);
		assertEquals(PalmStatus.Timeout, palm.Status());
		// The empty message must come back within 500 units of Now.
		assertTrue(palm.Now() - start < 500);
		palm.dispose();
	}

	@Test
	public void codesTurnBackIntoConstants()
	{
		for (PalmStatus status : PalmStatus.values())
			assertEquals(status, PalmStatus.getInstance(status.value));
		for (PalmMessageEnum type : PalmMessageEnum.values())
			assertEquals(type, PalmMessageEnum.getInstance(type.value));
		// Codes 2 and 11 belong to no constant, so the lookups return null.
		assertNull(PalmStatus.getInstance(2));
		assertNull(PalmMessageEnum.getInstance(11));
	}
}
