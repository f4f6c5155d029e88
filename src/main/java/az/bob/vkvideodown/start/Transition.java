package az.bob.vkvideodown.start;

import android.graphics.RectF;

/**
 * A transition between two rects, as TransitionGenerator returns it.
 */
public class Transition {

    private final RectF srcRect;
    private final RectF dstRect;

    public Transition(RectF srcRect, RectF dstRect) {
        this.srcRect = srcRect;
        this.dstRect = dstRect;
    }
}
