package tv.parent.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decoder wrapper's buffer queues and its format-change notice, which NativeMedia relies on. */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecWrapperTest {

    private static MediaCodecWrapper decoder() {
        MediaCodecWrapper wrapper = MediaCodecWrapper.fromVideoFormat(MediaFormat.createVideoFormat("video/avc", 320, 240), null);
        assertNotNull(wrapper);
        return wrapper;
    }

    private static long peekTime(MediaCodecWrapper wrapper) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        return wrapper.peekSample(info) ? info.presentationTimeUs : -1;
    }

    @Test
    public void inputsFillUpAndOutputsLeaveOldestFirst() {
        MediaCodecWrapper wrapper = decoder();
        for (int i = 0; i < 10; i++)
            assertTrue(wrapper.writeSample(ByteBuffer.wrap(new byte[] {1, 2, 3}), null, i * 1000, 0));
        ByteBuffer refused = ByteBuffer.wrap(new byte[] {4});
        assertFalse(wrapper.writeSample(refused, null, 10000, 0));
        assertEquals(1, refused.remaining());
        assertEquals(0, wrapper.getInputQueueSize());
        assertEquals(10, wrapper.getOutputQueueSize());

        assertEquals(0, peekTime(wrapper));
        assertEquals(0, peekTime(wrapper));
        assertTrue(wrapper.popSample(false));
        assertEquals(1000, peekTime(wrapper));
        assertEquals(9, wrapper.getOutputQueueSize());
        assertEquals(1, wrapper.getInputQueueSize());
        while (wrapper.popSample(true))
            ;
        assertEquals(-1, peekTime(wrapper));
        assertEquals(10, wrapper.getInputQueueSize());
        wrapper.stopAndRelease();
    }

    @Test
    public void formatChangeGoesThroughGivenHandler() {
        MediaCodecWrapper wrapper = decoder();
        List<MediaFormat> formats = new ArrayList<>();
        wrapper.setOutputFormatChangedListener((sender, format) -> formats.add(format), new Handler(Looper.getMainLooper()));
        wrapper.getOutputQueueSize();
        assertTrue(formats.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, formats.size());
        assertEquals(320, formats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        wrapper.stopAndRelease();
    }
}
