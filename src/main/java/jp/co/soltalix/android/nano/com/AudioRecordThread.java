/*
 * Records 16-bit mono PCM from the microphone into a temporary file named filename plus ".raw",
 * then turns it into a WAV file at filename. run() calls recordStart(), which loops until another
 * thread calls stop() or cancel(). After stop the data is kept and addWavHeader prepends a 44-byte
 * header; after cancel the raw file is deleted. Sample rate and filename are read once inside
 * recordStart, so they must be set before run starts.
 */
package jp.co.soltalix.android.nano.com;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordThread implements Runnable{

	/**
	 * Volatile because stop() and cancel() write these from another thread while the recording
	 * loop reads them.
	 */
	private volatile boolean isRecording = false;
	private volatile boolean isCancel = false;
	private int sampleRate = 8000;
	private String filename =Environment.getExternalStorageDirectory()
	        .getAbsolutePath()
	        + "/rec.wav";
	public AudioRecordThread(){

	}
	@Override
	public void run() {
		recordStart();
	}

	public void setSampleRate(int rate){
		sampleRate = rate;
	}

	public void setFilename(String filename){
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isRecording(){
		return isRecording;
	}

    public void recordStart() {
    	// Both flags are set here, on the recording thread, so stop() or cancel() only ends a
    	// recording that has already reached this point.
    	isRecording = true;
    	isCancel = false;
        // 書き込みスレッドのプライオリティを上げる
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // 実際のバッファサイズ
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2;

        // インスタンス生成
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // バッファそのものを確保
        byte[] buffer = new byte[bufferSize];

        // 録音データの書き出し
        File recFile = new File(filename +".raw"); // 録音したデータを保存するファイル

        // The buffer is twice the minimum size reported for this rate and format, and each read
        // may return fewer bytes, so only the positive count is written.
        try {
            recFile.createNewFile(); // ファイル生成

            FileOutputStream outStream = new FileOutputStream(recFile);

            // 録音開始
            audioRecord.startRecording();

            // 録音&書き込み
            while (isRecording) {
                // AudioRecord からバッファに読み込み
                int readSize = audioRecord.read(buffer, 0, buffer.length);
                // バイトバッファから読めた分だけファイルに出力
                if (readSize > 0) {
                    outStream.write(buffer, 0, readSize);
                }
            }

            // 録音を止める
            audioRecord.stop();

            // 録音データをストリームからクローズ
            outStream.close();

            // The raw stream is closed before either branch, so the cancel path can delete the
            // file and the WAV path can read its full length.
            if(isCancel){
            	removeRawFile();
            } else {
            	addWavHeader();
            }
            // raw からWavヘッダを付けて wav へ

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
        	// Released in finally so the microphone is freed even when file creation or writing
        	// throws.
        	audioRecord.release();
            System.gc();
        }
    }

	public void stop(){
		isRecording = false;
	}

	public void cancel(){
		// isCancel is set before isRecording is cleared, so when the loop exits it already sees
		// the cancel.
		isCancel = true;
		isRecording = false;
	}

	public void removeRawFile(){
		File rawFile = new File(filename +".raw");
		rawFile.delete(); // ファイル削除
	}

	// wavヘッダを追加
    public void addWavHeader() throws IOException {
        File rawFile = new File(filename +".raw");
        File wavFile = new File(filename);
        FileInputStream in = new FileInputStream(rawFile);
        FileOutputStream out = new FileOutputStream(wavFile);
        // RAWデータのデータ長を取得（byte単位）
        int datasize = (int) rawFile.length();

        // RAWよりデータを読み込んでファイルに書き込む
        byte[] d = createHeader(sampleRate, datasize); // WAVヘッダを作成
        out.write(d, 0, d.length);

        d = new byte[(int) rawFile.length()];

        int readsize = 0;
        // read may return fewer bytes than asked, so this loops until the array is full or end of
        // file is reached.
        for (int i = 0; i < d.length; i += readsize) {
            if ((readsize = in.read(d, i, d.length - i)) < 0) {
                break;
            }
        }
        out.write(d, 0, d.length); // WAVデータを書き込む

        in.close();
        out.close();
        rawFile.delete(); // ファイル削除
    }

    /** 16bitPCM モノラル のサンプルデータをWAV形式とするヘッダーを生成 */
    public static byte[] createHeader(int samplerate, int datasize) {
        final byte[] RIFF = { 'R', 'I', 'F', 'F' };
        // The RIFF size counts everything after its first 8 bytes: 44-byte header minus 8 plus
        // data, e.g. 16000 data bytes give 16036.
        final byte[] fileSize = intToBytes(datasize + 44 - 8);
        final byte[] WAVEfmt = { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' };
        final byte[] linePcm = intToBytes(16);
        // Format code 1 (PCM) and channel count 1, each as a little-endian 16-bit value.
        final byte[] pcmMono = { (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x00 };
        final byte[] byteSampleRate = intToBytes(samplerate);
        // Bytes per second for one 16-bit channel: at 8000 Hz, 8000*1*16/8 = 16000.
        final byte[] bytePerSec = intToBytes(samplerate * 1 * 16 / 8); //サンプリングx1x16/8
        // Block align of 2 bytes per frame, then 16 bits per sample written as 0x10.
        final byte[] blockBit = { (byte) (1 * 16 / 8), (byte) 0x00, (byte) 0x10,
                (byte) 0x00 };
        final byte[] data = { 'd', 'a', 't', 'a' };
        final byte[] dataLength = intToBytes(datasize);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            bo.write(RIFF);
            bo.write(fileSize);
            bo.write(WAVEfmt);
            bo.write(linePcm);
            bo.write(pcmMono);
            bo.write(byteSampleRate);
            bo.write(bytePerSec);
            bo.write(blockBit);
            bo.write(data);
            bo.write(dataLength);
        } catch (IOException e) {
        }
        return bo.toByteArray();
    }



    /**
     * Low byte first: 16000 (0x3E80) becomes 0x80, 0x3E, 0x00, 0x00.
     */
    public static byte[] intToBytes(int num) {
        // リトルエンディアンの4バイト
        return new byte[] { (byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) (num >> 24) };
    }
}
