/*
 * Declares the native RTP functions used by the media classes; the static block loads the
 * jnizayanV5 library when the class is first initialized, and if that load fails the class cannot
 * be used.
 */
package com.selsafen.sip.media;

public class RtpPlayer {
    static {
        System.loadLibrary("jnizayanV5");
    }

    public static native int c(int handle);

    public static native int m(int handle, short[] lin, int offset, byte[] buf, int size, int mode, int flags);

    public static native int M(int handle, byte[] buf, short[] lin, int codecAndSize);

    public static native int y(short codecNumber, short payloadType, byte cipherMode, byte vad, int localPort, int flags, String mediaIp);

    public static native int senddtmf(int handle, char digit, char mode, byte volume, byte count);

    public static native int senddtmf(int handle, int num, short length, char lastBit , byte volume, byte cnt);

    public static native int p(Object context, short[] key);
}
