/*
 * Polygon whose local points, given to setPoints as x,y pairs, are rotated by rotationAngle
 * degrees on each setPosition and moved to the position plus the rotated offset, filling vertices
 * and the box from the results.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Polygon extends Shape {

	public float[] vertices;
	/**
	 * Local outline points; setPoints keeps the array it is given and sizes vertices to match it.
	 */
	private float[] mPoints;

	public Polygon() {
		super(POLYGON);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(s, this);
	}

	@Override
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		
		double angInRad = rotationAngle * Math.PI / 180;
		
		float angC = (float) Math.cos(angInRad);
		float angS = (float) Math.sin(angInRad);
		
		// The offset is rotated with the shape, so it stays at the same local spot when the shape
		// turns.
		float oX = offsetX * angC - offsetY * angS;
		float oY = offsetX * angS + offsetY * angC; 

		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		
		float xx, yy;
		// setPoints must have been called first. Example: local point (1,0) at 90 degrees gives
		// cos 0 and sin 1, so it lands at (x, y+1) with no offset.
		for (int i = 0; i < vertices.length; i += 2) {
			xx = mPoints[i]; 
			yy = mPoints[i + 1];
			vertices[i] = angC * xx - angS * yy + x + oX;
			vertices[i + 1] = angS * xx + angC * yy + y + oY;
			
			maxX = Math.max(vertices[i], maxX);
			minX = Math.min(vertices[i], minX);
			maxY = Math.max(vertices[i + 1], maxY);
			minY = Math.min(vertices[i + 1], minY);
		}

		mBounds.right = maxX;
		mBounds.left = minX;
		mBounds.top = maxY;
		mBounds.bottom = minY;
	}

	public void setPoints(float[] out) {
		mPoints = out;
		vertices = new float[out.length];
	}

}
