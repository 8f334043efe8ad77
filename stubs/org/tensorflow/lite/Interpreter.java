// Stand-in for TensorFlow Lite's Interpreter: its Android build runs only on Android devices, and no
// served package runs TFLite models on the JVM on both Arm and x86. It doesn't read the model: each
// output holds the magnitude spectrum of the 1024 input samples.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public class Interpreter {

    public static class Options {
    }

    /**
     * Rejects an empty model, as the real runtime rejects a model that it can't read.
     */
    public Interpreter(ByteBuffer model, Options options) {
        if (model == null || model.capacity() == 0)
            throw new IllegalArgumentException("The model is empty");
    }

    /**
     * Does nothing here; the real Interpreter resizes the input tensor.
     */
    public void resizeInput(int index, int[] dims) {
    }

    /**
     * Fills the innermost float[] of every output: value j is the magnitude of the discrete Fourier
     * transform of inputs[0]'s samples at bin j, times 2/N, so a sine of amplitude A at bin j gives A.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[] samples = ((float[][]) inputs[0])[0];
        int n = samples.length;
        double[] cos = new double[n];
        double[] sin = new double[n];
        for (int k = 0; k < n; k++) {
            cos[k] = Math.cos(2 * Math.PI * k / n);
            sin[k] = Math.sin(2 * Math.PI * k / n);
        }
        for (Object output : outputs.values()) {
            while (!(output instanceof float[]))
                output = ((Object[]) output)[0];
            float[] values = (float[]) output;
            for (int j = 0; j < values.length; j++) {
                double re = 0, im = 0;
                for (int i = 0; i < n; i++) {
                    int k = (int) ((long) j * i % n);
                    re += samples[i] * cos[k];
                    im -= samples[i] * sin[k];
                }
                values[j] = (float) (Math.hypot(re, im) * 2 / n);
            }
        }
    }

    /**
     * Releases nothing here, unlike the real Interpreter's close, which frees its native
     * resources.
     */
    public void close() {
    }
}
