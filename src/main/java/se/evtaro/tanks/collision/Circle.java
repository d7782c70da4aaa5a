/*
 * Circle collision shape centred on the given position plus its offset, with a box reaching radius
 * in each direction; collision tests go to CollisionChecker with the circle as the first argument.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Circle extends Shape {

	public float radius;

	public Circle() {
		super(CIRCLE);
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
	
	public void setPosition(float x, float y) {
		this.x = x + offsetX;
		this.y = y + offsetY;
		
		// Top is the larger y: radius 5 at y 10 gives top 15 and bottom 5.
		mBounds.top = this.y + radius;
		mBounds.bottom = this.y - radius;
		mBounds.right = this.x + radius;
		mBounds.left = this.x - radius;
	}
	
	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(this, s);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

}
