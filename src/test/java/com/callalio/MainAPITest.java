/*
 * Shows MainAPI.initialize refusing com.callalio, the package under Robolectric: isInitSuccess
 * stays false, and starting then stopping sends the game only "closed". The static flag and
 * message list are reset first, as other tests change them.
 */
package com.callalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainAPITest {

    @Test
    public void initializeRefusesTheProjectsOwnPackage() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("com.callalio", UnityPlayer.currentActivity.getPackageName());
        NoteDetectorBridge.isInitSuccess = false;
        UnityPlayer.messages.clear();

        MainAPI.getInstance().initialize("piano");
        assertFalse(NoteDetectorBridge.isInitSuccess);

        MainAPI.getInstance().startDetection();
        MainAPI.getInstance().stopDetection();
        assertEquals("[closed]", UnityPlayer.messages.toString());
    }
}
