/*
 * Rectangle of width mW and height mH, centred on its position plus an offset that is rotated with
 * it. setPosition rotates the four corners by rotationAngle degrees into vertices and then
 * rebuilds the box from them. The angle has to be set before the position, which updatePosition
 * does in that order.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Rectangle extends Shape{
	
	/**
	 * Corners as x,y pairs: top-left, top-right, bottom-right, bottom-left before rotation, with y
	 * pointing up.
	 */
	public float[] vertices;
	public float mW;
	public float mH;
	
	public Rectangle() {
		super(RECTANGLE);

		vertices = new float[8];
	}
	
	/**
	 * Stores size and angle only; the corners stay zero until setPosition runs.
	 */
	public Rectangle(int width, int height, int angle) {
		super(RECTANGLE);
		
		vertices = new float[8];
		
		mW = width;
		mH = height;
		
		setRotation(angle);
	}
	
	/**
	 * Rebuilds the corners from the source's size, position and angle; offsets are not copied, so
	 * they stay zero.
	 */
	public Rectangle(Rectangle r) {
		super(RECTANGLE);
		
		vertices = new float[8];
		
		mW = r.mW;
		mH = r.mH;

		updatePosition(r.x, r.y, r.rotationAngle);
	}
	
	/**
	 * Width and height changes do not move the corners until setPosition is called again.
	 */
	public void setWidth(int width) {
		mW = width;
	}
	
	public void setHeight(int height) {
		mH = height;
	}
	
	public void updatePosition(float x, float y, float rotation) {
		setRotation(rotation);
		setPosition(x, y);
	}
	
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		
		// Example: width 4, height 2, angle 0 at (10,10) gives corners (8,11), (12,11), (12,9) and
		// (8,9).
		float hw = mW / 2;
		float hh = mH / 2;
		
		float p1x = -hw;
		float p1y = hh;
		
		float p2x = hw;
		float p2y = hh;
		
		float p3x = hw;
		float p3y = -hh;
		
		float p4x = -hw;
		float p4y = -hh;
		
		
		double angInRad = rotationAngle * Math.PI / 180;
		
		float angC = (float) Math.cos(angInRad);
		float angS = (float) Math.sin(angInRad);
		
		float oX = offsetX * angC - offsetY * angS;
		float oY = offsetX * angS + offsetY * angC;
		
		vertices[0] = angC * p1x - angS * p1y + x + oX;
		vertices[1] = angS * p1x + angC * p1y + y + oY;
		
		vertices[2] = angC * p2x - angS * p2y + x + oX;
		vertices[3] = angS * p2x + angC * p2y + y + oY;
		
		vertices[4] = angC * p3x - angS * p3y + x + oX;
		vertices[5] = angS * p3x + angC * p3y + y + oY;
		
		vertices[6] = angC * p4x - angS * p4y + x + oX;
		vertices[7] = angS * p4x + angC * p4y + y + oY;
		
		updateBounds();
	}
	
	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(this, s);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}
	
	/**
	 * Box from the four corners, with top as the largest y and bottom as the smallest.
	 */
	public void updateBounds() {
		mBounds.right = Math.max(vertices[6], Math.max(vertices[4], Math.max(vertices[2], vertices[0])));
		mBounds.left = Math.min(vertices[6], Math.min(vertices[4], Math.min(vertices[2], vertices[0])));
		mBounds.top = Math.max(vertices[7], Math.max(vertices[5], Math.max(vertices[3], vertices[1])));
		mBounds.bottom = Math.min(vertices[7], Math.min(vertices[5], Math.min(vertices[3], vertices[1])));
	}
}
