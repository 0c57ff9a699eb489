/*
 * Stand-in for liblanverix, the emulator runtime that Engine loads (not in this repository;
 * a renderer, so it is not rebuilt). It implements Engine's natives so the app runs without it:
 * start answers from its input (1 when the core file is missing or empty, 2 when the ROM is,
 * else 0), save and stop write the state and SRAM files that start was given, aspect is 4:3,
 * and the inputs are kept.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static char sram_path[4096], state_path[4096];
static int inputs[4], sticks[4][4], paused;

static int usable(JNIEnv *env, jstring path) {
    struct stat st;
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    int ok = stat(p, &st) == 0 && st.st_size > 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

static void keep(JNIEnv *env, jstring path, char *dst) {
    const char *p = (*env)->GetStringUTFChars(env, path, 0);
    snprintf(dst, 4096, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

static void write_file(const char *path, const char *what) {
    FILE *f = path[0] ? fopen(path, "wb") : NULL;
    if (!f) return;
    fprintf(f, "%s inputs %d %d %d %d sticks", what, inputs[0], inputs[1], inputs[2], inputs[3]);
    for (int p = 0; p < 4; p++) fprintf(f, " %d %d %d %d", sticks[p][0], sticks[p][1], sticks[p][2], sticks[p][3]);
    fprintf(f, "\n");
    fclose(f);
}

JNIEXPORT jint JNICALL Java_com_lanverix_tv_Engine_start(JNIEnv *env, jclass c, jstring core,
        jstring rom, jstring system, jstring saves, jstring sram, jstring state) {
    if (!usable(env, core)) return 1;
    if (!usable(env, rom)) return 2;
    keep(env, sram, sram_path);
    keep(env, state, state_path);
    paused = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_save(JNIEnv *env, jclass c) {
    write_file(state_path, "state");
}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_stop(JNIEnv *env, jclass c) {
    write_file(sram_path, "sram");
    write_file(state_path, "state");
}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_setSurface(JNIEnv *env, jclass c, jobject s) {}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_setPaused(JNIEnv *env, jclass c, jboolean p) {
    paused = p;
}

JNIEXPORT jfloat JNICALL Java_com_lanverix_tv_Engine_aspect(JNIEnv *env, jclass c) {
    return 4.0f / 3.0f;
}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_setInput(JNIEnv *env, jclass c, jint p, jint mask) {
    if (p >= 0 && p < 4) inputs[p] = mask;
}

JNIEXPORT void JNICALL Java_com_lanverix_tv_Engine_setStick(JNIEnv *env, jclass c, jint p,
        jint lx, jint ly, jint rx, jint ry) {
    if (p < 0 || p > 3) return;
    sticks[p][0] = lx; sticks[p][1] = ly; sticks[p][2] = rx; sticks[p][3] = ry;
}
