/*
 * Shows decoded video for a native engine: the class registers itself as the engine's callback
 * observer, starts TvCoreActivity, and then answers calls for media type, samples, queue sizes,
 * surface size and brightness. onSetMediaType builds a MediaFormat from SPS and PPS and creates a
 * decoder on the SurfaceView's surface. onSendSample feeds each buffer to that decoder and pops
 * output, retrying for up to 500 ms. A mid-stream type change is only recorded by
 * onSetNewMediaType; the next onSendSample swaps the decoder and replays the queued frames.
 * Decoder state is guarded by mLock and view state by mViewLock, view work is posted with
 * runOnUiThread, and any caught Throwable latches mIsErrorState.
 */
package tv.parent.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cnative.tv.TvCoreActivity;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
* Main class of the application.
* 
* The main responsibility of this class is to receive the NALs and push
* them to the decoder.
*/
public class NativeMedia extends Activity implements IEngineCallBackObserver, MediaCodecWrapper.OutputFormatChangedListener {

    static {
        // Runs once when the class is initialized, so the native setCallBack and removeCallBack
        // are bound before onCreate can call them.
        System.loadLibrary("main");
    }

	/**
	 * Black full-screen container for the surface view; each initView call builds a new one and
	 * makes it the content view.
	 */
	private FrameLayout mFrameLayout;
    private SurfaceView mSurfaceView;
    /**
     * initView sets this to wrap-content and centered; onSetSurfaceSize replaces it with an
     * explicit pixel size that is applied on the UI thread.
     */
    private FrameLayout.LayoutParams mSurfaceParams;
    private SurfaceHolder mSurfaceHolder;

    /**
     * The {@link MediaCodec} that is used to decode the stream.
     */
    private MediaCodecWrapper mCodecWrapper = null;
    
    /**
     * The last video format that is used to config the decoder.
     */
    private MediaFormat mFormat = null;
    /**
     * New type of video frames
     */
    private MediaFormat mNewFormat = null;
    
    /**
     * Stored frames of new type
     */
    private Queue<Frame> mNewFrameQueue = new LinkedList<Frame>();
    
    /**
     * Written by onSetBrightness as percent divided by 100, then read later by the runnable on the
     * UI thread.
     */
    private float mBrightness = 0.5f;
    /**
     * Latched flag: every assignment sets it to true, so once any handler catches a Throwable,
     * onSetMediaType and onSendSample return false for the rest of this activity's life.
     */
    private boolean mIsErrorState = false;
    
    /**
     * Guards the decoder, both formats, the pending frame queue and mFirstFrame. Where both locks
     * are held, this one is taken first. The lock is reentrant, so the nested calls made by
     * SendSampleNewType, clearNewType and onDestroy on the same thread do not block.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();
    /**
     * Guards the surface view and its layout params; onSetMediaType and SendSampleNewType read the
     * surface under its read lock while they hold mLock.
     */
    private ReadWriteLock mViewLock = new ReentrantReadWriteLock();
    
    /**
     * Pairs a sample buffer with its presentation time while the frame waits for a decoder switch;
     * the buffer is stored by reference.
     */
    class Frame 
    {
    	Frame(ByteBuffer Buff, long time)
    	{
    		mBuffer = Buff;
    		mTimeStampUs = time;
    	}
    	
    	public ByteBuffer mBuffer;
    	public long mTimeStampUs;
    }
    
    /**
     * Starts TvCoreActivity with request code 1, the same code that onCreate passes to
     * finishActivity when the activity is recreated.
     */
    private Intent mIntent = null;
    
    /**
     * Set to true whenever onSetMediaType creates a decoder, and cleared at the end of the next
     * onSendSample; while true, that call keeps resubmitting the same buffer until the decoder
     * pops output.
     */
    private boolean mFirstFrame = true; 
    
    /**
     * Registers the observer for callbacks from the native engine.
     */
    public static native void setCallBack(IEngineCallBackObserver observer);
	public static native void removeCallBack();
    
	/**
	 * Called from onSendSample while a pending format exists: it queues the frame, releases the
	 * current decoder, creates one for mNewFormat, and replays every queued frame through
	 * onSendSample on the same thread.
	 */
	private void SendSampleNewType(ByteBuffer Buff, long time)
	{
	    mLock.writeLock().lock();
	    try
	    {
	        
	        // With no decoder the frame is dropped, and the pending format and the queue are left
	        // unchanged.
	        if (null == mCodecWrapper)
	            return;
	        // The current frame joins the queue, so it is replayed on the new decoder after any
	        // frames that arrived earlier.
	        mNewFrameQueue.add(new Frame(Buff, time));
	        
	        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        mCodecWrapper.peekSample(info);
	        Log.d(TAG, String.format("SendSampleNewType: queues` sizes: %d/%d, time %d", 
	                mCodecWrapper.getInputQueueSize(),
	                mCodecWrapper.getOutputQueueSize(), time
	                ));
	        
	        // Free old decoder
	        mCodecWrapper.stopAndRelease();
	        mCodecWrapper = null;
	        
	        Log.d(TAG, String.format("SendSampleNewType: codec is stopped"));
	        // Create new one
	        mViewLock.readLock().lock();
	        try
	        {
    	        Surface inputSurface = mSurfaceView.getHolder().getSurface();
    	        // If there is no surface or the decoder cannot be created, mNewFormat stays set
    	        // and the frames stay queued; this and later onSendSample calls then return
    	        // false because mCodecWrapper is null.
    	        if (null != inputSurface)
    	        {
    	            // mFormat takes the new format even if fromVideoFormat then returns null.
    	            mFormat = mNewFormat;
    	            mCodecWrapper = MediaCodecWrapper.fromVideoFormat(mNewFormat, inputSurface);
    	            if (null != mCodecWrapper)
    	            {
    	                Log.d(TAG, String.format("Debug: new media codec is ready"));
    	                // Registration runs later on the UI thread, once this method and its
    	                // caller have released the write lock.
    	                runOnUiThread(new Runnable() {
    	                    public void run() {setMediaTypeObserver();}});
                        // Cleared before the replay, so that each replayed onSendSample takes the
                        // direct writeSample path instead of coming back into this method.
                        mNewFormat = null;
                        while (!mNewFrameQueue.isEmpty())
                        {
                            Frame newFrame = mNewFrameQueue.remove();
                            // Frames are replayed in arrival order with flags 0, and each call's
                            // boolean result is ignored.
                            onSendSample(newFrame.mBuffer, newFrame.mTimeStampUs, 0);
                        }
    	            }
    	        }
	        } finally
	        {
	            mViewLock.readLock().unlock();
	        }
	    }
	    catch (Throwable e)
	    {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
	    }
	    finally
	    {
	        mLock.writeLock().unlock();
	    }
	}
	
	/**
	 * Drops a pending type change together with its queued frames. onDestroy, onSetMediaType and
	 * onCloseMediaCodec call it while already holding this write lock, which works because the
	 * lock is reentrant.
	 */
	private void clearNewType()
	{
	    mLock.writeLock().lock();
        try
        {
            mNewFormat = null;
            mNewFrameQueue.clear();
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
	}
	
	/**
	 * Called from onCreate, and through the UI thread after onCloseMediaCodec, so each call gives
	 * a fresh SurfaceView whose holder callbacks only log.
	 */
	private void initView()
	{
	    mViewLock.writeLock().lock();
	    try
	    {            
    	    mSurfaceView = new SurfaceView(this);
            mSurfaceParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mSurfaceParams.gravity = Gravity.CENTER;
            mSurfaceView.setLayoutParams(mSurfaceParams);
            mFrameLayout = new FrameLayout(this);
            mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mFrameLayout.setAlpha(1.f);
            mFrameLayout.setBackgroundColor(Color.BLACK);
            mFrameLayout.addView(mSurfaceView);
            // Replaces any previous hierarchy, so the old SurfaceView and its surface leave the
            // screen.
            setContentView(mFrameLayout);
    	    
    	    mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.i(TAG, "SurfaceChanged format=" + format + ", width=" + width + ", height="+ height);
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Log.i(TAG, "SurfaceCreated");
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.i(TAG, "SurfaceDestroyed");
                }

            });
	    }
	    catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
	    finally
	    {
	        mViewLock.writeLock().unlock();
	    }
	}
	
	/**
	 * Posted to the UI thread by callers that hold the write lock, so it runs only after they
	 * release it. The decoder may have been released by then, and is then left alone.
	 */
	private void setMediaTypeObserver()
	{
	    mLock.writeLock().lock();
	    try
	    {
	        Log.d(TAG, String.format("Debug: setMediaTypeObserver()"));
	        if (null != mCodecWrapper)
	            mCodecWrapper.setOutputFormatChangedListener(this, null);
	    }
	    catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
	    finally
        {
            mLock.writeLock().unlock();
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Log.i(TAG, "onCreate - start");
            // Only a fresh launch builds the views, registers the observer and starts
            // TvCoreActivity. When saved state is present, the child started with request code 1
            // is finished and so is this activity.
            if (savedInstanceState == null) {
                
                initView();
                setCallBack(this);
                mIntent = new Intent(getApplicationContext(), TvCoreActivity.class);
                startActivityForResult(mIntent, 1);
            } else {
                finishActivity(1);
                finish();
                Log.i(TAG, "onCreate - exit");
            }
            Log.i(TAG, "onCreate - end");
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }
        
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        
        // Holding the write lock keeps sample feeding and decoder swaps from running while the
        // decoder is released.
        mLock.writeLock().lock();
        try
        {
            
            // Unregisters the observer before the pending change and the decoder are torn down.
            removeCallBack();
            clearNewType();
            if (null != mCodecWrapper)
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }

        super.onDestroy();
    }

    @Override
    public boolean onSetMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps) {
        // Returns false with nothing changed once the error flag is set.
        if (mIsErrorState)
        {
            Log.e(TAG, String.format("onSendSample: Error state!!!"));
            return false;
        }
        
        // Orientation follows the sensor while a decoder is configured; onCloseMediaCodec sets it
        // back to SCREEN_ORIENTATION_USER.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mLock.writeLock().lock();
        boolean result = false;
        try
        {
            String spsStr = "";
            for (int i = 0; i < sps.capacity(); i++)
                spsStr += String.valueOf(sps.get(i)) + " ";
            String ppsStr = "";
            for (int i = 0; i < pps.capacity(); i++)
                ppsStr += String.valueOf(pps.get(i)) + " ";
            Log.i(TAG, "onSetMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + 
                    "\r\n pps: " + pps.toString());
            // A full media type replaces any pending one, so frames queued for that change are
            // discarded.
            clearNewType();
            if (null != mCodecWrapper)
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
            }
            
            // csd-0 and csd-1 are the MediaFormat keys for codec-specific data; here they carry
            // SPS and PPS for decoder configuration.
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            format.setByteBuffer("csd-0", sps);
            format.setByteBuffer("csd-1", pps);
                        
            mViewLock.readLock().lock();
            try
            {
                Surface inputSurface = mSurfaceView.getHolder().getSurface();
                // Returning here runs both finally blocks, so both locks are released. The old
                // decoder is already released, so later samples are rejected until a new media
                // type arrives.
                if (null == inputSurface)
                {
                    Log.e(TAG, "Error: surface is null");
                    return false;
                }
                mFormat = format;
                mCodecWrapper = MediaCodecWrapper.fromVideoFormat(format, inputSurface);
                // Arms the first-frame retry in onSendSample for this decoder.
                mFirstFrame = true;
            }
            finally
            {
                mViewLock.readLock().unlock();
            }
            
            // Returns true only when a decoder was created; on that path the output-format
            // listener is registered later on the UI thread.
            if (null != mCodecWrapper)
            {
                Log.d(TAG, String.format("Debug: media codec is ready"));
                result = true;
                runOnUiThread(new Runnable() {
                    public void run() {setMediaTypeObserver();}});
            }                        
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return result;
    }
    
    /**
     * Only records the pending format. The current decoder keeps running until the next
     * onSendSample sees mNewFormat and calls SendSampleNewType. Clearing the queue drops frames
     * collected for an earlier pending format. This method does not check the error flag.
     */
    @Override
    public void onSetNewMediaType(String mimeType, int width, int height, ByteBuffer sps, ByteBuffer pps)
    {
        mLock.writeLock().lock();
        try
        {
            Log.i(TAG, "onSetNewMediaType: " + mimeType + ", " + width + "x" + height + "\r\n sps: " + sps.toString() + 
                    "\r\n pps: " + pps.toString());
            
            mNewFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            mNewFormat.setByteBuffer("csd-0", sps);
            mNewFormat.setByteBuffer("csd-1", pps);
            mNewFrameQueue.clear();
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
    }
    
    /**
     * Returns false when there is no decoder, when the error flag is set, when a retry times out
     * or when a Throwable is caught; otherwise it returns true. The write lock is held for the
     * whole call, including the sleeps.
     */
    @Override
    public boolean onSendSample(ByteBuffer Buff, long time, int flags) {
        boolean result = true;
        mLock.writeLock().lock();
        try
        {
                                    
            if (null == mCodecWrapper)
            {
                Log.e(TAG, String.format("onSendSample: mCodecWrapper is empty!!!"));
                return false;
            }
            if (mIsErrorState)
            {
                Log.e(TAG, String.format("onSendSample: Error state!!!"));
                return false;
            }
            boolean isDone = false;
            // Start of the 500 ms budget, measured in uptime milliseconds.
            long timeStart = SystemClock.uptimeMillis();
            do
            {
                boolean bDecode = false;
                if(mNewFormat != null)
                {
                    Log.i(TAG, String.format("Performing new type - wait"));
                    SendSampleNewType( Buff, time );
                    // A null decoder here means SendSampleNewType could not create a new one.
                    // Otherwise the current frame has already been replayed, so bDecode is forced
                    // true and the loop ends after the pop below.
                    if (null == mCodecWrapper)
                        return false;
                    bDecode = true;
                }
                else
                {
                    bDecode = mCodecWrapper.writeSample(Buff, null, time, 0);
                     // Rewinding the first frame's buffer restores remaining() to its full size,
                     // so the loop condition keeps resubmitting the same bytes.
                     if (mFirstFrame)
                         Buff.rewind();
                }
    
                // One output is popped on every pass. For the first frame the pop result replaces
                // bDecode, so the loop ends only once output is popped. For example, if the
                // decoder accepts data but pops nothing for more than 500 ms, the call returns
                // false.
                boolean popped = mCodecWrapper.popSample(true);
                if (mFirstFrame)
                    bDecode = popped;
                // Retries only while the sample was not taken and bytes remain; an empty buffer
                // ends the loop at once.
                if (!bDecode && Buff.remaining() > 0)
                {
                	// Each retry sleeps about 1 ms, so a stuck sample costs roughly 500 passes
                	// before result becomes false.
                	if (SystemClock.uptimeMillis() - timeStart > 500)
                	{
                		result = false;
                		Log.e(TAG, String.format("Error: writeSample method doesn't want to eat our data"));
                		break;
                	}
                    Thread.sleep(1);
                }
                else
                    isDone = true;
            } while(!isDone && Buff.remaining() > 0);
            
            if (mFirstFrame)
                mFirstFrame = false;
        }
        catch (MediaCodec.CryptoException e)
        {
            Log.e(TAG, String.format("Error: MediaCodec.CryptoException!!!"));
            e.printStackTrace();
            result = false;
            mIsErrorState = true;
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Throwable exception!!!"));
            e.printStackTrace();
            result = false;
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Shares the read lock with the other getters; it reports 0 when there is no decoder or an
     * exception is caught.
     */
    @Override
    public int onGetInputQueueSize() {
        int result = 0;

        mLock.readLock().lock();
        try
        {
            if (null != mCodecWrapper)
                result = mCodecWrapper.getInputQueueSize();
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.readLock().unlock();
        }
        return result;
    }

    @Override
    public int onGetOutputQueueSize() {  
        int result = 0;
        mLock.readLock().lock();
        try
        {
            if (null != mCodecWrapper)
                result = mCodecWrapper.getOutputQueueSize();
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.readLock().unlock();
        }
        
        return result;
    }

    @Override
    public long onGetOutputTime() {
        // -1 when no decoded sample is available
        long result = -1;
        mLock.readLock().lock();
        try
        {
            if (null != mCodecWrapper)
            {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Only peeks; the time comes from the BufferInfo that peekSample fills in.
                if (mCodecWrapper.peekSample(info))
                    result = info.presentationTimeUs;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.readLock().unlock();
        }
        
        return result;
    }

    /**
     * Releases the decoder, drops any pending type change, restores user orientation, and posts
     * initView so that a new SurfaceView replaces the one the decoder drew into.
     */
    @Override
    public void onCloseMediaCodec() {
        
        mLock.writeLock().lock();
        try
        {
            Log.i(TAG, "Close MediaCodec");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            clearNewType();
            if (null != mCodecWrapper)
            {
                mCodecWrapper.stopAndRelease();
                mCodecWrapper = null;
            }
            
            runOnUiThread(new Runnable() {
                public void run() {initView();}});
                       
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mLock.writeLock().unlock();
        }
        return;
    }

    /**
     * Sizes the surface view; it ignores a width or height that is not positive.
     */
    @Override
    public void onSetSurfaceSize(int width, int height, int rotation) { 
        mViewLock.writeLock().lock();
        try
        {
            if (width <= 0 || height <= 0)
                return;
            
            Log.i(TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation);
            // Any positive rotation turns the box to portrait and keeps the aspect ratio. For
            // example, 1280x720: relation = 1.777..., width becomes 720 and height (int)(720 /
            // 1.777...) = 405.
            if (rotation > 0)
            {
            	double relation = width / (double)height;
            	width = height;
            	height = (int)(height/relation);
            }
            Log.i(TAG, "onSetSurfaceSize: Surface: " + width + "x" + height + ", rot: " + rotation);
            // The params are built on the calling thread and applied in the posted runnable, which
            // takes the same view write lock on the UI thread.
            mSurfaceParams = new FrameLayout.LayoutParams(width, height);
            mSurfaceParams.gravity = Gravity.CENTER;

            runOnUiThread(new Runnable() {
                public void run() {
                    mViewLock.writeLock().lock();
                    try
                    {
                        mSurfaceView.setLayoutParams(mSurfaceParams);                      
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG, String.format("Error: Exception!!!"));
                        e.printStackTrace();
                        mIsErrorState = true;
                    }
                    finally
                    {
                        mViewLock.writeLock().unlock();
                    }
                    }});
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
        finally
        {
            mViewLock.writeLock().unlock();
        }        
    }

    /**
     * Maps the percentage to a fraction, e.g. 75 gives 0.75. The UI-thread runnable reads
     * mBrightness when it runs, so two calls close together may both apply the later value.
     */
    @Override
    public void onSetBrightness(int percent) {
        float brightness = percent/100.0f;
        try {
            // Apply brightness
            mBrightness = brightness;
            runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        Log.i(TAG, "Brightness: " + lp.screenBrightness + " -> " + mBrightness);
                        lp.screenBrightness = mBrightness;
                        getWindow().setAttributes(lp);
                    }
                    catch (Throwable e)
                    {
                        Log.e(TAG, String.format("Error: Exception!!!"));
                        e.printStackTrace();
                        mIsErrorState = true;
                    }
                    }});
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
    }
    
    @Override
    public void outputFormatChanged(MediaCodecWrapper sender, MediaFormat newFormat) {
        try
        {
            Log.d(TAG, String.format("Debug: detected new format: MimeType is %s \r\nFormat: %s", 
                    newFormat.getString(MediaFormat.KEY_MIME), newFormat.toString()));
        }
        catch (Throwable e)
        {
            Log.e(TAG, String.format("Error: Exception!!!"));
            e.printStackTrace();
            mIsErrorState = true;
        }
    }

    /**
     * Latches the error flag, so onSetMediaType and onSendSample return false from then on.
     */
    @Override
    public void error() {
        mIsErrorState = true;
    }
    
    private static final String TAG = "NativeMedia";
}
