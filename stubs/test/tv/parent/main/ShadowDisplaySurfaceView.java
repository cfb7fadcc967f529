package tv.parent.main;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display: Robolectric's SurfaceView holder hands out no Surface, so
 * this shadow's holder gives each SurfaceView a real Surface for the decoder to render into.
 * It is registered for every test in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    private final DisplaySurfaceHolder mHolder = new DisplaySurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    /** The display lets go of a SurfaceView's surface when the view leaves the window. */
    @Implementation
    protected void onDetachedFromWindow() {
        mHolder.mSurface.release();
    }

    static class DisplaySurfaceHolder extends FakeSurfaceHolder {
        Surface mSurface = new Surface(new SurfaceTexture(false));

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }
}
