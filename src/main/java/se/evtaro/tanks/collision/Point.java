package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Point extends Shape {

	/**
	 * Where the point lies relative to the position given to setPosition.
	 */
	private final float mLocalX, mLocalY;

	/**
	 * The point starts at (x, y), so it can be tested at once without setPosition.
	 */
	public Point(float x, float y) {
		super(POINT);
		mLocalX = x;
		mLocalY = y;
		this.x = x;
		this.y = y;
		updateBounds();
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		// The checker only handles a point as its second argument.
		return CollisionChecker.hasCollided(s, this);
	}

	/**
	 * The local point and the offset turn with the shape, as the corners of a Triangle do.
	 */
	@Override
	public void setPosition(float x, float y) {
		double angInRad = rotationAngle * Math.PI / 180;
		float angC = (float) Math.cos(angInRad);
		float angS = (float) Math.sin(angInRad);

		float px = mLocalX + offsetX;
		float py = mLocalY + offsetY;

		this.x = angC * px - angS * py + x;
		this.y = angS * px + angC * py + y;
		updateBounds();
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

	private void updateBounds() {
		mBounds.left = mBounds.right = x;
		mBounds.top = mBounds.bottom = y;
	}
}
