// Stand-in for the app's GL video surface (com.welbefen.ffmpeg.GLFrameSurface): the GLSurfaceView
// that GLFrameRenderer draws into, with nothing of its own.
package com.welbefen.ffmpeg;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLFrameSurface extends GLSurfaceView {
    public GLFrameSurface(Context context) {
        super(context);
    }
}
