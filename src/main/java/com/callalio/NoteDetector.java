/*
 * Captures microphone audio on one thread into a shared ring buffer and, on a second thread, takes
 * the newest 1024-sample window and runs two TensorFlow Lite models on it. It merges their outputs
 * for a native detector and forwards the notes that detector reports to Unity as a string. Both
 * threads are started and stopped through synchronized methods. The recording thread publishes its
 * write position through a volatile field that the recognition thread polls. Per-note counts live
 * in NoteStateTracker and are fed from Unity through the note setters. init must run on the
 * instance from getInstance before any start, since it creates the buffer, locks, tracker and
 * models.
 */
package com.callalio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.tensorflow.lite.Interpreter;

public class NoteDetector {

    /**
     * Single shared instance; init and every setter act on it.
     */
    private static NoteDetector instance = null;
    private NoteStateTracker settings;

    private Thread recordingThread;
    /**
     * Sample index where the next 128-sample chunk will be written, from 0 to 20352 in steps of
     * 128; the recording thread writes it under recordingBufferLock, and the recognition thread
     * reads it without the lock, relying on volatile.
     */
    private volatile int currentRecordPos;

    /**
     * Ring buffer of 20480 samples, which is 1.28 s at 16 kHz, overwritten in 128-sample chunks.
     */
    private short[] recordingBuffer;
    private ReentrantLock recordingBufferLock;


    private Thread recognitionThread;

    private Context context;

    /**
     * One flag per count slot, 60 in all, where 1 marks a played note; replaced by the native
     * results on each processed window.
     */
    private int[] aiProcessedArray;
    private volatile boolean shouldContinueRecognition = true;
    volatile boolean shouldContinueRecording = true;




    private NoteDetectorNative noteDetectorNative;
    /**
     * lock0 guards interpreter0 and lock1 guards interpreter1, so a model reload can't close an
     * interpreter while the recognition loop runs it.
     */
    private ReentrantLock lock0;
    private ReentrantLock lock1;

    /**
     * Mappings of the copied model files, which back the interpreters built from them.
     */
    private MappedByteBuffer modelBuffer0;
    private Interpreter interpreter0;
    private MappedByteBuffer modelBuffer1;

    private Interpreter interpreter1;

    private boolean twoHandMode = false;

    private final Interpreter.Options tflite_options = new Interpreter.Options();


    /**
     * The effect flags below are read only when a recording thread starts, so a change takes
     * effect at the next start or restart.
     */
    private final boolean isAECAvailable = AcousticEchoCanceler.isAvailable();
    private boolean isUseAEC = false;
    private boolean isUseNoiseSuppression = false;
    private boolean isUseAutoGain = false;
    /**
     * Volatile because the recognition thread reads these on every window.
     */
    private volatile boolean isSilenceFilter = false;
    private volatile boolean isVerbose = false;


    /**
     * Creates the instance on first call; init must then be called on it before anything else.
     */
    public static NoteDetector getInstance() {
        if (instance == null)
            instance = new NoteDetector();

        return instance;
    }

    public void init(Context context, String modelName)
    {
        instance.context = context;
        instance.recordingBuffer  = new short[20480];
        instance.recordingBufferLock = new ReentrantLock();
        instance.lock1 = new ReentrantLock();
        instance.lock0 = new ReentrantLock();

        instance.settings = new NoteStateTracker();
        instance.noteDetectorNative = new NoteDetectorNative();
        instance.aiProcessedArray = new int[60];

        // The native detector maps a model name to the asset names of both model files, so it must
        // exist before loadModels runs.
        String modelFileName = noteDetectorNative.getModelFileName(modelName);
        String modelKey = noteDetectorNative.getModelKey(modelName);

        loadModels(modelFileName, modelKey );
    }




    /**
     * Both threads are stopped before either starts again, so recognition state is reset and the
     * new recording thread picks up the current effect flags.
     */
    public void restart() {

        stopRecording();
        stopRecognition();
        startRecording();
        startRecognition();

    }




    /**
     * Copies both model assets to private files under random names of 10 to 20 characters
     * (nextInt(11) gives 0..10) and maps them. The first argument's asset feeds interpreter0 and
     * the second feeds interpreter1. Any failure is rethrown as a RuntimeException before the
     * interpreters are rebuilt.
     */
    private void loadModels(String modelName0, String modelName1){
        int length = (new Random()).nextInt(11) + 10;

        String rand_fname0 = AudioUtils.randomAlphanumeric(length);
        String rand_fname1 = AudioUtils.randomAlphanumeric(length);

        try {
            modelBuffer0  = loadModelBuffer(rand_fname0, modelName0);
            modelBuffer1  = loadModelBuffer(rand_fname1, modelName1);

            recreateInterpreters();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }



    /**
     * Each swap happens under that interpreter's own lock, which is the lock the recognition loop
     * holds while running it. Inputs are fixed at [1, 1024] to match the sample window. Each new
     * interpreter is built before the old one is closed, so a model that fails keeps the old one.
     */
    private void recreateInterpreters(){
        lock1.lock();
        try {
            Interpreter created1 = new Interpreter(modelBuffer1, tflite_options);
            if (interpreter1 != null) {
                interpreter1.close();
                interpreter1 = null;
            }

            interpreter1  = created1;
            interpreter1.resizeInput(0, new int[]{1,1024});
        } finally {
           lock1.unlock();
        }

        lock0.lock();

        try{
            Interpreter created0 = new Interpreter(modelBuffer0, tflite_options);
            if (interpreter0 != null) {
                interpreter0.close();
                interpreter0 = null;
            }
            interpreter0  = created0;
            interpreter0.resizeInput(0, new int[]{1,1024});
        } finally {
            lock0.unlock();
        }

    }

    /**
     * Copies asset src into the app's private Data directory as file dst and maps the whole file
     * read-only.
     */
    private MappedByteBuffer loadModelBuffer(String dst, String src) throws IOException {
        File modelDir = context.getDir("Data", Context.MODE_PRIVATE);
        File modelFile = new File(modelDir, dst);
        AudioUtils.copyAssets(context, modelFile, src);

        // The mapping stays valid after the stream and its channel are closed.
        try (FileInputStream inputStream = new FileInputStream(modelFile)) {
            FileChannel fp = inputStream.getChannel();
            return fp.map(FileChannel.MapMode.READ_ONLY, 0, modelFile.length());
        }
    }


    /**
     * Ignored while a recording thread exists, even one whose loop has already returned.
     */
    public synchronized void startRecording() {
        if (recordingThread != null) {
            return;
        }
        shouldContinueRecording = true;
        // The new thread writes from the buffer's start, so recognition doesn't read the old audio.
        currentRecordPos = 0;
        recordingThread =
                new Thread(
                        () -> {
                            runRecordingLoop();
                        });
        recordingThread.start();
    }

    /**
     * Runs at audio priority. It returns without recording when RECORD_AUDIO is not granted or the
     * AudioRecord fails to initialize. recordingThread then stays set, so startRecording ignores
     * calls until stopRecording clears it.
     */
    private void runRecordingLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        short[] audioData = new short[128];
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));


        // 16 kHz mono 16-bit PCM with a 5120-byte internal buffer, which holds 2560 samples or 160
        // ms.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,20 * 256);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return;
        }

        // The platform's effects run on the record's session, where the device has them.
        int sessionId = audioRecord.getAudioSessionId();
        List<AudioEffect> effects = new ArrayList<>();
        if (isUseAEC && isAECAvailable) {
            // Communication mode is needed for echo cancelling; stopRecording sets the mode back
            // to normal.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            effects.add(AcousticEchoCanceler.create(sessionId));
        }
        if (isUseNoiseSuppression && NoiseSuppressor.isAvailable())
            effects.add(NoiseSuppressor.create(sessionId));
        if (isUseAutoGain && AutomaticGainControl.isAvailable())
            effects.add(AutomaticGainControl.create(sessionId));
        for (AudioEffect effect : effects)
            effect.setEnabled(true);

        audioRecord.startRecording();



        int index = 0;
        while (shouldContinueRecording) {
            // Blocks for the next 128 samples, 8 ms of audio.
            audioRecord.read(audioData,0, 128);
            recordingBufferLock.lock();
            try {
                System.arraycopy(audioData, 0, recordingBuffer, index, 128);
            } finally {
                recordingBufferLock.unlock();
            }
            // Wrap check: a chunk written at 20352 ends exactly at 20480, and 20352 > 20351 sends
            // the next write to 0.
            if (index > recordingBuffer.length - 128 - 1) {
                index = 0;
            } else {
                index += 128;

            }
            // The position is published only after its chunk is copied, so a reader never sees a
            // position ahead of the written data.
            recordingBufferLock.lock();
            try {
                currentRecordPos = index;
            } finally {
                recordingBufferLock.unlock();
            }
        }

        // Reached once the flag is cleared; the effects are released after the record.
        audioRecord.stop();
        audioRecord.release();
        for (AudioEffect effect : effects)
            effect.release();
    }

    /**
     * Clears the flag and waits for the thread, which stops and releases the AudioRecord after its
     * loop ends, so that a following start can't leave two threads recording.
     */
    public synchronized void stopRecording() {
        if (recordingThread == null) {
            return;
        }

        // The mode is set back to normal before the thread stops, whether or not echo cancelling
        // had changed it.
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_NORMAL);

        shouldContinueRecording = false;
        join(recordingThread);
        recordingThread = null;
    }



    /**
     * Ignored while a recognition thread exists; an interrupt during the loop's sleeps ends the
     * thread with a printed stack trace.
     */
    public synchronized void startRecognition() {
        if (recognitionThread != null) {
            return;
        }
        shouldContinueRecognition = true;
        recognitionThread =
                new Thread(
                        () -> {
                            try {
                                runRecognitionLoop();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        });

        recognitionThread.start();
    }



    /**
     * Native and count state are reset once the loop has stopped, so that no window after the reset
     * reports its notes again.
     */
    public synchronized void stopRecognition() {
        if (recognitionThread == null) {
            return;
        }

        shouldContinueRecognition = false;
        join(recognitionThread);
        recognitionThread = null;
        resetState();
    }

    /**
     * Waits for the thread to end; on interrupt it restores the interrupt flag and returns without
     * waiting further.
     */
    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls the write position and processes a window only once the gap since the last processed
     * position reaches 1024 samples, as AudioUtils.wrapDistance reports it over the 20480-sample
     * buffer. The output arrays are allocated once and refilled by every run. The two interpreters
     * run one after the other, each under its own lock, and their outputs are merged into a
     * 48-value feature array for the native detector.
     */
    private void runRecognitionLoop() throws InterruptedException {
        float[][] inputs;
        float[][][] labels = new float[1][1][48];
        float[][]               specGramOutputs = new float[1][256];
        float[][][]             notesOutputs = new float[1][1][36];
        float[] notes = new float[48];
        int prevRecordPos = 0;



        long startTime;
        long millis;

        float rms=0.0f;

        // interpreter1 writes the 256 spectrogram values to output 0; interpreter0 writes 36 note
        // values to output 0 and 48 label values to output 1.
        Integer specGramOutKey = 0;
        Integer labels_output_index = 1;
        while (shouldContinueRecognition) {

            int currentRecordPos;
            currentRecordPos = this.currentRecordPos;

            // No new chunk has arrived since the last processed window.
            if (currentRecordPos == prevRecordPos )
                continue;

            if (AudioUtils.wrapDistance(prevRecordPos, currentRecordPos, recordingBuffer.length) < 1024) {
                Thread.sleep(1);
                continue;
            }else{

                // Takes the newest 1024 samples ending at the write position and converts them to
                // floats.
                inputs = AudioUtils.toFloatArray(getRecentAudio(currentRecordPos));

                rms = AudioUtils.rootMeanSquare(inputs[0]);

                // An all-zero window is not run through the models, nor, while the silence filter
                // is on, a window in the lowest rms band.
                if(rms > 0.0f && !(isSilenceFilter && AudioUtils.classifyThreshold(rms) == 0))
                {


                    Object[] inputArray = {inputs};
                    Map<Integer, Object> notesOutputMap = new HashMap<>();
                    notesOutputMap.put(labels_output_index, labels);
                    notesOutputMap.put(specGramOutKey, notesOutputs);


                    Map<Integer, Object> outputMap = new HashMap<>();

                    outputMap.put(specGramOutKey, specGramOutputs);
                    startTime = System.currentTimeMillis();

                    lock1.lock();
                    {
                        interpreter1.runForMultipleInputsOutputs(inputArray, outputMap);
                    }
                    lock1.unlock();

                    lock0.lock();
                    {
                        interpreter0.runForMultipleInputsOutputs(inputArray , notesOutputMap);
                    }
                    lock0.unlock();


                    // Labels fill all 48 features first. The loop then maps note output i to
                    // feature i + 12 (0 to 12, 35 to 47), overwriting it or, for bins
                    // AudioUtils.isSelectedBin picks, adding to it.
                    System.arraycopy(labels[0][0],0, notes,0,48);



                    for (int i = 0; i < 36; ++i)
                    {
                        if(AudioUtils.isSelectedBin(i))
                            notes[i+12]+=notesOutputs[0][0][i];
                        else
                            notes[i+12]=notesOutputs[0][0][i];
                    }

                    // Features 31, 33 and 35 are doubled after the merge, which are note outputs
                    // 19, 21 and 23.
                    notes[31] *= 2.0f;
                    notes[33] *= 2.0f;
                    notes[35] *= 2.0f;

                    // The rms band goes at the end of the reported string.
                    int bin = AudioUtils.classifyThreshold(rms);

                    // SpectrumBinMapper reduces the 256 spectrogram values to bin averages, and
                    // the native detector takes them with the features, the tracker's active notes
                    // and its level.
                    float[] specGramBinValues = SpectrumBinMapper.computeBinAverages(specGramOutputs[0]);
                    noteDetectorNative.process(notes, specGramBinValues,
                                            settings.getActiveNotes(),
                                                settings.getLevel());


                    aiProcessedArray = noteDetectorNative.getResults();


                    StringBuilder builder = new StringBuilder();
                    int playedNoteCount = 0;

                    // Result slot idx is reported as idx + 15, so slots 0..59 become 15..74, the
                    // same range setNote and setNotesFromString accept before subtracting 15.
                    for (int i = 15 ; i< 75; ++i)
                    {
                        int idx = i - 15;
                        if(aiProcessedArray[idx] == 1)
                        {

                            builder.append(i).append(";").append("#");
                            ++playedNoteCount;
                        }
                    }



                    if(playedNoteCount > 0)
                    {

                        millis = System.currentTimeMillis();
                        // Each note appears as "n;#", followed by rms, "#", the milliseconds since
                        // just before the models ran, ";" and the rms band; for example, slots 24
                        // and 28 with rms 0.05, 12 ms and band 2 give "39;#43;#0.05#12;2".
                        String playedNotes = builder.append(rms).append("#").append(millis - startTime).append(";").append(bin).toString();
                        if (isVerbose)
                            Log.d("NoteDetector", playedNotes);

                        // Delivered on the Unity activity's UI thread; nothing is sent when no
                        // note is flagged.
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            NoteDetectorBridge.OnAudioRecognitionCallback(playedNotes);
                        });
                    }

                }//if(rms > 0.0f)


        // Runs whether or not the window passed the rms check, so a filtered window is consumed as
        // well.
        prevRecordPos = currentRecordPos;

        Thread.sleep(1);
       }//else
        }//while



    }







    /**
     * Copies the 1024 samples just before the write position. When 1024 or fewer lie before it,
     * the head of the window comes from the buffer's end. For example, at position 512, samples
     * 19968..20479 fill audio[0..511] and samples 0..511 fill the rest; at exactly 1024, the first
     * copy is empty.
     */
    private short[] getRecentAudio(int currentRecordPos) {
        short[] audio = new short[1024];
        if (currentRecordPos > 1024) {
            System.arraycopy(
                    recordingBuffer, currentRecordPos - 1024,
                    audio,0, 1024);
        } else {
            System.arraycopy(
                    recordingBuffer, recordingBuffer.length - 1024 + currentRecordPos,
                    audio,0, 1024 - currentRecordPos);
            System.arraycopy(recordingBuffer, 0,
                    audio, 1024 - currentRecordPos, currentRecordPos);
        }
        return audio;
    }

    /**
     * The input is "#"-separated entries, and only the text before the first "/" is used. Empty
     * entries are skipped, and a non-numeric entry throws NumberFormatException. Numbers 36..95
     * map to counts 0..59; for example, 60 maps to 24.
     */
    public void setNotesFromString(String notesCount) {
        String[] allNotes = notesCount.split("#");

        for (String note: allNotes) {
            String[] noteData = note.split("/");

            if (Objects.equals(noteData[0], ""))
                continue;

            int index = Integer.parseInt(noteData[0]);
            int localIndex = index - 21;


            if(localIndex < 15 || localIndex > 74 )
            {
                continue;
            }

            localIndex -= 15;
            // Each entry adds one to its slot, so a repeated number counts more than once.
            settings.incrementCount(localIndex);
        }
    }
    /**
     * Accepts note numbers 36..95 and maps them to counts 0..59; for example, 60 maps to 24.
     */
    public void setNote(int noteIndex) {
        int index = noteIndex - 21;

        if(index < 15 || index > 74 )
        {
            return;
        }
        index -= 15;
        // Removes one from the slot that setNotesFromString would add to.
        settings.decrementCount(index);
    }

    public void setAutoMode(boolean autoMode) {
        settings.setAutoMode(autoMode);
    }
    public void setTwoHandMode(boolean twoHandMode) {

        settings.setTwoHandMode(twoHandMode);
        this.twoHandMode = twoHandMode;
    }

    public void setSoundEnabled(boolean enable) {
        settings.setSoundEnabled(enable);
    }

    public void setHintEnabled(boolean hintEnable) {
        settings.setHintEnabled(hintEnable);
    }

    public void setUseNoteAI(boolean useNoteAI) {  }

    /**
     * Takes effect at the next recording start.
     */
    public void setEchoCancel(boolean useAEC) {
        isUseAEC = useAEC;
    }

    public void setNoiseSuppression(boolean useNoiseSuppression) {
        isUseNoiseSuppression = useNoiseSuppression;
    }

    public void setAutoGain(boolean useAutoGain) {
        isUseAutoGain = useAutoGain;
    }

    /**
     * Read on every window, so it changes recognition at once.
     */
    public void setSilenceFilter(boolean silenceFilter) {
        isSilenceFilter = silenceFilter;
    }

    public void setVerbose(boolean verbose) {
        isVerbose = verbose;
    }

    /**
     * Recognition is left running; while recording is off, the write position stays the same and
     * no window is processed.
     */
    public void setRecordingEnabled(boolean enabled) {
        if (enabled)
            startRecording();
        else
            stopRecording();
    }

    /**
     * Loads the model pair for that name as init does. The interpreters are swapped under their
     * locks, so recognition may be running.
     */
    public void setAssetPath(String modelName) {
        loadModels(noteDetectorNative.getModelFileName(modelName), noteDetectorNative.getModelKey(modelName));
    }

    /**
     * A key index (A0 = 0) is the note number less 21.
     */
    public void setKeyIndex(int keyIndex) {
        setNote(keyIndex + 21);
    }

    public void setMono(boolean bmono) {   }

    /**
     * Clears the tracker's counts and calls the native release on the detector handle;
     * stopRecognition calls this after the loop has ended.
     */
    public void resetState() {

        settings.resetCounts();
        noteDetectorNative.release();
    }
}
