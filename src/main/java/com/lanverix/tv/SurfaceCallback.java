/*
 * Keeps Engine's drawing target in step with the SurfaceView: the current surface on creation and
 * on each change, null once destroyed.
 */
package com.lanverix.tv;

import android.view.SurfaceHolder;

// Repassa a surface da tela ao engine.
public final class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public final void surfaceCreated(SurfaceHolder h) { Engine.setSurface(h.getSurface()); }
    @Override
    public final void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { Engine.setSurface(h.getSurface()); }
    @Override
    public final void surfaceDestroyed(SurfaceHolder h) { Engine.setSurface(null); }
}
