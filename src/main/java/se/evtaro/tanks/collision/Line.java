/*
 * Line segment stored as {startX, startY, endX, endY}; every change recomputes the box from both
 * ends, and setPosition moves only the start point.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Line extends Shape {

	public float[] vertices;
	
	public Line(int type) {
		super(type);
	}
	
	public Line(float startX, float startY, float endX, float endY) {
		super(LINE);
		vertices = new float[] {startX, startY, endX, endY};
		calculateBounds();
	}

	public ResponseObject hasCollided(Shape s) {
		// The other shape is passed first and the line second.
		return CollisionChecker.hasCollided(s, this);
	}
	
	@Override
	public void setPosition(float x, float y) {
		// Only the start moves; the end stays where setEndPoint or updatePosition last put it.
		vertices[0] = x;
		vertices[1] = y;
		
		calculateBounds();
	}
	
	@Override
	public RectF getBounds() {
		return mBounds;
	}

	public void setEndPoint(float endX, float endY) {
		vertices[2] = endX;
		vertices[3] = endY;
		
		calculateBounds();
	}
	
	public void updatePosition(float startX, float startY, float endX, float endY) {
		vertices[0] = startX;
		vertices[1] = startY;
		vertices[2] = endX;
		vertices[3] = endY;
		
		calculateBounds();
	}

	private void calculateBounds() {
		// Example: a segment from (0,4) to (3,1) gives top 4, bottom 1, left 0 and right 3.
		mBounds.top = Math.max(vertices[1], vertices[3]);
		mBounds.bottom = Math.min(vertices[1], vertices[3]);
		mBounds.right = Math.max(vertices[0], vertices[2]);
		mBounds.left = Math.min(vertices[0], vertices[2]);
	}
}
