/*
 * Static gateway between the Unity-facing API and the NoteDetector singleton. Setting calls pass
 * straight through at any time, while start, stop and result delivery are gated on isInitSuccess,
 * which only initDetector sets. Results flow back through the single registered
 * RecognitionCallback.
 */
package com.callalio;

import android.content.Context;

public class NoteDetectorBridge {

    public static RecognitionCallback delegate;
    /**
     * False until initDetector completes; an exception from init leaves it false.
     */
    public static boolean isInitSuccess;

    public static void setAssetPath(String pszPath) {
        NoteDetector.getInstance().setAssetPath(pszPath);
    }

    public static void setRecordingEnabled(boolean bEnabled) {
        NoteDetector.getInstance().setRecordingEnabled(bEnabled);
    }

    public static void setEchoCancel(boolean bEnabled) {
        NoteDetector.getInstance().setEchoCancel(bEnabled);
    }

    public static void setNoiseSuppression(boolean bEnabled) {
        NoteDetector.getInstance().setNoiseSuppression(bEnabled);
    }

    // Only indices 0..88 are forwarded
    public static void setKeyIndex(int iKeyIndex) {
        if(!(iKeyIndex < 0 || iKeyIndex > 88)) {
            NoteDetector.getInstance().setKeyIndex(iKeyIndex);
        }
    }

    public static void resetDetector() {
        NoteDetector.getInstance().resetState();
    }

    public static void setVerbose(boolean bEnabled) {
        NoteDetector.getInstance().setVerbose(bEnabled);
    }

    public static void setAutoGain(boolean bEnabled) {
        NoteDetector.getInstance().setAutoGain(bEnabled);
    }

    public static void setSilenceFilter(boolean bEnabled) {
        NoteDetector.getInstance().setSilenceFilter(bEnabled);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public static void registerEventListener(RecognitionCallback delegate_) {
        delegate = delegate_;
    }

    /**
     * Every Exception is swallowed, so a failed init is visible only through isInitSuccess.
     */
    public static void initDetector(String pszPath, Context context) {
        try {
            NoteDetector.getInstance().init(context, pszPath);
            isInitSuccess = true;
        } catch (Exception e) {
            isInitSuccess = false;
        }
    }

    public interface RecognitionCallback {
        void processFinish(String message);
    }


    /**
     * Recording starts before recognition, and AudioRecognition_StopService likewise stops
     * recording first.
     */
    public static void AudioRecognition_StartService() {
        if (!isInitSuccess) return;
        NoteDetector.getInstance().startRecording();
        NoteDetector.getInstance().startRecognition();
    }

    public static void AudioRecognition_StopService() {
        if (!isInitSuccess) return;
        AudioRecognition_StopRecord();
        AudioRecognition_StopRecognition();
    }

    public static void AudioRecognition_StopRecord() {
        if (!isInitSuccess) return;

        NoteDetector.getInstance().stopRecording();
    }

    public static void AudioRecognition_StopRecognition() {
        if (!isInitSuccess) return;

        NoteDetector.getInstance().stopRecognition();

    }


    /**
     * Copies delegate into a local so a listener swapped by registerEventListener between the null
     * check and the call cannot cause a NullPointerException; with no listener the message is
     * dropped.
     */
    public static void OnAudioRecognitionCallback(String message) {
        if (!isInitSuccess) return;

        RecognitionCallback callback = delegate;
        if(callback != null) {
            callback.processFinish(message);
        }
    }

}
