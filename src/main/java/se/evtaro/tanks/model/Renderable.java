/*
 * Contract for drawable objects. They are set up with GL and screen sizes, advanced by elapsed
 * time, drawn and destroyed, and they expose position, shape, bounds and rank.
 */
package se.evtaro.tanks.model;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.collision.Shape;

public interface Renderable {
	
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight);
	public void render(GL10 gl);
	public void process(long dt);
	public void destroy();
	public Shape getShape();
	public float getX();
	public float getY();
	public RectF getBounds();
	public int getRank();

}
