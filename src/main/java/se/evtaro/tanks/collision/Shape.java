/*
 * Base of every collision shape: it holds a type code, position, rotation in degrees, offset and
 * one RectF box, which subclasses fill in setPosition and return from getBounds. Boxes use y
 * pointing up, so top holds the larger y.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public abstract class Shape {
	/**
	 * Type codes passed to the constructor by each subclass.
	 */
	public static final int RECTANGLE = 1;
	public static final int CIRCLE = 2;
	public static final int TRIANGLE = 3;
	public static final int COMPOUND = 4;
	public static final int POLYGON = 5;
	public static final int LINE = 6;
	public static final int POINT = 7;
	
	public int type;
	public float x, y;
	public float rotationAngle;
	public float boundingRadius;
	protected RectF mBounds;
	public float offsetX, offsetY;
	private boolean mIsTankShape = false;
	
	public Shape(int type) {
		this.type = type;
		// Each shape keeps this one RectF, so getBounds hands out the same object, and the next
		// setPosition overwrites it.
		mBounds = new RectF();
		offsetX = offsetY = 0;
		x = y = 0;
	}
	
	/**
	 * Subclasses add the offset to the position; Rectangle and Polygon rotate it first, while
	 * Circle adds it unrotated.
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	public void setRotation(float rotation) {
		this.rotationAngle = rotation;
	}
	
	public abstract ResponseObject hasCollided(Shape s);
	public abstract void setPosition(float x, float y);
	public abstract RectF getBounds();
	public boolean isTankShape() {
		return  mIsTankShape;
	}
	public void setIsTankShape(boolean isTankShape) {
		mIsTankShape = isTankShape;
	}
}
