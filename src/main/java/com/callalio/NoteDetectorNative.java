/*
 * Wraps a native detector handle from the callalioUtils library: the constructor creates it, and
 * each wrapper passes it to its matching native method. The library loads once, when the class
 * initializes, before any handle exists.
 */
package com.callalio;

import com.unity3d.player.UnityPlayer;

public class NoteDetectorNative
{

    static
    {
        System.loadLibrary("callalioUtils");
    }



    /**
     * Handle returned by nativeDetectorBridge, set in the constructor and passed to every native
     * call.
     */
    private long nativeObj=0;


    public NoteDetectorNative()
    {
         nativeObj = nativeDetectorBridge();
    }

    private native long nativeDetectorBridge();


    private native void a(long nativeObj, float[] features, float[] specGramsValues, boolean[] activeNotes, int lvl);

    public void process(float[] features, float[] specGramsValues, boolean[] activeNotes, int lvl) {
        a(nativeObj, features, specGramsValues, activeNotes, lvl);
    }

    private native void b(long nativeObj);
    public void release() {
        b(nativeObj);
    }

   private native int[] c(long nativeObj);
    public int[] getResults() {
        return c(nativeObj);
    }

    private native String d(long nativeObj, String modelName );
    public String getModelFileName(String modelName) {   return d(nativeObj, modelName); }

    private native String e(long nativeObj, String modelName );
    public String getModelKey(String modelName) {   return e(nativeObj, modelName); }


    public String getAppPackageName()
    {
        return UnityPlayer.currentActivity.getApplication().getPackageName();

    }

}
