package com.cnative.tv;

import android.app.Activity;

/**
 * Stand-in for the native engine's own screen, which NativeMedia starts for result. The engine is
 * not part of this project; this plain Activity only lets NativeMedia start it.
 */
public class TvCoreActivity extends Activity {
}
