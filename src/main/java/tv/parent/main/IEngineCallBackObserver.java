package tv.parent.main;

import java.nio.ByteBuffer;

/**
 * Callbacks from the native engine: the video stream it receives and the state it asks for.
 */
public interface IEngineCallBackObserver {

    boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);

    void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps);

    boolean onSendSample(ByteBuffer Buff, long time, int flags);

    int onGetInputQueueSize();

    int onGetOutputQueueSize();

    long onGetOutputTime();

    void onCloseMediaCodec();

    void onSetSurfaceSize(int width, int height, int rotation);

    void onSetBrightness(int percent);

    void error();
}
