package az.bob.vkvideodown.start;

import android.graphics.RectF;

/**
 * An interface that generates transitions between rects.
 */
public interface TransitionGenerator
{
    /**
     * Generates the next transition.
     *
     * @param bitmapRect            The rect of the bitmap
     * @param viewportRect          The rect of the viewport
     * @return The transition between the two rects
     */
    public Transition generateNextTransition(RectF
                                                     bitmapRect, RectF viewportRect);
}
