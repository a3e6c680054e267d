/*
 * A SurfaceViewRenderer that adds getters for the view's current size in pixels; both return 0
 * until the view has been laid out.
 */
package net.renraren.android.core;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class Red5Renderer extends SurfaceViewRenderer {

    public Red5Renderer(Context context) {
        super(context);
    }

    public Red5Renderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRendererWidth() {
        return getWidth();
    }

    public int getRendererHeight() {
        return getHeight();
    }
}
