/*
 * Stand-in for csenn_native, the native speech-enhancement and hearing-aid SDK behind JniWrap
 * (not in the project and served by no registry). Its own plain rules, computed from the input:
 *
 * - Audio is 16-bit little-endian PCM. Every function works before initSdk with built-in values.
 * - initSdk(path): keeps path (tones go to path/wav_out) and reads path/csenn.conf, lines
 *   key=value: noise_gate, spl_offset, env_limit, tone_full_scale.
 * - csenn(frame): noise reduction, same length out. A frame whose RMS is below noise_gate is
 *   lowered by 6 dB per help level (setHelpLevel); louder frames, and the HANGOVER frames after
 *   one, pass unchanged. Level 0 changes nothing. closeCsenn() drops the hangover.
 * - setEqParams(left[6], right[6]): each ear's loss in dB at six frequencies. helpHearing(frame)
 *   returns interleaved stereo, twice the length: each ear the input times a gain of half that
 *   ear's mean loss in dB, clipped to 16 bits. setChannel: 0 both ears, 1 left only, 2 right only.
 *   closeEq() drops the gains derived from the values and keeps the values.
 * - generatePureTone(channel, fc, db): a one-second 44.1 kHz stereo WAV under path/wav_out, a
 *   sine of fc Hz on "left" or "right" only (else both), its amplitude full scale at
 *   tone_full_scale dB and 20*log10 lower per dB below. Returns the file's path, or null.
 * - envSpl(pcm, sr, duration): 1 when 20*log10(RMS) + spl_offset of the first sr*duration
 *   samples is over env_limit (too loud for a hearing test), else 0.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HANGOVER 5
#define TONE_RATE 44100

static char files_path[1024] = ".";
static double noise_gate = 300, spl_offset = 0, env_limit = 45, tone_full_scale = 100;
static int help_level = 0, hangover = 0, channel = 0;
static int eq_left[6], eq_right[6];
static double gain_left = -1, gain_right = -1; /* derived from the EQ values; < 0: not derived */

static short sample_at(const jbyte *b, int i) {
    return (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xff));
}

static void put_sample(jbyte *b, int i, double v) {
    int s = v > 32767 ? 32767 : v < -32768 ? -32768 : (int) lrint(v);
    b[2 * i] = (jbyte) (s & 0xff);
    b[2 * i + 1] = (jbyte) ((s >> 8) & 0xff);
}

static double rms(const jbyte *b, int samples) {
    double sum = 0;
    for (int i = 0; i < samples; i++) {
        double s = sample_at(b, i);
        sum += s * s;
    }
    return samples > 0 ? sqrt(sum / samples) : 0;
}

static double ear_gain(const int loss[6]) {
    double mean = 0;
    for (int i = 0; i < 6; i++) mean += loss[i];
    return pow(10, (mean / 6 / 2) / 20);
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_initSdk(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(files_path, sizeof files_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    char conf[1100], line[256], key[64];
    double value;
    snprintf(conf, sizeof conf, "%s/csenn.conf", files_path);
    FILE *f = fopen(conf, "r");
    if (f == NULL) return;
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, " %63[a-z_] = %lf", key, &value) != 2) continue;
        if (!strcmp(key, "noise_gate")) noise_gate = value;
        else if (!strcmp(key, "spl_offset")) spl_offset = value;
        else if (!strcmp(key, "env_limit")) env_limit = value;
        else if (!strcmp(key, "tone_full_scale")) tone_full_scale = value;
    }
    fclose(f);
}

JNIEXPORT jbyteArray JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_csenn(JNIEnv *env, jclass cls, jbyteArray sample) {
    jsize len = (*env)->GetArrayLength(env, sample);
    jbyte *in = (*env)->GetByteArrayElements(env, sample, NULL);
    jbyteArray result = (*env)->NewByteArray(env, len);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    memcpy(out, in, len);
    int samples = len / 2;
    if (rms(in, samples) >= noise_gate) {
        hangover = HANGOVER;
    } else if (hangover > 0) {
        hangover--;
    } else if (help_level > 0) {
        double gain = pow(10, -6.0 * help_level / 20);
        for (int i = 0; i < samples; i++) put_sample(out, i, sample_at(in, i) * gain);
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, sample, in, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_helpHearing(JNIEnv *env, jclass cls, jbyteArray sample) {
    if (gain_left < 0) {
        gain_left = ear_gain(eq_left);
        gain_right = ear_gain(eq_right);
    }
    double left = channel == 2 ? 0 : gain_left, right = channel == 1 ? 0 : gain_right;
    jsize len = (*env)->GetArrayLength(env, sample);
    jbyte *in = (*env)->GetByteArrayElements(env, sample, NULL);
    jbyteArray result = (*env)->NewByteArray(env, 2 * len);
    jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
    for (int i = 0; i < len / 2; i++) {
        put_sample(out, 2 * i, sample_at(in, i) * left);
        put_sample(out, 2 * i + 1, sample_at(in, i) * right);
    }
    (*env)->ReleaseByteArrayElements(env, result, out, 0);
    (*env)->ReleaseByteArrayElements(env, sample, in, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_closeCsenn(JNIEnv *env, jclass cls) {
    hangover = 0;
}

JNIEXPORT jstring JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_generatePureTone(JNIEnv *env, jclass cls, jstring channelName, jint fc, jint db) {
    const char *name = (*env)->GetStringUTFChars(env, channelName, NULL);
    int onLeft = strcmp(name, "right") != 0, onRight = strcmp(name, "left") != 0;
    char path[1200];
    snprintf(path, sizeof path, "%s/wav_out/tone_%s_%d_%d.wav", files_path, name, (int) fc, (int) db);
    (*env)->ReleaseStringUTFChars(env, channelName, name);
    FILE *f = fopen(path, "wb");
    if (f == NULL) return NULL;
    unsigned int frames = TONE_RATE, data = frames * 4, u32;
    unsigned short u16;
    fwrite("RIFF", 1, 4, f); u32 = 36 + data; fwrite(&u32, 4, 1, f);
    fwrite("WAVEfmt ", 1, 8, f); u32 = 16; fwrite(&u32, 4, 1, f);
    u16 = 1; fwrite(&u16, 2, 1, f); u16 = 2; fwrite(&u16, 2, 1, f);
    u32 = TONE_RATE; fwrite(&u32, 4, 1, f); u32 = TONE_RATE * 4; fwrite(&u32, 4, 1, f);
    u16 = 4; fwrite(&u16, 2, 1, f); u16 = 16; fwrite(&u16, 2, 1, f);
    fwrite("data", 1, 4, f); u32 = data; fwrite(&u32, 4, 1, f);
    double amplitude = 32767 * pow(10, (db - tone_full_scale) / 20);
    jbyte frame[4];
    for (unsigned int i = 0; i < frames; i++) {
        double v = amplitude * sin(2 * M_PI * fc * i / TONE_RATE);
        put_sample(frame, 0, onLeft ? v : 0);
        put_sample(frame, 1, onRight ? v : 0);
        fwrite(frame, 1, 4, f);
    }
    fclose(f);
    return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jint JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_envSpl(JNIEnv *env, jclass cls, jbyteArray array, jint sr, jint duration) {
    jsize len = (*env)->GetArrayLength(env, array);
    int samples = len / 2;
    if ((long) sr * duration < samples) samples = sr * duration;
    jbyte *pcm = (*env)->GetByteArrayElements(env, array, NULL);
    double level = 20 * log10(rms(pcm, samples) + 1e-9) + spl_offset;
    (*env)->ReleaseByteArrayElements(env, array, pcm, JNI_ABORT);
    return level > env_limit ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_setHelpLevel(JNIEnv *env, jclass cls, jint level) {
    help_level = level;
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_setEqParams(JNIEnv *env, jclass cls, jintArray left, jintArray right) {
    (*env)->GetIntArrayRegion(env, left, 0, 6, eq_left);
    (*env)->GetIntArrayRegion(env, right, 0, 6, eq_right);
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_setChannel(JNIEnv *env, jclass cls, jint key) {
    channel = key;
}

JNIEXPORT void JNICALL Java_com_syvevik_hearing_1plugin_JniWrap_closeEq(JNIEnv *env, jclass cls) {
    gain_left = gain_right = -1;
}
