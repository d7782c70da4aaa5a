/*
 * Scales a render item over time with Android's ScaleAnimation. start and getAnimation build a
 * uniform scale from a start factor to an end factor over a duration. transform copies each
 * frame's x and y scale onto the item.
 */
package se.evtaro.tanks.model;

import android.graphics.Matrix;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import se.evtaro.tanks.game.World;
import se.evtaro.tanks.util.RenderItem;

public class ScaledItemAnimation extends ItemAnimation {
	
	private float[] mVals = new float[9];

	public ScaledItemAnimation(World world, RenderItem item, float x, float y) {
		super(world, item, x, y);
	}
	
	public ScaledItemAnimation(RenderItem item, float x, float y) {
		super(item, x, y);
	}
	
	public void start(float startScale, float endScale, int duration) {
		mAnimation = new ScaleAnimation(startScale, endScale, startScale, endScale);
		mAnimation.setDuration(duration);
		super.start();
	}

	@Override
	protected void transform(Transformation trans) {
        Matrix m = trans.getMatrix();
        // The matrix values are row-major 3x3, so with no rotation or skew, indices 0 and 4 hold
        // the x and y scale.
        m.getValues(mVals);
        float x = mVals[0];
        float y = mVals[4];
        mItem.setScale(x, y);
	}

	@Override
	protected android.view.animation.Animation getAnimation(Object[] vals) {
		ScaleAnimation s = new ScaleAnimation(
			(Float)vals[0], (Float)vals[1],
			(Float)vals[0], (Float)vals[1]
		);
		s.setDuration((Integer)vals[2]);
		if (mInterpolator != null)
			s.setInterpolator(mInterpolator);
		return s;
	}

}
