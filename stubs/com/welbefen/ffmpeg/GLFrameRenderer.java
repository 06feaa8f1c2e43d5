// Stand-in for the GLES YUV renderer (com.welbefen.ffmpeg.GLFrameRenderer): a frame handed to it
// only asks the surface to redraw, and each draw clears the surface, as no shader draws the
// picture here.
package com.welbefen.ffmpeg;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {
    private final GLFrameSurface surface;

    public GLFrameRenderer(ISimplePlayer player, GLFrameSurface surface, int width, int height) {
        this.surface = surface;
    }

    /** Sets the video size for the frames that follow; nothing here depends on it. */
    public void update(int w, int h) {
    }

    public void update(byte[] ydata, byte[] udata, byte[] vdata, int w, int h) {
        surface.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
