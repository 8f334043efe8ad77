/*
 * Lazily created singleton that Unity calls into: it gates detector setup on the host package
 * name, routes detector results back to a Unity object, and forwards start, stop and setting calls
 * to NoteDetectorBridge. initialize must succeed before startDetection or stopDetection reach the
 * detector, because the bridge ignores them until its init flag is set.
 */
package com.callalio;

import android.app.Activity;
import android.app.Application;
import android.media.audiofx.AcousticEchoCanceler;

import com.unity3d.player.UnityPlayer;

public class MainAPI {
    static MainAPI s_instance;

    public static MainAPI getInstance() {
        if (s_instance == null)
            s_instance = new MainAPI();

        return s_instance;
    }

    /**
     * Unless the package is one of three allowed names, this returns without touching the bridge;
     * its init flag then stays false, so later start and stop calls do nothing.
     */
    public void initialize(String pszPath) {
        Activity activity = UnityPlayer.currentActivity;
        Application application = activity.getApplication();
        String packageName = application.getPackageName();

        boolean invalidName = (!packageName.equals("com.callalio.simpia") &&
                !packageName.equals("com.callalio.ai.piano") &&
                !packageName.equals("com.callalio.hdpiano"));

        if (invalidName)
            return;

        NoteDetectorBridge.initDetector(pszPath, activity.getApplicationContext());
        NoteDetectorBridge.registerEventListener(s -> this.sendUnityMessage(s));
    }

    public void startDetection() {
        NoteDetectorBridge.AudioRecognition_StartService();
    }

    public void stopDetection() {
        NoteDetectorBridge.AudioRecognition_StopService();
        // Sent even when the bridge skipped the stop because init had not succeeded.
        sendUnityMessage("closed");
    }

    private void sendUnityMessage(String message) {
        // Both the GameObject name and the method name must match the Unity side for results to
        // arrive.
        UnityPlayer.UnitySendMessage("AndroidNoteDetector", "OnDetectionResult", message);
    }

    public void setAssetPath(String assetPath) {
        NoteDetectorBridge.setAssetPath(assetPath);
    }

    public void setKeyIndex(int keyIndex) {
        NoteDetectorBridge.setKeyIndex(keyIndex);
    }

    public void resetDetector() {
        NoteDetectorBridge.resetDetector();
    }

    public void setRecordingEnabled(boolean enabled) {
        NoteDetectorBridge.setRecordingEnabled(enabled);
    }

    public void setEchoCancel(boolean enabled) {
        NoteDetectorBridge.setEchoCancel(enabled);
    }

    public void setNoiseSuppression(boolean enabled) {
        NoteDetectorBridge.setNoiseSuppression(enabled);
    }

    public void setSilenceFilter(boolean enabled) {
        NoteDetectorBridge.setSilenceFilter(enabled);
    }

    /**
     * Queries the platform directly and does not depend on the detector being initialized.
     */
    public boolean checkIfAECAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public void setAutoGain(boolean enabled) {
        NoteDetectorBridge.setAutoGain(enabled);
    }

    public void setVerbose(boolean enabled) { NoteDetectorBridge.setVerbose(enabled); }

    public void setVolumeChanged(float volume) {

    }

    public void startLoadBGMFile(String bgm, float volume) {

    }

}
