package se.evtaro.tanks.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import se.evtaro.tanks.util.PTPoint;

/**
 * The path follower can be post-processed in various ways. It can also deteremine if it has passed a
 * certain number of points; this can be of use when suspending movement and then continuing.
 *
 */
public class PathFollower {
	
	/**
	 * The buffers here are the follower's own and are reused, so a later getSmoothPath or
	 * getLineStrip call overwrites the data an earlier GLPath points to. vertCount is the number
	 * of xyz triples written.
	 */
	public static class GLPath {
		public FloatBuffer vertices;
		public ShortBuffer indices;
		public int vertCount;
	}

	private FloatBuffer mBuffer;
	private ShortBuffer mIndices;
	/**
	 * This is compared against a squared distance, so 225 means a pass radius of 15 units.
	 */
	private float mFuzzyness = 225f;
	/**
	 * The mark is an index into mNodes. It moves down one for every node passed and never goes
	 * below 0.
	 */
	private int mMark = 0;
	private PTPoint mLastPos = new PTPoint(0,0);
	private LinkedList<PTPoint> mNodes;
	private boolean mEnabled;
	
	private float mCachedMarkLength;
	
	public PathFollower() {
		mEnabled = true;
		mNodes = new LinkedList<PTPoint>();
		int initialSize = 15;
		createBuffers(initialSize);
	}

	public void addRelativeNode(float dx, float dy) {
	}
	
	public void addAbsoluteNode(float x, float y) {
		if (!mNodes.isEmpty()) {
			PTPoint pt = mNodes.getLast();
			if (pt != null) {
				float dx = x - pt.x;
				float dy = y - pt.y;
				// 400 is a squared distance, so a node closer than 20 units to the last node is
				// dropped.
				if ((dx * dx + dy * dy) > 400f)
					mNodes.add(new PTPoint(x,y));
			}
		} else
			mNodes.add(new PTPoint(x,y, true));	
	}
	
	public void addPoint(PTPoint p) {
		mNodes.add(p);
	}
	
	public void reset() {
		mNodes.clear();
	}
	
	public boolean isEmpty() {
		return mNodes.isEmpty();
	}
	
	public void updatePosition(float x, float y) {
		// Any nodes within the fuzzyness radius of the new position are deemed passed
		// and removed from the path.
		mLastPos.x = x;
		mLastPos.y = y;
		PTPoint node;
		// Removes nodes from the front until the head lies outside the radius or the list is
		// empty. Decrementing mMark keeps it on the same node as the list shifts.
		do {
			node = mNodes.peek();
			if (node != null) {
				if (((x - node.x) * (x - node.x) + (y - node.y) * (y - node.y)) <= mFuzzyness) {
					mNodes.poll();
					mMark--;
					mMark = mMark < 0 ? 0 : mMark;
				} else {
					break;
				}
			}
		} while (node != null);
	}
	
	public void mark(int idx) {
		mMark = idx;
	}
	
	public int getMarkIndex() {
		return mMark;
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	public PTPoint getNextWaypoint() {
		// Null when disabled or when no nodes are left.
		return mEnabled?mNodes.peek():null;
	}
	
	/**
	 * Converts the current geometric path to a smoothed, hermite-curved path.
	 */
	public void convertToSmoothPath() {
		int size = mNodes.size();
		// Each segment i reads nodes i-1 to i+2, so at least 4 nodes are needed. With 6 nodes, i
		// runs from 1 to 3 and yields 3 * 3 + 2 = 11 points. Node 0 is not carried over.
		if (mNodes.size() < 4)
			return;
		LinkedList<PTPoint> points = new LinkedList<PTPoint>();
		boolean first = true;
		int numPoints = 2;
		for (int i = 1; i <= (size - 3); i++) {
			PTPoint pt = mNodes.get(i);
			if (first) {
				// The first output point is a flagged copy, like the first node from
				// addAbsoluteNode, so the original node is left unchanged.
				pt = new PTPoint(pt.x, pt.y, true);
				first = false;
			}
			points.add(pt);
			// With 2 points per segment the samples fall at t = 1/3 and 2/3.
			float increment = 1f / ((float)(numPoints + 1));
			float t = increment;
			PTPoint ptp1 = mNodes.get(i + 1);
			PTPoint pts1 = mNodes.get(i - 1);
			PTPoint ptp2 = mNodes.get(i + 2);
			// calculate tangent and target points
			PTPoint T1 = new PTPoint((ptp1.x - pts1.x) * 0.5f, (ptp1.y - pts1.y) * 0.5f);
			PTPoint T2 = new PTPoint((ptp2.x - pt.x) * 0.5f, (ptp2.y - pt.y) * 0.5f);
			for (int j = 0; j < numPoints; j++) {
				// h1 .. h4 are the hermite polynomials
				float t3 = t * t * t;
				float t2 = t * t;
				float h1 = 2f * t3 - 3f * t2 + 1f;
				float h2 = -2f * t3 + 3f * t2;
				float h3 = t3 - 2f * t2 + t;
				float h4 = t3 - t2;
				float x = (pt.x * h1);
				float y = (pt.y * h1);
				x += ptp1.x * h2;
				y += ptp1.y * h2;
				x += T1.x * h3;
				y += T1.y * h3;
				x += T2.x * h4;
				y += T2.y * h4;
				points.add(new PTPoint(x, y));
				t += increment;
			}
		}
		// add virtual point
		if (mNodes.size() >= 4) {
			PTPoint pt = mNodes.get(mNodes.size() - 2);
			points.add(pt);
		}
		points.add(mNodes.get(mNodes.size() - 1));
		mNodes.clear();
		// The list object is replaced, so references taken earlier from getNodes no longer track
		// the path.
		mNodes = points;
	}
	
	/**
	 * Creates a new {@link GLPath} that consists of smoothed points based on the current geometric
	 * path.
	 * @return The smoothed surface path.
	 */
	public GLPath getSmoothPath() {
		int size = mNodes.size();
		if (mNodes.size() < 4)
			return getLineStrip();

		ArrayList<PTPoint> points = new ArrayList<PTPoint>(size * 2);
		// Same sampling as convertToSmoothPath, but node 0 is replaced by the last position and
		// mNodes is left untouched.
		points.add(mLastPos);
		int numPoints = 2;
		for (int i = 1; i <= (size - 3); i++) {
			PTPoint pt = mNodes.get(i);
			points.add(pt);
			float increment = 1f / ((float)(numPoints + 1));
			float t = increment;
			PTPoint ptp1 = mNodes.get(i + 1);
			PTPoint pts1 = mNodes.get(i - 1);
			PTPoint ptp2 = mNodes.get(i + 2);
			// calculate tangent and target points
			PTPoint T1 = new PTPoint((ptp1.x - pts1.x) * 0.5f, (ptp1.y - pts1.y) * 0.5f);
			PTPoint T2 = new PTPoint((ptp2.x - pt.x) * 0.5f, (ptp2.y - pt.y) * 0.5f);
			for (int j = 0; j < numPoints; j++) {
				// h1 .. h4 are the hermite polynomials
				float t3 = t * t * t;
				float t2 = t * t;
				float h1 = 2f * t3 - 3f * t2 + 1f;
				float h2 = -2f * t3 + 3f * t2;
				float h3 = t3 - 2f * t2 + t;
				float h4 = t3 - t2;
				float x = (pt.x * h1);
				float y = (pt.y * h1);
				x += ptp1.x * h2;
				y += ptp1.y * h2;
				x += T1.x * h3;
				y += T1.y * h3;
				x += T2.x * h4;
				y += T2.y * h4;
				points.add(new PTPoint(x, y));
				t += increment;
			}
		}

		// add virtual point
		if (mNodes.size() >= 4) {
			PTPoint pt = mNodes.get(mNodes.size() - 2);
			points.add(pt);
		}
		points.add(mNodes.get(mNodes.size() - 1));

		// now convert the points to a path
		GLPath path = null;
		int sz = points.size();
		if ((sz * 4 * 3) > mBuffer.capacity()) {
			// The new buffers hold (sz + 1) * 1.5 vertices, for example 31 for 20 points. The
			// index buffer is rebuilt to match.
			createBuffers((int)((sz + 1) * 1.5f));
		}
		path = new GLPath();
		path.vertCount = sz;
		mBuffer.position(0);
		for (PTPoint pt: points) {
			mBuffer.put(pt.x);
			mBuffer.put(pt.y);
			mBuffer.put(0f);
		}
		path.vertices = mBuffer;
		path.indices = mIndices;
		// The position is rewound so GL reads from the first vertex.
		mBuffer.position(0);

		return path;
	}
	
	/**
	 * Creates a simple line strip from the geometric path. Note that it includes the
	 * caller's last position as the first vertex in the path.
	 * @return A dynamically created {@link GLPath}
	 */
	public GLPath getLineStrip() {
		GLPath path = null;
		// Null when there are no nodes. Otherwise vertCount is the node count plus one for the
		// last position.
		int size = mNodes.size();
		if (size > 0) {
			if ((size * 4 * 3) > mBuffer.capacity()) {
				createBuffers((int)((size + 1) * 1.5f));
			}
			path = new GLPath();
			mBuffer.position(0);
			mBuffer.put(mLastPos.x);
			mBuffer.put(mLastPos.y);
			mBuffer.put(0f);
			path.vertCount = 1;
			for (PTPoint pt: mNodes) {
				mBuffer.put(pt.x);
				mBuffer.put(pt.y);
				mBuffer.put(0f);
				path.vertCount++;
			}
			path.vertices = mBuffer;
			path.indices = mIndices;
			mBuffer.position(0);
		}
		return path;
	}
	
	private void createBuffers(int size) {
		// Each vertex takes 12 bytes (three floats) and each index 2 bytes. Direct native-order
		// buffers are what GL reads.
		mBuffer = ByteBuffer.allocateDirect(size * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(size * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		// The indices are 0 to size-1, so drawing visits the vertices in order.
		for (short i = 0; i < size; i++)
			mIndices.put(i);
		mIndices.position(0);
		mBuffer.position(0);
	}
	
	/**
	 * Calculates the total geometric length of the path assuming a one pixel per unit scale.
	 * @return the geometric length of the followed path
	 */
	public float getGeometricLength() {
		// Runs from the last position through every node. Returns 0 when empty, because the index
		// is then -1.
		return getGeometricLength_internal(mLastPos, mNodes.size() - 1);
	}
	
	/**
	 * Calculates the geometric length of the path from the the last position and to the current
	 * mark index.
	 * @return the geometric length of the first segment of the followed path
	 */
	public float getGeometricLengthToMark() {
		// Needs at least one node, or get(0) throws. The first leg from node 0 to itself adds 0.
		// If the mark is past the end, only the distance from the last position counts.
		mCachedMarkLength = getGeometricLength_internal(mNodes.get(0), mMark);
		PTPoint p2 = mNodes.get(0);
		float x = p2.x - mLastPos.x;
		float y = p2.y - mLastPos.y;
		return (mCachedMarkLength + (float)Math.sqrt(x * x + y * y));
	}
	
	/**
	 * Gets the node list held by the follower. These are the nodes that proceed from the last updated 
	 * position. Note that if the position is updated these nodes may be modified!
	 * @return The nodes currently held by the follower
	 */
	public LinkedList<PTPoint> getNodes() {
		// This is the live list, not a copy.
		return mNodes;
	}
	
	/**
	 * Sets a new path for the follower, if {@code delta} is not set, the current nodes are cleared and 
	 * replaced by the collection supplied by the caller.
	 * @param pointList the point list which represents the target path
	 * @param delta whether the new path extends (if {@code true}) or replaces the current
	 */
	public void setPath(Collection<PTPoint> pointList, boolean delta) {
		if (!delta) {
			mNodes.clear();
		}
		// Appended nodes skip the 20-unit spacing filter of addAbsoluteNode.
		mNodes.addAll(pointList);
	}
	
	/**
	 * Returns the distance to the next waypoint. This can be useful in determining if an 
	 * entity following the path (for example a tank) is deviating from its path.
	 * 
	 * @param x the x-position to calculate from
	 * @param y the y-position to calculate from
	 * @return the distance from the given point to the next waypoint, {@code 0f} if no next waypoint
	 */
	public float distanceToWaypoint(float x, float y) {
		float length = 0f;
		if (mNodes.size() > 0) {
			PTPoint pt = mNodes.getFirst();
			float vx = pt.x - x;
			float vy = pt.y - y;
			length = (float)Math.sqrt(vx * vx + vy * vy);
		}
		return length;
	}
	
	private float getGeometricLength_internal(PTPoint pt, int index) {
		float length = 0f;
		// The index is inclusive. An index out of range gives 0.
		if (index < 0 || mNodes.size() <= index) 
			return length;
		
		PTPoint p1 = pt;
		for (int i = 0; i <= index; i++) {
			PTPoint p2 = mNodes.get(i);
			float x = p2.x - p1.x;
			float y = p2.y - p1.y;
			length += Math.sqrt(x * x + y * y);
			p1 = p2;
		}
		return length;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
}
