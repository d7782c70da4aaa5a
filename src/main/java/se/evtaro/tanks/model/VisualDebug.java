package se.evtaro.tanks.model;

import android.graphics.Canvas;

/**
 * Interface VisualDebug
 * <p>
 * Simple interface for visual debugging that
 * can be turned on or off via options menu
 *
 */
public interface VisualDebug {

    /**
     * Implement this method and render some nice stuff to the canvas
     * if the options have been turned on via the menu
     *
     * @param c the canvas
     */
    public void draw(Canvas c);
}
