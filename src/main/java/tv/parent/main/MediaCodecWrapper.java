package tv.parent.main;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Wraps a {@link MediaCodec} decoder in synchronous mode: it holds the free input buffers and the
 * decoded output buffers that it has dequeued, so that samples can be written and decoded output
 * peeked at and released one at a time.
 */
public class MediaCodecWrapper {

    /**
     * Told when the decoder reports a new output format.
     */
    public interface OutputFormatChangedListener {
        void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat);
    }

    private final MediaCodec mDecoder;

    /**
     * Indices of the input buffers that are free to be filled.
     */
    private final Queue<Integer> mAvailableInputBuffers = new LinkedList<Integer>();
    /**
     * Indices of the decoded output buffers, oldest first, and their infos.
     */
    private final Queue<Integer> mAvailableOutputBuffers = new LinkedList<Integer>();
    private final Queue<MediaCodec.BufferInfo> mOutputBufferInfo = new LinkedList<MediaCodec.BufferInfo>();

    private OutputFormatChangedListener mOutputFormatChangedListener = null;
    private Handler mOutputFormatChangedHandler = null;

    private MediaCodecWrapper(MediaCodec decoder) {
        mDecoder = decoder;
        mDecoder.start();
    }

    /**
     * Creates and starts a decoder for the format's MIME type that renders into the surface, or
     * returns null when no decoder can be made for it.
     */
    public static MediaCodecWrapper fromVideoFormat(MediaFormat format, Surface surface) {
        try {
            MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            return new MediaCodecWrapper(decoder);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void setOutputFormatChangedListener(OutputFormatChangedListener listener, Handler handler) {
        mOutputFormatChangedListener = listener;
        mOutputFormatChangedHandler = handler;
    }

    /**
     * Copies the bytes left in the input buffer into a free decoder input buffer, consuming them,
     * and queues it. Returns false when no input buffer is free.
     */
    public synchronized boolean writeSample(ByteBuffer input, MediaCodec.CryptoInfo crypto, long presentationTimeUs, int flags) {
        update();
        if (mAvailableInputBuffers.isEmpty())
            return false;
        int index = mAvailableInputBuffers.remove();
        ByteBuffer buffer = mDecoder.getInputBuffer(index);
        int size = input.remaining();
        buffer.clear();
        buffer.put(input);
        if (null == crypto)
            mDecoder.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        else
            mDecoder.queueSecureInputBuffer(index, 0, crypto, presentationTimeUs, flags);
        return true;
    }

    /**
     * Fills the info of the oldest decoded output buffer, which stays held. Returns false when
     * there is none.
     */
    public synchronized boolean peekSample(MediaCodec.BufferInfo info) {
        update();
        MediaCodec.BufferInfo oldest = mOutputBufferInfo.peek();
        if (null == oldest)
            return false;
        info.set(oldest.offset, oldest.size, oldest.presentationTimeUs, oldest.flags);
        return true;
    }

    /**
     * Releases the oldest decoded output buffer to the decoder, rendering it into the surface when
     * asked. Returns false when there is none.
     */
    public synchronized boolean popSample(boolean render) {
        update();
        if (mAvailableOutputBuffers.isEmpty())
            return false;
        mOutputBufferInfo.remove();
        mDecoder.releaseOutputBuffer(mAvailableOutputBuffers.remove(), render);
        return true;
    }

    public synchronized int getInputQueueSize() {
        update();
        return mAvailableInputBuffers.size();
    }

    public synchronized int getOutputQueueSize() {
        update();
        return mAvailableOutputBuffers.size();
    }

    public synchronized void stopAndRelease() {
        mDecoder.stop();
        mDecoder.release();
    }

    /**
     * Takes every free input buffer and every decoded output buffer that the decoder has ready,
     * without waiting, and tells the listener of a new output format.
     */
    private void update() {
        int index;
        while ((index = mDecoder.dequeueInputBuffer(0)) >= 0)
            mAvailableInputBuffers.add(index);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while ((index = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                notifyOutputFormatChanged(mDecoder.getOutputFormat());
            } else if (index >= 0) {
                mAvailableOutputBuffers.add(index);
                mOutputBufferInfo.add(info);
                info = new MediaCodec.BufferInfo();
            }
        }
    }

    private void notifyOutputFormatChanged(final MediaFormat newFormat) {
        final OutputFormatChangedListener listener = mOutputFormatChangedListener;
        if (null == listener)
            return;
        if (null == mOutputFormatChangedHandler) {
            listener.outputFormatChanged(this, newFormat);
        } else {
            mOutputFormatChangedHandler.post(new Runnable() {
                public void run() {
                    listener.outputFormatChanged(MediaCodecWrapper.this, newFormat);
                }
            });
        }
    }
}
