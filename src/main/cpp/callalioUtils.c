/*
 * callalioUtils: the detector's native post-processing, called through NoteDetectorNative.
 *
 * There are 60 note slots; slot s is MIDI note 36 + s. features[0..47] describe slots 12..59.
 * A slot scores the larger of its feature and its spectrum value, and is on while that score
 * reaches 0.5 + 0.02 * level, halved for a note that the game expects. A result is 1 only on the
 * process call where its slot turns on.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 60
#define FIRST_FEATURE_SLOT 12

typedef struct {
    jboolean on[SLOTS];
    jint results[SLOTS];
} Detector;

static Detector *detector(jlong handle) {
    return (Detector *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL
Java_com_callalio_NoteDetectorNative_nativeDetectorBridge(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Detector));
}

/* process */
JNIEXPORT void JNICALL
Java_com_callalio_NoteDetectorNative_a(JNIEnv *env, jobject self, jlong handle, jfloatArray features,
                                       jfloatArray specGramsValues, jbooleanArray activeNotes, jint level) {
    Detector *d = detector(handle);
    jfloat *feature = (*env)->GetFloatArrayElements(env, features, NULL);
    jfloat *spec = (*env)->GetFloatArrayElements(env, specGramsValues, NULL);
    jboolean *active = (*env)->GetBooleanArrayElements(env, activeNotes, NULL);

    for (int s = 0; s < SLOTS; s++) {
        float score = 0;
        if (s >= FIRST_FEATURE_SLOT) {
            score = feature[s - FIRST_FEATURE_SLOT];
            if (spec[s] > score)
                score = spec[s];
        }
        float threshold = 0.5f + 0.02f * level;
        if (active[s])
            threshold /= 2;
        jboolean on = score >= threshold;
        d->results[s] = on && !d->on[s];
        d->on[s] = on;
    }

    (*env)->ReleaseBooleanArrayElements(env, activeNotes, active, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, specGramsValues, spec, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, features, feature, JNI_ABORT);
}

/* release */
JNIEXPORT void JNICALL
Java_com_callalio_NoteDetectorNative_b(JNIEnv *env, jobject self, jlong handle) {
    memset(detector(handle), 0, sizeof(Detector));
}

/* getResults */
JNIEXPORT jintArray JNICALL
Java_com_callalio_NoteDetectorNative_c(JNIEnv *env, jobject self, jlong handle) {
    jintArray results = (*env)->NewIntArray(env, SLOTS);
    (*env)->SetIntArrayRegion(env, results, 0, SLOTS, detector(handle)->results);
    return results;
}

static jstring withSuffix(JNIEnv *env, jstring name, const char *suffix) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    size_t length = strlen(chars);
    char *joined = malloc(length + strlen(suffix) + 1);
    memcpy(joined, chars, length);
    strcpy(joined + length, suffix);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    jstring result = (*env)->NewStringUTF(env, joined);
    free(joined);
    return result;
}

/* getModelFileName: the asset behind interpreter0 */
JNIEXPORT jstring JNICALL
Java_com_callalio_NoteDetectorNative_d(JNIEnv *env, jobject self, jlong handle, jstring name) {
    return withSuffix(env, name, "0.tflite");
}

/* getModelKey: the asset behind interpreter1 */
JNIEXPORT jstring JNICALL
Java_com_callalio_NoteDetectorNative_e(JNIEnv *env, jobject self, jlong handle, jstring name) {
    return withSuffix(env, name, "1.tflite");
}
