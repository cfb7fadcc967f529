package tv.parent.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cnative.tv.TvCoreActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/** NativeMedia driven through its callbacks as the native engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {

    private ActivityController<NativeMedia> mController;
    private NativeMedia mActivity;
    /** What the decoder was given, one entry a queued input buffer. */
    private final List<ByteBuffer> mDecoded = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            mDecoded.add(ByteBuffer.allocate(in.remaining()).put(in.duplicate()).flip());
            out.put(in);
        }));
        mController = Robolectric.buildActivity(NativeMedia.class).setup();
        mActivity = mController.get();
    }

    private static ByteBuffer nal(int... bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        for (int b : bytes)
            buffer.put((byte) b);
        buffer.flip();
        return buffer;
    }

    private boolean setType(int width, int height) {
        return mActivity.onSetMediaType("video/avc", width, height, nal(0, 0, 0, 1, 0x67, 1), nal(0, 0, 0, 1, 0x68, 2));
    }

    private FrameLayout root() {
        return (FrameLayout) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SurfaceView surfaceView() {
        return (SurfaceView) root().getChildAt(0);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("NativeMedia").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void startShowsSurfaceAndOpensEngineScreen() {
        assertEquals(Color.BLACK, ((ColorDrawable) root().getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root().getLayoutParams().height);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) surfaceView().getLayoutParams()).gravity);
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(TvCoreActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
    }

    @Test
    public void recreatedFromSavedStateFinishes() {
        shadowOf(mActivity).getNextStartedActivityForResult();
        NativeMedia recreated = Robolectric.buildActivity(NativeMedia.class).setup(new Bundle()).get();
        assertTrue(recreated.isFinishing());
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
    }

    @Test
    public void setMediaTypeStartsDecoderThatReportsItsFormat() {
        assertTrue(setType(320, 240));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, mActivity.getRequestedOrientation());
        assertEquals(10, mActivity.onGetInputQueueSize());
        assertTrue(logged("detected new format: MimeType is video/avc"));
        assertTrue(logged("width=320"));
    }

    @Test
    public void sendSampleHandsEachNalUnitToDecoder() {
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 9), 0, 0));
        setType(320, 240);
        ByteBuffer first = nal(0, 0, 0, 1, 0x65, 1);
        assertTrue(mActivity.onSendSample(first, 0, 0));
        // The first frame is rewound and judged by popSample, the next one is consumed.
        assertEquals(6, first.remaining());
        ByteBuffer second = nal(0, 0, 0, 1, 0x41, 2);
        assertTrue(mActivity.onSendSample(second, 40000, 0));
        assertEquals(0, second.remaining());
        assertEquals(List.of(nal(0, 0, 0, 1, 0x65, 1), nal(0, 0, 0, 1, 0x41, 2)), mDecoded);
    }

    @Test
    public void decoderStatusForEngine() {
        assertEquals(0, mActivity.onGetInputQueueSize());
        assertEquals(0, mActivity.onGetOutputQueueSize());
        assertEquals(-1, mActivity.onGetOutputTime());
        setType(320, 240);
        mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0);
        assertEquals(10, mActivity.onGetInputQueueSize());
        assertEquals(0, mActivity.onGetOutputQueueSize());
        assertEquals(-1, mActivity.onGetOutputTime());
    }

    @Test
    public void newMediaTypeSwitchesDecoderAtNextSample() {
        setType(320, 240);
        mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0);
        mActivity.onSetNewMediaType("video/avc", 640, 480, nal(0, 0, 0, 1, 0x67, 3), nal(0, 0, 0, 1, 0x68, 4));
        assertFalse(logged("width=640"));
        ByteBuffer sample = nal(0, 0, 0, 1, 0x65, 5);
        assertTrue(mActivity.onSendSample(sample, 40000, 0));
        assertTrue(logged("width=640"));
        assertEquals(0, sample.remaining());
        assertEquals(nal(0, 0, 0, 1, 0x65, 5), mDecoded.get(mDecoded.size() - 1));
        assertTrue(mActivity.onSendSample(nal(0, 0, 0, 1, 0x41, 6), 80000, 0));
        assertEquals(3, mDecoded.size());

        // With no surface for the new decoder the sample is refused, but later types still play.
        ShadowDisplaySurfaceView.DisplaySurfaceHolder holder = (ShadowDisplaySurfaceView.DisplaySurfaceHolder) surfaceView().getHolder();
        Surface surface = holder.mSurface;
        holder.mSurface = null;
        mActivity.onSetNewMediaType("video/avc", 320, 240, nal(0, 0, 0, 1, 0x67, 7), nal(0, 0, 0, 1, 0x68, 8));
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 9), 120000, 0));
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x41, 10), 160000, 0));
        holder.mSurface = surface;
        assertTrue(setType(320, 240));
    }

    @Test
    public void closeMediaCodecDropsDecoderAndPendingSwitch() throws InterruptedException {
        setType(320, 240);
        mActivity.onSetNewMediaType("video/avc", 640, 480, nal(0, 0, 0, 1, 0x67, 3), nal(0, 0, 0, 1, 0x68, 4));
        SurfaceView before = surfaceView();
        mActivity.onCloseMediaCodec();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, mActivity.getRequestedOrientation());
        assertNotSame(before, surfaceView());
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0));
        assertEquals(0, mActivity.onGetInputQueueSize());

        assertTrue(setType(320, 240));
        assertTrue(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0));
        assertFalse(logged("Performing new type"));

        // The engine's thread starts a stream and it is closed before the UI thread sets the
        // decoder's format listener; the next stream still starts.
        Thread engine = new Thread(() -> setType(320, 240));
        engine.start();
        engine.join();
        mActivity.onCloseMediaCodec();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setType(320, 240));
    }

    @Test
    public void surfaceSizeFitsRotationAndIgnoresEmptySize() {
        mActivity.onSetSurfaceSize(640, 360, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(Gravity.CENTER, params.gravity);

        mActivity.onSetSurfaceSize(1920, 1080, 90);
        params = (FrameLayout.LayoutParams) surfaceView().getLayoutParams();
        assertEquals(1080, params.width);
        assertEquals(607, params.height);

        mActivity.onSetSurfaceSize(0, 100, 0);
        assertEquals(1080, surfaceView().getLayoutParams().width);
    }

    @Test
    public void brightnessSetsWindowScreenBrightness() {
        mActivity.onSetBrightness(30);
        assertEquals(0.3f, mActivity.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void engineErrorRefusesTypeAndSamples() {
        assertTrue(setType(320, 240));
        mActivity.error();
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0));
        assertFalse(setType(320, 240));
    }

    @Test
    public void destroyReleasesDecoder() {
        setType(320, 240);
        mController.destroy();
        assertEquals(0, mActivity.onGetInputQueueSize());
        assertFalse(mActivity.onSendSample(nal(0, 0, 0, 1, 0x65, 1), 0, 0));
    }
}
