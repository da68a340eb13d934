/*
 * Plain stand-in for the app's native proxy core (libflyair_client_lib), written for the
 * tests and the example; it is not the real core. It computes its answers from the calls
 * and packets it gets: no remote side, nothing is forwarded and nothing comes back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CORES 16
#define MAX_CONNS 256
#define FN(name) JNICALL Java_com_galtavia_flyair_tunnel_NativeCore_##name

typedef struct { int proto, port; uint32_t dst; long long up; } conn_t;
typedef struct {
    int used, inited, started, nconn;
    unsigned gen;
    unsigned char *cfg;
    long long up, slot, slot_bytes, prev_bytes;
    conn_t conns[MAX_CONNS];
} core_t;

static core_t cores[MAX_CORES];
static unsigned next_gen = 1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* Handle = generation << 8 | (index + 1), so a destroyed handle never comes back to life. */
static core_t *lookup(jlong h) {
    long long i = (h & 0xff) - 1;
    if (h <= 0 || i < 0 || i >= MAX_CORES) return NULL;
    core_t *c = &cores[i];
    return c->used && c->gen == (unsigned)((unsigned long long)h >> 8) ? c : NULL;
}

static long long now_sec(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec;
}

static void roll(core_t *c) {
    long long s = now_sec();
    if (s == c->slot) return;
    c->prev_bytes = s == c->slot + 1 ? c->slot_bytes : 0;
    c->slot_bytes = 0;
    c->slot = s;
}

static jbyteArray to_bytes(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    jsize n = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
    return a;
}

JNIEXPORT jint FN(ffiApiVersion)(JNIEnv *env, jobject self) { return 3; }

JNIEXPORT jlong FN(create)(JNIEnv *env, jobject self) {
    jlong h = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX_CORES; i++) {
        if (cores[i].used) continue;
        memset(&cores[i], 0, sizeof cores[i]);
        cores[i].used = 1;
        if (!(cores[i].gen = next_gen++)) cores[i].gen = next_gen++;
        h = ((jlong)cores[i].gen << 8) | (i + 1);
        break;
    }
    pthread_mutex_unlock(&mu);
    return h;
}

JNIEXPORT jint FN(destroy)(JNIEnv *env, jobject self, jlong h) {
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c) { free(c->cfg); c->cfg = NULL; c->used = c->started = 0; pthread_cond_broadcast(&cv); }
    pthread_mutex_unlock(&mu);
    return c ? 0 : -1;
}

static jint set_config(JNIEnv *env, jlong h, jbyteArray cfg) {
    jsize n = cfg ? (*env)->GetArrayLength(env, cfg) : 0;
    if (n <= 0) return -1;
    unsigned char *copy = malloc((size_t)n);
    if (!copy) return -1;
    (*env)->GetByteArrayRegion(env, cfg, 0, n, (jbyte *)copy);
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c) { free(c->cfg); c->cfg = copy; c->inited = 1; }
    pthread_mutex_unlock(&mu);
    if (!c) free(copy);
    return c ? 0 : -1;
}

JNIEXPORT jint FN(initialize)(JNIEnv *env, jobject self, jlong h, jbyteArray cfg) { return set_config(env, h, cfg); }
JNIEXPORT jint FN(reload)(JNIEnv *env, jobject self, jlong h, jbyteArray cfg) { return set_config(env, h, cfg); }

static jint set_started(jlong h, int on) {
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    jint r = c && (!on || c->inited) ? 0 : -1;
    if (r == 0) { c->started = on; pthread_cond_broadcast(&cv); }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint FN(start)(JNIEnv *env, jobject self, jlong h) { return set_started(h, 1); }
JNIEXPORT jint FN(stop)(JNIEnv *env, jobject self, jlong h) { return set_started(h, 0); }

JNIEXPORT jint FN(submitTunPacket)(JNIEnv *env, jobject self, jlong h, jbyteArray pkt) {
    unsigned char b[64];
    jsize n = pkt ? (*env)->GetArrayLength(env, pkt) : 0;
    if (!pkt) return -1;
    (*env)->GetByteArrayRegion(env, pkt, 0, n < 64 ? n : 64, (jbyte *)b);
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c) {
        roll(c);
        c->up += n;
        c->slot_bytes += n;
        if (n >= 20 && (b[0] >> 4) == 4) {
            int proto = b[9], ihl = (b[0] & 0x0f) * 4, port = 0;
            uint32_t dst = (uint32_t)b[16] << 24 | (uint32_t)b[17] << 16 | (uint32_t)b[18] << 8 | b[19];
            if ((proto == 6 || proto == 17) && ihl + 4 <= (n < 64 ? n : 64)) port = b[ihl + 2] << 8 | b[ihl + 3];
            int i = 0;
            while (i < c->nconn && !(c->conns[i].proto == proto && c->conns[i].dst == dst && c->conns[i].port == port)) i++;
            if (i == c->nconn && i < MAX_CONNS) c->conns[c->nconn++] = (conn_t){proto, port, dst, 0};
            if (i < c->nconn) c->conns[i].up += n;
        }
    }
    pthread_mutex_unlock(&mu);
    return c ? 0 : -1;
}

JNIEXPORT jlong FN(receiveTunPacket)(JNIEnv *env, jobject self, jlong h, jbyteArray buf, jint len) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_nsec += 50 * 1000000L;
    if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c && c->started) pthread_cond_timedwait(&cv, &mu, &until); /* releases the mutex while waiting */
    c = lookup(h);
    jlong r = c && c->started ? 0 : -1;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jbyteArray FN(trafficJson)(JNIEnv *env, jobject self, jlong h) {
    char s[160];
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c) {
        roll(c);
        long long speed = c->slot_bytes > c->prev_bytes ? c->slot_bytes : c->prev_bytes;
        snprintf(s, sizeof s, "{\"upload_bytes\":%lld,\"download_bytes\":0,\"upload_speed_bps\":%lld,\"download_speed_bps\":0}",
                 c->up, speed);
    }
    pthread_mutex_unlock(&mu);
    return c ? to_bytes(env, s) : NULL;
}

JNIEXPORT jbyteArray FN(connectionsJson)(JNIEnv *env, jobject self, jlong h) {
    char *s = NULL;
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c && (s = malloc((size_t)c->nconn * 128 + 3))) {
        size_t o = 0;
        s[o++] = '[';
        for (int i = 0; i < c->nconn; i++) {
            conn_t *k = &c->conns[i];
            char p[12];
            snprintf(p, sizeof p, "%d", k->proto);
            o += (size_t)sprintf(s + o, "%s{\"protocol\":\"%s\",\"destination\":\"%u.%u.%u.%u\",\"port\":%d,\"upload_bytes\":%lld}",
                                 i ? "," : "", k->proto == 6 ? "tcp" : k->proto == 17 ? "udp" : p,
                                 k->dst >> 24, k->dst >> 16 & 255, k->dst >> 8 & 255, k->dst & 255, k->port, k->up);
        }
        s[o++] = ']';
        s[o] = 0;
    }
    pthread_mutex_unlock(&mu);
    jbyteArray a = to_bytes(env, s);
    free(s);
    return a;
}

JNIEXPORT jint FN(clearConnections)(JNIEnv *env, jobject self, jlong h) {
    pthread_mutex_lock(&mu);
    core_t *c = lookup(h);
    if (c) c->nconn = 0;
    pthread_mutex_unlock(&mu);
    return c ? 0 : -1;
}
