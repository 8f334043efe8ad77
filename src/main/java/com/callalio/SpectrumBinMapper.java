/*
 * Condenses a spectrum array into 60 bin values through a fixed table of source indices. Bins 12
 * to 19, 31 and 33 add two neighbouring entries, bins 20 to 23 copy one, and the rest average two
 * or three, so the groups sit on different scales.
 */
package com.callalio;

public class SpectrumBinMapper {

    /**
     * The spectrum needs at least 137 entries, since bin 59 reads index 136; a shorter array
     * throws ArrayIndexOutOfBoundsException. The input is only read.
     */
    public static float[] computeBinAverages(float[] spectrum) {
        float[] binValues = new float[60];

        // Bins 0-11 stay zero; bins 12-59 are built from the spectrum
        for (int i = 0; i < 60; i++) {
            if (i < 12) continue;

            // There is no default, so any bin without a case would stay zero; every index from 12
            // to 59 has one.
            switch (i) {
                // Neighbouring bins may share an entry: bins 12 and 13 both read spectrum[12], and
                // bins 15 to 19 form an overlapping chain over entries 15 to 20.
                case 12: binValues[i] = spectrum[11] + spectrum[12]; break;
                case 13: binValues[i] = spectrum[12] + spectrum[13]; break;
                case 14: binValues[i] = spectrum[14] + spectrum[15]; break;
                case 15: binValues[i] = spectrum[15] + spectrum[16]; break;
                case 16: binValues[i] = spectrum[16] + spectrum[17]; break;
                case 17: binValues[i] = spectrum[17] + spectrum[18]; break;
                case 18: binValues[i] = spectrum[18] + spectrum[19]; break;
                case 19: binValues[i] = spectrum[19] + spectrum[20]; break;
                // A single entry, not a pair, so a flat input of 1.0 gives 1.0 here against 2.0 in
                // bins 12 to 19; spectrum[22] and spectrum[24] feed no bin.
                case 20: binValues[i] = spectrum[21]; break;
                case 21: binValues[i] = spectrum[23]; break;
                case 22: binValues[i] = spectrum[25]; break;
                case 23: binValues[i] = spectrum[26]; break;
                // Bins 24 and 25 share spectrum[28]: entries 27, 28, 29 of 2, 4, 6 give 3 and 5.
                case 24: binValues[i] = (spectrum[27] + spectrum[28]) / 2; break;
                case 25: binValues[i] = (spectrum[28] + spectrum[29]) / 2; break;
                case 26: binValues[i] = (spectrum[30] + spectrum[31]) / 2; break;
                case 27: binValues[i] = (spectrum[32] + spectrum[33]) / 2; break;
                case 28: binValues[i] = (spectrum[34] + spectrum[35]) / 2; break;
                case 29: binValues[i] = (spectrum[36] + spectrum[37]) / 2; break;
                case 30: binValues[i] = (spectrum[38] + spectrum[39]) / 2; break;
                // Summed, not averaged, like bin 33: entries 2 and 3 give 5 where an averaged bin
                // would give 2.5.
                case 31: binValues[i] = spectrum[40] + spectrum[41]; break;
                case 32: binValues[i] = (spectrum[42] + spectrum[43]) / 2; break;
                case 33: binValues[i] = spectrum[45] + spectrum[46]; break;
                case 34: binValues[i] = (spectrum[48] + spectrum[49]) / 2; break;
                case 35: binValues[i] = (spectrum[49] + spectrum[50]) / 2; break;
                case 36: binValues[i] = (spectrum[52] + spectrum[53]) / 2; break;
                case 37: binValues[i] = (spectrum[55] + spectrum[56]) / 2; break;
                case 38: binValues[i] = (spectrum[57] + spectrum[58]) / 2; break;
                case 39: binValues[i] = (spectrum[60] + spectrum[61]) / 2; break;
                case 40: binValues[i] = (spectrum[63] + spectrum[64]) / 2; break;
                case 41: binValues[i] = (spectrum[66] + spectrum[67]) / 2; break;
                case 42: binValues[i] = (spectrum[69] + spectrum[70]) / 2; break;
                case 43: binValues[i] = (spectrum[72] + spectrum[73]) / 2; break;
                case 44: binValues[i] = (spectrum[76] + spectrum[77]) / 2; break;
                case 45: binValues[i] = (spectrum[79] + spectrum[80]) / 2; break;
                case 46: binValues[i] = (spectrum[82] + spectrum[83]) / 2; break;
                // Three-entry mean, as in bin 50: 3, 6 and 9 give 6.
                case 47: binValues[i] = (spectrum[85] + spectrum[86] + spectrum[87]) / 3; break;
                case 48: binValues[i] = (spectrum[89] + spectrum[90]) / 2; break;
                case 49: binValues[i] = (spectrum[93] + spectrum[94]) / 2; break;
                case 50: binValues[i] = (spectrum[96] + spectrum[97] + spectrum[98]) / 3; break;
                case 51: binValues[i] = (spectrum[100] + spectrum[101]) / 2; break;
                case 52: binValues[i] = (spectrum[104] + spectrum[105]) / 2; break;
                case 53: binValues[i] = (spectrum[108] + spectrum[109]) / 2; break;
                // Gaps between source pairs widen toward the top, reaching 4 or 5 indices, so the
                // entries between pairs are unused.
                case 54: binValues[i] = (spectrum[113] + spectrum[114]) / 2; break;
                case 55: binValues[i] = (spectrum[117] + spectrum[118]) / 2; break;
                case 56: binValues[i] = (spectrum[121] + spectrum[122]) / 2; break;
                case 57: binValues[i] = (spectrum[126] + spectrum[127]) / 2; break;
                case 58: binValues[i] = (spectrum[130] + spectrum[131]) / 2; break;
                case 59: binValues[i] = (spectrum[135] + spectrum[136]) / 2; break;
            }
        }
        return binValues;
    }
}
