package se.evtaro.tanks.util;

import android.graphics.RectF;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import se.evtaro.tanks.model.Renderable;

/**
 * Quadtree that divides itself adaptivly.
 * Useful in games where there are a lot of gameobjects moving and so on.
 * The quadtree holds four quadtree-children if it has been subdivided,
 * else it holds renderables of it's own.
 */
public class AdaptiveQuadTree {
	/**
	 * Number of objects a leaf holds before it splits.
	 */
	private final static int SUBDIVISION_THRESHOLD = 4;

	private float mX, mY, mWidth, mHeight;
	private AdaptiveQuadTree mLL, mLR, mUL, mUR; // Different quadrants
	private List<Renderable> mObjects; // Objects in tree

	/**
	 * Creates a AdaptiveQuadTree with position (0, 0) and dimensions w x h.
	 */
	public AdaptiveQuadTree(float w, float h){
		this(0, 0, w, h);
	}

	/** Creates a AdaptiveQuadTree with position (x, y) and dimension w x h */
	private AdaptiveQuadTree(float x, float y, float w, float h){
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;
		mObjects = new LinkedList<Renderable>();
	}

	/**
	 * Only an undivided node stores objects. subdivide is reached only when the node already holds
	 * SUBDIVISION_THRESHOLD objects, which matches the four fixed indices used in sortX and
	 * subdivide. A divided node hands the object on to the quadrant that holds its position.
	 */
	public void addObject(Renderable r){
		if(mLL == null){
			if(mObjects.size() < SUBDIVISION_THRESHOLD){
				mObjects.add(r);
				return;
			} else {
				subdivide();
			}
		}
		if(r.getX() < mLR.mX){
			(r.getY() < mUL.mY ? mLL : mUL).addObject(r);
		} else {
			(r.getY() < mUR.mY ? mLR : mUR).addObject(r);
		}
	}
	private void subdivide(){
		// Sort all objects depending on their x coordinate
		Renderable s[] = sortX(mObjects);
		Renderable s0, s1, s2, s3;
		s0 = s[0];
		s1 = s[1];
		s2 = s[2];
		s3 = s[3];
		RectF b0, b1, b2, b3;
		b0 = s0.getBounds();
		b1 = s1.getBounds();
		b2 = s2.getBounds();
		b3 = s3.getBounds();

		// We track where to divide drawables so we don't have to recalculate each time
		int buckets[][] = new int[4][2];

		/* We have now sorted the four rectangles from the targets we shall divide into four quadrants
		 * Calculate the x position we shall divide with ( one value must be either left or right depending on the placing of the others). */
		float divX;
		// Looks for the first gap between x-sorted neighbours, trying a 2/2 split first, then 1/3,
		// then 3/1. For example, b1.right=10 and b2.left=20 give divX=15.
		if(b1.right < b2.left){
			// s0, s1 to the left; s2, s3 to the right
			divX = b1.right + (b2.left - b1.right)/2;
			buckets[0] = new int[2];
			buckets[1] = new int[2];
			buckets[2] = new int[]{1, 0};
			buckets[3] = new int[]{1, 0};
		} else if(b0.right < b1.left){
			// s0 to left; s1, s2, s3 to the right
			divX = b0.right + (b1.left - b0.right)/2;
			buckets[0] = new int[2];
			buckets[1] = new int[]{1, 0};
			buckets[2] = new int[]{1, 0};
			buckets[3] = new int[]{1, 0};
		} else if(b2.right < b3.left){
			// s0, s1, s2 to the left; s3 to the right;
			divX = b2.right + (b3.left - b2.right)/2;
			buckets[0] = new int[2];
			buckets[1] = new int[2];
			buckets[2] = new int[2];
			buckets[3] = new int[]{1, 0};
		} else {
			// all to the left
			divX = b3.left + 1;
			buckets[0] = new int[2];
			buckets[1] = new int[2];
			buckets[2] = new int[2];
			buckets[3] = new int[2];
		}

		// Same for y, on the objects sorted by y: buckets[i][1] is for t[i]
		Renderable t[] = sortY(mObjects);
		b0 = t[0].getBounds();
		b1 = t[1].getBounds();
		b2 = t[2].getBounds();
		b3 = t[3].getBounds();
		float divY;
		// top is taken as the larger y, so b1.top < b2.bottom means t1 lies wholly below t2.
		if(b1.top < b2.bottom){
			// t0, t1 to the bottom; t2, t3 to the top
			divY = b1.top + (b2.bottom - b1.top)/2;
			buckets[0][1] = 0;
			buckets[1][1] = 0;
			buckets[2][1] = 1;
			buckets[3][1] = 1;
		} else if(b0.top < b1.bottom){
			// t0 to the bottom; t1, t2, t3 to the top
			divY = b0.top + (b1.bottom - b0.top)/2;
			buckets[0][1] = 0;
			buckets[1][1] = 1;
			buckets[2][1] = 1;
			buckets[3][1] = 1;
		} else if(b2.top < b3.bottom){
			// t0,t1,t2 to the bottom; t3 to the top
			divY = b2.top + (b3.bottom - b2.top)/2;
			buckets[0][1] = 0;
			buckets[1][1] = 0;
			buckets[2][1] = 0;
			buckets[3][1] = 1;
		} else {
			// all to the bottom
			divY = b3.top + 1;
			buckets[0][1] = 0;
			buckets[1][1] = 0;
			buckets[2][1] = 0;
			buckets[3][1] = 0;
		}

		// Create the new quadrants
		float baseX = mX;
		float baseY = mY;
		// The left and bottom children are tw x th, measured from this node's origin to the split
		// point; the right and top ones take the rest. For example, mX=0 and divX=15 give tw=15,
		// and the right children start at x 15.
		float tw = divX - baseX;
		float th = divY - baseY;
		mLL = new AdaptiveQuadTree(baseX, baseY, tw, th);
		mUL = new AdaptiveQuadTree(baseX, baseY + th, tw, mHeight - th);
		mUR = new AdaptiveQuadTree(baseX + tw, baseY + th, mWidth - tw, mHeight - th);
		mLR = new AdaptiveQuadTree(baseX + tw, baseY, mWidth - tw, th);
		// buckets[i] is {x, y}, where 0 means left or bottom and 1 means right or top; x is for
		// s[i] and y for t[i].
		for(int i=0; i < buckets.length; ++i){
			int x = buckets[i][0];
			int y = buckets[Arrays.asList(t).indexOf(s[i])][1];

			if(x == 0){ // left side
				if(y == 0){ // lower left
					mLL.mObjects.add(s[i]);
				} else {
					mUL.mObjects.add(s[i]);
				}
			} else { //right side
				if(y == 0)
					mLR.mObjects.add(s[i]);
				else
					mUR.mObjects.add(s[i]);
			}
		}
		// Clear up objects in this tree, now they are entigue in the sub trees
		mObjects.clear();
	}

	/* Four element sort, the four elements are returned sorted by x. */
	private Renderable[] sortX(List<Renderable> s){
		// Reads only the first four entries, so the list must hold at least four.
		Renderable a = s.get(0);
		Renderable b = s.get(1);
		Renderable c = s.get(2);
		Renderable d = s.get(3);
		Renderable[] rs = new Renderable[]{a, b, c, d};
		Renderable tmp;
		if(rs[0].getX() > rs[1].getX()){
			tmp = rs[1];
			rs[1] = rs[0];
			rs[0] = tmp;
		}
		if(rs[2].getX() > rs[3].getX()){
			tmp = rs[3];
			rs[3] = rs[2];
			rs[2] = tmp;
		}
		if(rs[1].getX() > rs[3].getX()){
			tmp = rs[3];
			rs[3] = rs[1];
			rs[1] = tmp;
			tmp = rs[2];
			rs[2] = rs[0];
			rs[0] = tmp;
		}
		if(rs[2].getX() < rs[0].getX()){
			tmp = rs[2];
			rs[2] = rs[1];
			rs[1] = rs[0];
			rs[0] = tmp;
		} else if(rs[2].getX() < rs[1].getX()){
			tmp = rs[2];
			rs[2] = rs[1];
			rs[1] = tmp;
		}
		return rs;
	}

	// Same but for y
	private Renderable[] sortY(List<Renderable> s){
		Renderable a = s.get(0);
		Renderable b = s.get(1);
		Renderable c = s.get(2);
		Renderable d = s.get(3);
		Renderable[] rs = new Renderable[]{a, b, c, d};
		Renderable tmp;
		if(rs[0].getY() > rs[1].getY()){
			tmp = rs[1];
			rs[1] = rs[0];
			rs[0] = tmp;
		}
		if(rs[2].getY() > rs[3].getY()){
			tmp = rs[3];
			rs[3] = rs[2];
			rs[2] = tmp;
		}
		if(rs[1].getY() > rs[3].getY()){
			tmp = rs[3];
			rs[3] = rs[1];
			rs[1] = tmp;
			tmp = rs[2];
			rs[2] = rs[0];
			rs[0] = tmp;
		}
		if(rs[2].getY() < rs[0].getY()){
			tmp = rs[2];
			rs[2] = rs[1];
			rs[1] = rs[0];
			rs[0] = tmp;
		} else if(rs[2].getY() < rs[1].getY()){
			tmp = rs[2];
			rs[2] = rs[1];
			rs[1] = tmp;
		}
		return rs;
	}
}
