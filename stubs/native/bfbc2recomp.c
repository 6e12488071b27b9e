/*
 * bfbc2recomp.c - stand-in for the native guest runtime library "bfbc2recomp".
 *
 * This is NOT the real library. The real one hosts the guest game with its renderer and is not
 * rebuilt here. This file only gives ch.plum.bfbc2.MainActivity the same JNI entry points, so the
 * Java side (start flow, poll loop, crash-guard notice, rumble callback) can run under Robolectric
 * on a plain Linux JVM.
 *
 * What it does:
 *  - nativeStart stores the directories, appends to <userdir>/bfbc2recomp.log, applies the Vulkan
 *    crash guard with the AC_VK_* marker files, and starts one detached thread that counts
 *    "presented" frames while a surface is set and the guest is not paused.
 *  - Input calls only write log lines. When a pad trigger changes, nativePad calls the static Java
 *    method onRumble.
 *  - There is no ahead-of-time code and nothing is compiled, so nativeIsLazyJit returns true and
 *    the "compiled" count is always 0.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_ch_plum_bfbc2_MainActivity_##name
#define PATH_LEN 4096
#define TAIL_BYTES 4096
#define TAIL_LINES 40

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;   /* guards the fields below */
static FILE *log_file;
static char user_dir[PATH_LEN], log_path[PATH_LEN + 32], boot_marker[PATH_LEN];
static char stop_text[PATH_LEN + 64], summary[3 * PATH_LEN];
static int prev_lt, prev_rt, base_fps = 60;

static atomic_int started, running, paused, has_surface, fps_cap, presents;

/* Appends one line to the log and flushes it; a no-op until nativeStart has opened the log. */
static void logln(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    if (log_file) {
        va_start(ap, fmt);
        vfprintf(log_file, fmt, ap);
        va_end(ap);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&lock);
}

/* Copies a Java string into buf (empty for null); returns 0 for null. */
static int jcopy(JNIEnv *env, jstring s, char *buf, size_t n) {
    buf[0] = 0;
    if (!s) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return 0;
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 1;
}

/* Makes a Java string; bytes that are not valid (modified) UTF-8 become '?' first, in place. */
static jstring jstr(JNIEnv *env, char *s) {
    unsigned char *r = (unsigned char *)s, *w = r;
    while (*r) {
        int len = *r < 0x80 ? 1 : *r >= 0xC2 && *r <= 0xDF ? 2 : *r >= 0xE0 && *r <= 0xEF ? 3 : 0;
        for (int i = 1; i < len; i++) if ((r[i] & 0xC0) != 0x80) len = 0;
        if (len) { memmove(w, r, len); w += len; r += len; }
        else { *w++ = '?'; r++; }
    }
    *w = 0;
    return (*env)->NewStringUTF(env, s);
}

static int is_file(const char *p) { struct stat st; return stat(p, &st) == 0 && S_ISREG(st.st_mode); }

/* Counts (del = 0) or deletes (del = 1) the regular files directly in dir; missing dir gives 0. */
static int scan_files(const char *dir, int del) {
    DIR *d = opendir(dir);
    struct dirent *e;
    char p[PATH_LEN];
    int n = 0;
    if (!d) return 0;
    while ((e = readdir(d)) != NULL) {
        if (snprintf(p, sizeof p, "%s/%s", dir, e->d_name) >= (int)sizeof p || !is_file(p)) continue;
        if (!del || unlink(p) == 0) n++;
    }
    closedir(d);
    return n;
}

static void mkdirs(const char *path) {
    char p[PATH_LEN];
    snprintf(p, sizeof p, "%s", path);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0777); *s = '/'; }
    mkdir(p, 0777);
}

static void write_file(const char *path, const char *text) {
    FILE *f = fopen(path, "w");
    if (f) { fputs(text, f); fclose(f); }
}

static const char *env_or(const char *name, const char *def) {
    const char *v = getenv(name);
    return v && *v ? v : def;
}

static int cmp_str(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

/* Logs TM_*, BFBC2_*, AC_VK_* and DXVK_CONFIG_FILE from the environment, sorted. */
static void log_env(void) {
    char *keep[256];
    int n = 0;
    for (char **e = environ; e && *e && n < 256; e++)
        if (!strncmp(*e, "TM_", 3) || !strncmp(*e, "BFBC2_", 6) || !strncmp(*e, "AC_VK_", 6)
            || !strncmp(*e, "DXVK_CONFIG_FILE=", 17))
            keep[n++] = *e;
    qsort(keep, n, sizeof keep[0], cmp_str);
    for (int i = 0; i < n; i++) logln("%s", keep[i]);
}

/* Present loop: counts a frame per interval while a surface is set and the guest runs. */
static void *present_thread(void *arg) {
    (void)arg;
    while (atomic_load(&running)) {
        struct timespec ts = { 0, 10 * 1000 * 1000 };
        if (atomic_load(&has_surface) && !atomic_load(&paused)) {
            if (atomic_fetch_add(&presents, 1) == 0) {
                if (boot_marker[0]) unlink(boot_marker);
                logln("first frame presented");
            }
            int fps = base_fps, cap = atomic_load(&fps_cap);
            if (cap > 0 && cap < fps) fps = cap;
            ts.tv_nsec = 1000000000L / fps;
        }
        nanosleep(&ts, NULL);
    }
    return NULL;
}

/* Crash guard and driver choice; fills summary. Called from nativeStart before the boot marker. */
static void choose_driver(void) {
    const char *driver = env_or("AC_VK_DRIVER", "system");
    const char *fallback = getenv("AC_VK_FALLBACK_MARKER");
    int custom = !strcmp(driver, "custom"), dd = !strcmp(driver, "dd-turnip");
    if (strcmp(driver, "system") && boot_marker[0] && is_file(boot_marker)) {
        const char *name = env_or(custom ? "AC_VK_DRIVER_NAME" : dd ? "AC_VK_DD_NAME" : "", "Custom");
        if (fallback && *fallback) write_file(fallback, name);
        logln("crash guard: %s (%s) never presented a frame, falling back to system", driver, name);
        driver = "system";
        custom = dd = 0;
    }
    const char *dir = getenv(custom ? "AC_VK_DRIVER_DIR" : "AC_VK_DD_DIR");
    const char *lib = getenv(custom ? "AC_VK_DRIVER_LIB" : "AC_VK_DD_LIB");
    const char *name = getenv(custom ? "AC_VK_DRIVER_NAME" : "AC_VK_DD_NAME");
    if (strcmp(driver, "system") && (!(custom || dd) || !dir || !*dir || !lib || !*lib || !name || !*name)) {
        logln("driver %s: settings missing or unknown, using system", driver);
        custom = dd = 0;
    }
    pthread_mutex_lock(&lock);
    if (custom || dd)
        snprintf(summary, sizeof summary, "%s: %s (%s/%s)", custom ? "custom" : "dd-turnip", name, dir, lib);
    else
        snprintf(summary, sizeof summary, "system");
    pthread_mutex_unlock(&lock);
    logln("vulkan driver: %s", summary);
}

JNIEXPORT jboolean FN(nativeIsLazyJit)(JNIEnv *env, jclass c) { (void)env; (void)c; return JNI_TRUE; }

JNIEXPORT jint FN(nativeClearJitCache)(JNIEnv *env, jclass c, jstring dir) {
    char d[PATH_LEN];
    (void)c;
    return jcopy(env, dir, d, sizeof d) ? scan_files(d, 1) : 0;
}

JNIEXPORT jlongArray FN(nativeJitStats)(JNIEnv *env, jclass c) {
    char d[PATH_LEN + 16] = "";
    jlong v[2] = { 0, 0 };
    (void)c;
    pthread_mutex_lock(&lock);
    if (user_dir[0]) snprintf(d, sizeof d, "%s/jit-cache", user_dir);
    pthread_mutex_unlock(&lock);
    if (d[0]) v[1] = scan_files(d, 0);
    jlongArray a = (*env)->NewLongArray(env, 2);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT void FN(nativeStart)(JNIEnv *env, jclass c, jstring exe, jstring gamedir, jstring userdir,
                               jstring tempdir) {
    char x[PATH_LEN], g[PATH_LEN], u[PATH_LEN], t[PATH_LEN];
    (void)c;
    if (atomic_load(&running)) { logln("nativeStart ignored: already running"); return; }
    jcopy(env, exe, x, sizeof x); jcopy(env, gamedir, g, sizeof g);
    jcopy(env, userdir, u, sizeof u); jcopy(env, tempdir, t, sizeof t);
    if (u[0]) mkdirs(u);
    pthread_mutex_lock(&lock);
    snprintf(user_dir, sizeof user_dir, "%s", u);
    snprintf(log_path, sizeof log_path, "%s/bfbc2recomp.log", u);
    snprintf(boot_marker, sizeof boot_marker, "%s", env_or("AC_VK_BOOT_MARKER", ""));
    stop_text[0] = 0;
    if (log_file) fclose(log_file);
    log_file = fopen(log_path, "a");
    pthread_mutex_unlock(&lock);
    atomic_store(&started, 1);
    logln("start (stand-in runtime)");
    logln("exe=%s", x); logln("gamedir=%s", g); logln("userdir=%s", u); logln("tempdir=%s", t);
    log_env();
    if (!is_file(x)) {
        pthread_mutex_lock(&lock);
        snprintf(stop_text, sizeof stop_text, "Stopped: executable not found: %s", x);
        pthread_mutex_unlock(&lock);
        logln("%s", stop_text);
        return;
    }
    choose_driver();
    if (boot_marker[0]) write_file(boot_marker, "");
    char *end;
    const char *fs = env_or("TM_MAX_FPS", "");
    long fps = strtol(fs, &end, 10);
    base_fps = *fs && !*end && fps > 0 ? (fps > 1000 ? 1000 : (int)fps) : 60;
    logln("present loop: %d fps", base_fps);
    pthread_t th;
    pthread_attr_t at;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    atomic_store(&running, 1);
    if (pthread_create(&th, &at, present_thread, NULL) != 0) {
        atomic_store(&running, 0);
        pthread_mutex_lock(&lock);
        snprintf(stop_text, sizeof stop_text, "Stopped: present thread could not start");
        pthread_mutex_unlock(&lock);
        logln("%s", stop_text);
    }
    pthread_attr_destroy(&at);
}

JNIEXPORT void FN(nativePause)(JNIEnv *env, jclass c, jboolean p) {
    (void)env; (void)c;
    atomic_store(&paused, p ? 1 : 0);
    logln("pause %d", p ? 1 : 0);
}

JNIEXPORT void FN(nativeSetMaxFps)(JNIEnv *env, jclass c, jint fps) {
    (void)env; (void)c;
    atomic_store(&fps_cap, fps > 0 ? fps : 0);
    logln("max fps cap=%d", fps > 0 ? fps : 0);
}

JNIEXPORT jstring FN(nativeVulkanDriverSummary)(JNIEnv *env, jclass c) {
    char s[sizeof summary];
    (void)c;
    pthread_mutex_lock(&lock);
    snprintf(s, sizeof s, "%s", summary);
    pthread_mutex_unlock(&lock);
    return jstr(env, s);
}

JNIEXPORT void FN(nativeSetSurface)(JNIEnv *env, jclass c, jobject surface) {
    (void)env; (void)c;
    atomic_store(&has_surface, surface != NULL);
    logln("surface %s", surface ? "set" : "cleared");
}

JNIEXPORT void FN(nativePad)(JNIEnv *env, jclass c, jint user, jboolean send, jint buttons, jint lt,
                             jint rt, jint lx, jint ly, jint rx, jint ry) {
    (void)send;
    logln("pad user=%d buttons=0x%04X lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
          user, (unsigned)buttons, lt, rt, lx, ly, rx, ry);
    lt = lt < 0 ? 0 : lt > 255 ? 255 : lt;
    rt = rt < 0 ? 0 : rt > 255 ? 255 : rt;
    pthread_mutex_lock(&lock);
    int changed = lt != prev_lt || rt != prev_rt;
    prev_lt = lt; prev_rt = rt;
    pthread_mutex_unlock(&lock);
    if (!changed) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onRumble", "(III)V");
    if (!m) { (*env)->ExceptionClear(env); return; }
    (*env)->CallStaticVoidMethod(env, c, m, (jint)0, (jint)(lt * 257), (jint)(rt * 257));
}

JNIEXPORT void FN(nativeMouse)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint buttons, jint wheel) {
    (void)env; (void)c;
    logln("mouse x=%.3f y=%.3f buttons=%d wheel=%d", (double)x, (double)y, buttons, wheel);
}

JNIEXPORT void FN(nativeMouseDelta)(JNIEnv *env, jclass c, jint dx, jint dy) {
    (void)env; (void)c;
    logln("mouse delta dx=%d dy=%d", dx, dy);
}

JNIEXPORT void FN(nativeKey)(JNIEnv *env, jclass c, jint vk, jboolean state) {
    (void)env; (void)c;
    logln("key vk=0x%02X %s", (unsigned)vk, state ? "down" : "up");
}

JNIEXPORT jstring FN(nativeStatus)(JNIEnv *env, jclass c) {
    char s[sizeof stop_text + 64] = "";
    (void)c;
    pthread_mutex_lock(&lock);
    if (stop_text[0]) snprintf(s, sizeof s, "%s", stop_text);
    else if (atomic_load(&running))
        snprintf(s, sizeof s, "Running \xC2\xB7 %d frames presented%s%s", atomic_load(&presents),
                 atomic_load(&paused) ? " \xC2\xB7 paused" : "",
                 atomic_load(&has_surface) ? "" : " \xC2\xB7 no surface");
    pthread_mutex_unlock(&lock);
    return jstr(env, s);
}

JNIEXPORT jstring FN(nativeLogTail)(JNIEnv *env, jclass c) {
    char p[sizeof log_path], buf[TAIL_BYTES + 1] = "";
    (void)c;
    pthread_mutex_lock(&lock);
    snprintf(p, sizeof p, "%s", log_file ? log_path : "");
    pthread_mutex_unlock(&lock);
    FILE *f = p[0] ? fopen(p, "rb") : NULL;
    if (!f) return jstr(env, buf);
    fseek(f, 0, SEEK_END);
    long size = ftell(f), from = size > TAIL_BYTES ? size - TAIL_BYTES : 0;
    fseek(f, from, SEEK_SET);
    size_t n = fread(buf, 1, TAIL_BYTES, f);
    fclose(f);
    buf[n] = 0;
    char *s = buf, *nl = from > 0 ? strchr(buf, '\n') : NULL;
    if (nl) s = nl + 1;   /* drop the cut first line */
    int lines = 0;
    for (char *q = buf + n; q > s; q--)   /* keep the last TAIL_LINES lines */
        if (q[-1] == '\n' && q != buf + n && ++lines == TAIL_LINES) { s = q; break; }
    return jstr(env, s);
}

JNIEXPORT void FN(nativeSetEnv)(JNIEnv *env, jclass c, jstring name, jstring value) {
    char k[256], v[PATH_LEN];
    (void)c;
    if (!jcopy(env, name, k, sizeof k) || !k[0] || strchr(k, '=')) return;
    jcopy(env, value, v, sizeof v);
    setenv(k, v, 1);
}

JNIEXPORT jint FN(nativePresentCount)(JNIEnv *env, jclass c) {
    (void)env; (void)c;
    return atomic_load(&presents);
}
