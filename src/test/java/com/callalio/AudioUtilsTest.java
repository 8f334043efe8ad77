/*
 * Pins AudioUtils' helpers to exact numbers: distance forward around a wrap, rms bands,
 * short-to-float scaling, and model assets joined into one file.
 */
package com.callalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

    @Test
    public void wrapDistanceGoesForwardAndAcrossTheWrap() {
        // From 2 forward to 8 is 6; from 8 it wraps past 10 to 2, which is 4; equal ends give a
        // full 10, not 0.
        assertEquals(6, AudioUtils.wrapDistance(2, 8, 10));
        assertEquals(4, AudioUtils.wrapDistance(8, 2, 10));
        assertEquals(10, AudioUtils.wrapDistance(5, 5, 10));
    }

    @Test
    public void eachBandEndsAtItsThreshold() {
        // Pairs sit just below and above 0.01, 0.03, 0.06 and 0.12, fixing each threshold between
        // them.
        float[] values = {0.009f, 0.011f, 0.029f, 0.031f, 0.059f, 0.061f, 0.119f, 0.121f};
        int[] bands = {0, 1, 1, 2, 2, 3, 3, 4};
        for (int i = 0; i < values.length; i++)
            assertEquals("rms " + values[i], bands[i], AudioUtils.classifyThreshold(values[i]));
    }

    @Test
    public void samplesAreScaledBy32767() {
        // Scaling is by 32767, so -32768 lands just below -1 and 16383 near 0.5; the result's
        // first row holds the samples.
        assertArrayEquals(new float[]{1f, -32768f / 32767, 0.5f},
                AudioUtils.toFloatArray(new short[]{32767, -32768, 16383})[0], 1e-4f);
    }

    @Test
    public void copyAssetsConcatenatesUntilAMissingAsset() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] model0 = Files.readAllBytes(Paths.get("src/main/assets/piano0.tflite"));
        byte[] model1 = Files.readAllBytes(Paths.get("src/main/assets/piano1.tflite"));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(model0);
        both.write(model1);
        File file = new File(context.getCacheDir(), "model");

        AudioUtils.copyAssets(context, file, "piano0.tflite,piano1.tflite");
        assertArrayEquals(both.toByteArray(), Files.readAllBytes(file.toPath()));

        // The list stops at violin0, which has no asset, so piano1 is left out, and the file is
        // rewritten rather than appended to.
        AudioUtils.copyAssets(context, file, "piano0.tflite,violin0.tflite,piano1.tflite");
        assertArrayEquals(model0, Files.readAllBytes(file.toPath()));
    }
}
