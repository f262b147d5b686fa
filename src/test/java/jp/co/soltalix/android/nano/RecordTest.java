/*
 * Replaces Robolectric's AudioRecord input with a paced counting source and records on
 * RecordActivity. It then checks the WAV file the activity returns, and what happens on cancel and
 * when the screen ends. The recorder runs on its own thread, so the tests wait in real time with
 * sleep and Host.await. playMicrophone and startRecording are also used by MainViewTest.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** Voice recording on RecordActivity, from a microphone that the test plays. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private ActivityController<RecordActivity> controller;
	private RecordActivity record;

	@Before
	public void setUp() {
		playMicrophone();
		controller = Robolectric.buildActivity(RecordActivity.class).setup();
		record = controller.get();
	}

	/** A microphone of 8000 samples of 16 bits a second, each byte its position in the stream. */
	static void playMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts across reads, so the recorded bytes run 0, 1, 2 and so on, wrapping at 256. A
			// new call to playMicrophone starts again from 0.
			int position;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) position++;
				}
				try {
					// 8000 two-byte samples a second is 16000 bytes, or 16 a millisecond, so
					// sleeping size / 16 ms delivers the data at the rate of a real microphone.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Taps the start button and lets the recorder run a while. */
	static ProgressDialog startRecording(RecordActivity record) throws Exception {
		record.findViewById(R.id.button_rec_start).performClick();
		// Gives the recording thread 300 ms of real time to read. The dialog returned is the
		// recording's progress dialog, whose positive button finishes and whose negative button
		// cancels.
		Thread.sleep(300);
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private File[] recordings() {
		// Recordings are saved in external storage under names starting with rec.
		return Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("rec"));
	}

	@Test
	public void recordsUntilDoneAndReturnsAWavFile() throws Exception {
		startRecording(record).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		File wav = new File(shadowOf(record).getResultIntent().getStringExtra("filename"));
		assertTrue(wav.getName().matches("rec\\d{14}\\.wav"));

		AudioInputStream audio = AudioSystem.getAudioInputStream(wav);
		AudioFormat format = audio.getFormat();
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		assertEquals(8000f, format.getSampleRate(), 0f);
		assertFalse(format.isBigEndian());
		assertTrue(audio.getFrameLength() > 0);
		// The WAV header is 44 bytes and each mono 16-bit frame is 2 bytes. The first four data
		// bytes being 0 to 3 shows that nothing read from the microphone was dropped.
		assertEquals(wav.length() - 44, audio.getFrameLength() * 2);
		byte[] samples = Arrays.copyOfRange(Files.readAllBytes(wav.toPath()), 44, 48);
		assertArrayEquals(new byte[] {0, 1, 2, 3}, samples);
		assertTrue(record.isFinishing());
	}

	@Test
	public void cancelInTheDialogKeepsNoFile() throws Exception {
		startRecording(record).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		// The file is gone once the cancel has run, and the screen stays open for another try.
		Host.await(() -> recordings().length == 0);
		assertFalse(record.isFinishing());
	}

	@Test
	public void screenEndingWhileRecordingCancelsIt() throws Exception {
		ProgressDialog dialog = startRecording(record);
		// Ending the screen dismisses the dialog and, as with cancel, leaves no recording.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
		Host.await(() -> recordings().length == 0);
	}

	@Test
	public void cancelButtonReturnsCanceled() {
		record.findViewById(R.id.button_rec_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(record).getResultCode());
		assertTrue(record.isFinishing());
	}
}
