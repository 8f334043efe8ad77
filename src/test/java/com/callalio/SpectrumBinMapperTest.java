/*
 * With each spectrum value equal to its index, a bin's value shows which indices it covers: bin 11
 * none, bins 12 and 31 the sum of two, bins 24 and 47 an average.
 */
package com.callalio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpectrumBinMapperTest {

    @Test
    public void binsAreEmptySumsOrAverages() {
        float[] spectrum = new float[256];
        for (int i = 0; i < spectrum.length; i++)
            spectrum[i] = i;
        float[] bins = SpectrumBinMapper.computeBinAverages(spectrum);

        assertEquals(0, bins[11], 0);
        assertEquals(11 + 12, bins[12], 0);
        assertEquals(40 + 41, bins[31], 0);
        assertEquals((27 + 28) / 2f, bins[24], 0);
        assertEquals((85 + 86 + 87) / 3f, bins[47], 1e-4f);
    }
}
