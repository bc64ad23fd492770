/*
 * Stand-in for the native proxy engine libleafandroid, which is not to be had here. It keeps the
 * engine's JNI surface for SimpleVpnService: it reads tun-fd and logoutput from the [General]
 * section of the config, logs to that file, opens one socket and hands it to the Java method named
 * through setProtectSocketCallback, reports running until stopLeaf(), then closes the tun fd.
 * It proxies nothing.
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int running = 0;
static int stop_requested = 0;
static char protect_method[256] = "";

/* Copies the value of "key = value" in the [General] section into out; returns 0 if absent. */
static int config_value(const char *config, const char *key, char *out, size_t size) {
    int general = 0;
    const char *line = config;
    while (line && *line) {
        const char *end = strchr(line, '\n');
        size_t len = end ? (size_t) (end - line) : strlen(line);
        while (len > 0 && (line[len - 1] == '\r' || line[len - 1] == ' ')) len--;
        while (len > 0 && *line == ' ') { line++; len--; }
        if (len > 0 && *line == '[') {
            general = len == 9 && strncmp(line, "[General]", 9) == 0;
        } else if (general) {
            const char *eq = memchr(line, '=', len);
            size_t key_len = eq ? (size_t) (eq - line) : 0;
            while (key_len > 0 && line[key_len - 1] == ' ') key_len--;
            if (eq && key_len == strlen(key) && strncmp(line, key, key_len) == 0) {
                const char *value = eq + 1;
                while (value < line + len && *value == ' ') value++;
                size_t value_len = (size_t) (line + len - value);
                if (value_len >= size) value_len = size - 1;
                memcpy(out, value, value_len);
                out[value_len] = '\0';
                return 1;
            }
        }
        line = end ? end + 1 : NULL;
    }
    return 0;
}

static void set_running(int value) {
    pthread_mutex_lock(&lock);
    running = value;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_leaf_and_aleaf_SimpleVpnService_setProtectSocketCallback(JNIEnv *env, jobject self, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    snprintf(protect_method, sizeof protect_method, "%s", chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNICALL
Java_com_leaf_and_aleaf_SimpleVpnService_runLeaf(JNIEnv *env, jobject self, jstring jconfig) {
    const char *config = (*env)->GetStringUTFChars(env, jconfig, NULL);
    char fd_text[32], log_path[1024] = "";
    int has_fd = config_value(config, "tun-fd", fd_text, sizeof fd_text);
    config_value(config, "logoutput", log_path, sizeof log_path);
    (*env)->ReleaseStringUTFChars(env, jconfig, config);

    char *rest;
    long tun_fd = has_fd ? strtol(fd_text, &rest, 10) : -1;
    if (!has_fd || *rest != '\0' || tun_fd < 0 || fcntl((int) tun_fd, F_GETFD) == -1) {
        return 1;
    }
    pthread_mutex_lock(&lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);

    FILE *log = log_path[0] ? fopen(log_path, "a") : NULL;
    if (log) {
        fprintf(log, "leaf started on tun fd %ld\n", tun_fd);
        fflush(log);
    }

    int sock = socket(AF_INET, SOCK_DGRAM, 0);
    char method[256];
    pthread_mutex_lock(&lock);
    snprintf(method, sizeof method, "%s", protect_method);
    pthread_mutex_unlock(&lock);
    if (sock >= 0 && method[0]) {
        jclass cls = (*env)->GetObjectClass(env, self);
        jmethodID protect = (*env)->GetMethodID(env, cls, method, "(I)Z");
        if (protect) {
            jboolean kept = (*env)->CallBooleanMethod(env, self, protect, sock);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            if (log) fprintf(log, "%s(%d) = %s\n", method, sock, kept ? "true" : "false");
        } else {
            (*env)->ExceptionClear(env);
            if (log) fprintf(log, "no method %s(int)\n", method);
        }
        if (log) fflush(log);
    }

    pthread_mutex_lock(&lock);
    running = 1;
    pthread_cond_broadcast(&changed);
    while (!stop_requested) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);

    if (sock >= 0) close(sock);
    close((int) tun_fd);
    if (log) {
        fprintf(log, "leaf stopped\n");
        fclose(log);
    }
    set_running(0);
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_leaf_and_aleaf_SimpleVpnService_isLeafRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int value = running;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_leaf_and_aleaf_SimpleVpnService_stopLeaf(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int was_running = running;
    stop_requested = 1;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return was_running ? JNI_TRUE : JNI_FALSE;
}
