/*
 * Turns each image named on the command line into one-byte grey pixels and feeds it as a frame to
 * a single PalmBiometrics engine, which detects a palm and models it. The first file's model is
 * added to the gallery and every later one is matched against it. Each engine call only returns a
 * status, and its results arrive afterwards as messages, so read drains them up to the expected
 * type before the next call. A failed status prints the file name and skips to the next file, and
 * the engine is disposed once all files are done.
 */
import com.lanvinex.palm.*;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

/** Enrols the palm of the first image file and matches the palms of the other files against it. */
public class PalmExample
{
	public static void main(String[] args) throws Exception
	{
		PalmBiometrics palm = new PalmBiometrics();
		for (int i = 0; i < args.length; i++)
		{
			BufferedImage picture = ImageIO.read(new File(args[i]));
			// Drawing the picture onto a TYPE_BYTE_GRAY image converts any colour model to grey,
			// so the raster holds one byte per pixel as PalmImage expects.
			BufferedImage grey = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			grey.getGraphics().drawImage(picture, 0, 0, null);
			PalmFrame frame = new PalmFrame();
			frame.frameID = i;
			frame.image = new PalmImage();
			frame.image.width = grey.getWidth();
			frame.image.height = grey.getHeight();
			// The raster's byte buffer is used directly as the frame data, width * height bytes
			// row after row.
			frame.image.data = ((DataBufferByte)grey.getRaster().getDataBuffer()).getData();
			PalmStatus status = palm.ProcessFrame(frame);
			if (status == PalmStatus.Success)
			{
				// Waits for this frame's detection messages before asking for a model, so the
				// palms are printed first.
				read(palm, PalmMessageEnum.PalmsDetected);
				status = palm.Model();
			}
			if (status == PalmStatus.Success)
			{
				PalmModelID modelID = read(palm, PalmMessageEnum.ModelingFinished).modelID;
				// Index 0 enrols the model; every later file is matched against that enrolled
				// palm.
				status = i == 0 ? palm.AddModel(modelID) : palm.Match(new PalmModelID[] { modelID });
			}
			if (status == PalmStatus.Success)
				read(palm, i == 0 ? PalmMessageEnum.AddModel : PalmMessageEnum.MatchingFinished);
			else
				System.out.println(args[i] + ": " + status);
		}
		palm.dispose();
	}

	/** Reads messages up to one of type last, printing palms and matches; returns the modeling result, if one came. */
	static PalmModelingResultMessage read(PalmBiometrics palm, PalmMessageEnum last)
	{
		// Stays null unless a modeling result arrives before the loop ends.
		PalmModelingResultMessage result = null;
		PalmMessage message;
		do
		{
			message = palm.WaitMessage();
			if (message instanceof PalmsDetectedMessage)
				for (PalmDetected d : ((PalmsDetectedMessage)message).palms)
					System.out.printf("frame %d palm %d: quad x %s y %s, time %d, readiness %.2f, quality %.2f, brightness %.2f, centerness %.2f, sidedness %.2f%n",
						d.frameID, d.palmID, Arrays.toString(d.quad.x), Arrays.toString(d.quad.y), d.timestamp, d.readiness, d.quality, d.brightness, d.centerness, d.sidedness);
			else if (message instanceof PalmModelingResultMessage)
				result = (PalmModelingResultMessage)message;
			else if (message instanceof PalmMatchingResultMessage)
			{
				PalmMatchingResultMessage match = (PalmMatchingResultMessage)message;
				System.out.printf("palm %d matched: score %.3f, result %b%n", match.palmID, match.score, match.result);
			}
		} while (message.type != last && message.type != PalmMessageEnum.None);
		return result;
	}
}
