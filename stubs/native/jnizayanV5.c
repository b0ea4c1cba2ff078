/*
 * Stand-in for the vendor's native RTP/codec library libjnizayanV5.so, loaded by
 * com.selsafen.sip.media.RtpPlayer (the original is not available). It frames RTP (12-byte
 * header) and codes G.711 mu-law for payload 0; another codec codes nothing. The cipher modes
 * pass audio through unchanged. senddtmf is not provided (the app never calls it).
 */
#include <jni.h>
#include <stdint.h>

#define SESSIONS 16
#define HEADER 12

static struct session {
    int used, codec;
    uint16_t seq;
    uint32_t ts, ssrc;
} sessions[SESSIONS];

static struct session *session(jint handle)
{
    if (handle < 1 || handle > SESSIONS || !sessions[handle - 1].used) return 0;
    return &sessions[handle - 1];
}

static uint8_t ulaw_encode(int s)
{
    int sign = 0, exp = 7, mant;
    if (s < 0) { s = -s; sign = 0x80; }
    if (s > 32635) s = 32635;
    s += 0x84;
    while (exp > 0 && !(s & (0x4000 >> (7 - exp)))) exp--;
    mant = (s >> (exp + 3)) & 0x0f;
    return (uint8_t)~(sign | (exp << 4) | mant);
}

static short ulaw_decode(uint8_t u)
{
    int s;
    u = ~u;
    s = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
    return (short)((u & 0x80) ? -s : s);
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_y(JNIEnv *env, jclass cls,
    jshort codecNumber, jshort payloadType, jbyte cipherMode, jbyte vad, jint localPort,
    jint flags, jstring mediaIp)
{
    for (int i = 0; i < SESSIONS; i++) {
        if (sessions[i].used) continue;
        sessions[i].used = 1;
        sessions[i].codec = codecNumber;
        sessions[i].seq = (uint16_t)(localPort * 7 + i);
        sessions[i].ts = (uint32_t)localPort * 160u;
        sessions[i].ssrc = 0x5e1a0000u ^ ((uint32_t)localPort << 4) ^ (uint32_t)(i + 1);
        return i + 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_c(JNIEnv *env, jclass cls, jint handle)
{
    struct session *s = session(handle);
    if (!s) return -1;
    s->used = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_m(JNIEnv *env, jclass cls, jint handle,
    jshortArray lin, jint offset, jbyteArray buf, jint size, jint mode, jint flags)
{
    struct session *s = session(handle);
    if (!s || s->codec != 0 || size <= 0 || offset < 0
        || offset + size > (*env)->GetArrayLength(env, lin)
        || HEADER + size > (*env)->GetArrayLength(env, buf)) return 0;
    jshort *in = (*env)->GetShortArrayElements(env, lin, 0);
    jbyte *out = (*env)->GetByteArrayElements(env, buf, 0);
    s->seq++;
    s->ts += (uint32_t)size;
    out[0] = (jbyte)0x80;
    out[1] = (jbyte)(s->codec & 0x7f);
    out[2] = (jbyte)(s->seq >> 8);   out[3] = (jbyte)s->seq;
    out[4] = (jbyte)(s->ts >> 24);   out[5] = (jbyte)(s->ts >> 16);
    out[6] = (jbyte)(s->ts >> 8);    out[7] = (jbyte)s->ts;
    out[8] = (jbyte)(s->ssrc >> 24); out[9] = (jbyte)(s->ssrc >> 16);
    out[10] = (jbyte)(s->ssrc >> 8); out[11] = (jbyte)s->ssrc;
    for (int i = 0; i < size; i++) out[HEADER + i] = (jbyte)ulaw_encode(in[offset + i]);
    (*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, buf, out, 0);
    return HEADER + size;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_M(JNIEnv *env, jclass cls, jint handle,
    jbyteArray buf, jshortArray lin, jint codecAndSize)
{
    int codec = (codecAndSize >> 16) & 0xffff, n = (codecAndSize & 0xffff) - HEADER;
    if (!session(handle) || codec != 0 || n <= 0
        || HEADER + n > (*env)->GetArrayLength(env, buf)) return 0;
    if (n > (*env)->GetArrayLength(env, lin)) n = (*env)->GetArrayLength(env, lin);
    jbyte *in = (*env)->GetByteArrayElements(env, buf, 0);
    jshort *out = (*env)->GetShortArrayElements(env, lin, 0);
    if ((in[1] & 0x7f) != codec) n = 0;
    for (int i = 0; i < n; i++) out[i] = ulaw_decode((uint8_t)in[HEADER + i]);
    (*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, lin, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_p(JNIEnv *env, jclass cls, jobject context,
    jshortArray key)
{
    jshort k[48];
    for (int i = 0; i < 48; i++) k[i] = (jshort)((i * 7919 + 1021) & 0x7fff);
    (*env)->SetShortArrayRegion(env, key, 0, 48, k);
    return 0;
}
