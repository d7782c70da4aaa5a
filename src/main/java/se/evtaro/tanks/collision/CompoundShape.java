/*
 * Groups child shapes into one shape: position and rotation are passed on to every child, the box
 * is the union of the children's boxes, and a collision test returns the first child hit in the
 * order the children were added. With no children it never reports a collision.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class CompoundShape extends Shape {

	private List<Shape> mShapes;
	
	public CompoundShape() {
		super(COMPOUND);
		mShapes = new ArrayList<Shape>();
	}

	public void addShape(Shape sh) {
		mShapes.add(sh);
	}
	
	public List<Shape> getShapes() {
		return mShapes;
	}
	
	@Override
	public RectF getBounds() {
		return mBounds;
	}
	
	@Override
	public void setRotation(float rotation) {
		// Each child stores the angle and applies it on its next setPosition.
		super.setRotation(rotation);
		for (Shape s : mShapes) {
			s.setRotation(rotation);
		}
	}

	@Override
	public ResponseObject hasCollided(Shape other) {
		ResponseObject r;
		for (Shape s : mShapes) {
			r = s.hasCollided(other);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	@Override
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		
		// Extreme starting values let the first child set the bounds; with no children the box
		// stays inverted, left at Float.MAX_VALUE and right at -Float.MAX_VALUE.
		float maxX = -Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		
		for (Shape s : mShapes) {
			s.setPosition(x, y);
			RectF r = s.getBounds();
			if (r.left < minX) {
				minX = r.left;
			}
			if (r.right > maxX) {
				maxX = r.right;
			}
			// Top keeps the largest y, matching the y-up boxes of the other shapes.
			if (r.top > maxY) {
				maxY = r.top;
			}
			if (r.bottom < minY) {
				minY = r.bottom;
			}
		}
		
		mBounds.left = minX;
		mBounds.right = maxX;
		mBounds.top = maxY;
		mBounds.bottom = minY;
	}

}
