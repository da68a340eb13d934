/*
 * JNI bindings to the native core library, loaded once when the class initializes. create returns
 * a handle that every other call takes; the service treats zero from create as failure and nonzero
 * int status codes as errors.
 */
package com.galtavia.flyair.tunnel;

public final class NativeCore {
    public static final NativeCore INSTANCE = new NativeCore();

    static {
        // Class initialization fails if the library cannot be loaded.
        System.loadLibrary("flyair_client_lib");
    }

    public final native int clearConnections(long handle);

    public final native byte[] connectionsJson(long handle);

    public final native long create();

    public final native int destroy(long handle);

    public final native int ffiApiVersion();

    public final native int initialize(long handle, byte[] configuration);

    public final native long receiveTunPacket(long handle, byte[] buffer, int length);

    public final native int reload(long handle, byte[] configuration);

    public final native int start(long handle);

    public final native int stop(long handle);

    public final native int submitTunPacket(long handle, byte[] packet);

    public final native byte[] trafficJson(long handle);
}
