package se.evtaro.tanks.collision;

/**
 * The result of a collision test that hit: the axis to separate the shapes along and the depth of
 * the overlap along it. A test that misses returns null instead.
 */
public class ResponseObject {

	private final float[] mNormal;
	private final float mOverlap;

	/**
	 * A hit with no axis and no depth.
	 */
	public ResponseObject() {
		this(null, 0);
	}

	/**
	 * The normal need not be of unit length.
	 */
	public ResponseObject(float[] normal, float overlap) {
		mNormal = normal;
		mOverlap = overlap;
	}

	/**
	 * Callers may write into the returned array, so each call gets a copy of the axis, or a zero
	 * axis when the hit gave none.
	 */
	public float[] getNormal() {
		return mNormal == null ? new float[2] : mNormal.clone();
	}

	public float getOverlap() {
		return mOverlap;
	}
}
