/*
 * Static helpers for the audio code: random strings, the RMS level of a buffer, scaling 16-bit PCM
 * to floats, joining bundled assets into one file, forward distance on a wrapping index, a
 * five-step grade and membership in a fixed index set. The methods share no state, so they can be
 * called in any order.
 */
package com.callalio;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

public class AudioUtils {

    // ------------------------------------------------------------------------
    // UTILITY METHODS
    // ------------------------------------------------------------------------
    public static final String ALPHANUMERIC = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Each character is drawn uniformly from the 36 symbols of ALPHANUMERIC, so only digits and
     * lowercase letters appear; a count of 0 gives an empty string.
     */
    static String randomAlphanumeric(int count) {
        Random rnd = new Random();
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++)
            builder.append(ALPHANUMERIC.charAt(rnd.nextInt(ALPHANUMERIC.length())));
        return builder.toString();
    }

    /**
     * An empty array divides 0 by 0 and returns NaN; {3, 4} gives sqrt((9+16)/2) ≈ 3.54.
     */
    static float rootMeanSquare(float[] nums) {
        float ms = 0;
        for (float x : nums)
            ms += x * x;
        ms /= nums.length;
        return (float) Math.sqrt(ms);
    }


    /**
     * Divides by 32767, so 16384 becomes about 0.5 and -32768 lands slightly below -1; the result
     * is one row inside a 2-D array.
     */
    public static float[][] toFloatArray(short[] shortData) {
        int size = shortData.length;
        float[][] floatData = new float[1][size];
        for (int i = 0; i < size; i++) {
            floatData[0][i] = (float) shortData[i] / Short.MAX_VALUE;
        }

        return floatData;
    }

    // Concatenates the comma-separated assets into dstFile; stops at the first missing asset
    public static void copyAssets(Context context, File dstFile, String srcFiles) throws IOException {
        AssetManager am = context.getAssets();
        String pathName = "";

        try (OutputStream os = new FileOutputStream(dstFile)) {
            dstFile.createNewFile();

            byte[] buf = new byte[1024];
            int count = 0;

            // Only the asset root is listed, and it is sorted so binarySearch works; names match
            // exactly, so a space after a comma misses and ends the copy, with earlier assets
            // already written.
            String[] sList = am.list(pathName);
            Arrays.sort(sList);
            String[] asset_list = srcFiles.split(",");
            for (String i : asset_list) {
                if(Arrays.binarySearch(sList, i) < 0) {
                    return;
                }
                InputStream is = am.open(i);
                while((count = is.read(buf)) != -1) {
                    os.write(buf, 0, count);
                }
                is.close();
            }
        }
    }

    /**
     * Steps forward on a ring of size wrap: 3 to 7 gives 4, 8 to 3 with wrap 10 gives 10-8+3 = 5,
     * and equal positions give wrap.
     */
    public static int wrapDistance(int first, int secnd, int wrap) {
        if(secnd > first) {
            return secnd - first;
        }

        return wrap - first + secnd;
    }

    /**
     * The first bound the value falls under wins: 0.05 passes 0.01 and 0.03 but is below 0.06, so
     * it returns 2; 0.12 and above give 4.
     */
    public static int classifyThreshold(float tExcess)
    {
        if(tExcess < 0.01) return 0;
        if(tExcess < 0.03) return 1;
        if(tExcess < 0.06) return 2;
        if(tExcess < 0.12) return 3;
        return 4;
    }

    public static boolean isSelectedBin(int iBinIx)
    {
        return (
                iBinIx == 17 ||
                        iBinIx == 19 ||
                        iBinIx == 21 ||
                        iBinIx == 23 ||
                        iBinIx == 31 ||
                        iBinIx == 33 ||
                        iBinIx == 35 ||
                        iBinIx == 42 ||
                        iBinIx == 43 ||
                        iBinIx == 45);
    }

}
