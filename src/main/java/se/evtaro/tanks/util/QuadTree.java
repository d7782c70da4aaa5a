package se.evtaro.tanks.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.entities.Entity;
import se.evtaro.tanks.model.VisualDebug;

/**
 * Quadtree over entity bounds, with y growing upward (top > bottom). Child nodes come from one
 * static pool shared by all instances. Constructing, clearing or rebuilding any tree resets the pool
 * index, so later subdivisions overwrite the nodes of every other tree.
 */
public class QuadTree implements VisualDebug {
	
	private static final int SUBDIVIDE_MAX_DEPTH = 3;
	/**
	 * A leaf that already holds this many entries splits when one more arrives. With 1, the second
	 * entity triggers a split.
	 */
	private static final int SUBDIVIDE_TRESHOLD = 1;
	
	private static QuadTree[] sTrees;
	private static int sFreeIdx = 0;
	
	private float mX, mY, mWidth, mHeight;
	private int mDepth;
	private LinkedList<Entity> mObjects;
	private QuadTree mUR, mLR, mUL, mLL;
	
	public QuadTree(float width, float height) {
		this(0f, 0f, width, height, 0);
		sFreeIdx = 0;
		if (sTrees == null) {
			// 85 = 1 + 4 + 16 + 64, the node count of a tree split fully down to depth 3.
			sTrees = new QuadTree[85];
			for (int i = 0; i < 85; i++) {
				sTrees[i] = new QuadTree();
			}
		}
	}
	
	private QuadTree() {
		mObjects = new LinkedList<Entity>();
	}
	
	private QuadTree(float x, float y, float width, float height, int depth) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mDepth = depth;
		mObjects = new LinkedList<Entity>();
	}
	
	/**
	 * Reuses the root node and takes child nodes from pool index 0 again.
	 */
	public void rebuild(float width, float height, List<Entity> list) {
		mX = 0f;
		mY = 0f;
		mWidth = width;
		mHeight = height;
		mDepth = 0;
		sFreeIdx = 0;
		
		mUR = null;
		mLR = null;
		mUL = null;
		mLL = null;
		
		mObjects.clear();
		
		Iterator<Entity> itr = list.iterator();
		while (itr.hasNext()) {
			Entity e = itr.next();
			addObject(e);
		}
	}
	
	/**
	 * The shape is wrapped in a throwaway entity. It is not stored in the tree, so no stored entry
	 * is skipped as being the query itself.
	 */
	public Set<Entity> findCandidates(Shape shape) {
		Entity e = new Entity("testEntity");
		e.setShape(shape);
		return findCandidates(e);
	}
	
	/**
	 * An unsplit root returns all its entries with no bounds test, including r if it is stored. A
	 * split tree collects entries only from leaves that r's bounds reach, and leaves r out.
	 */
	public Set<Entity> findCandidates(Entity r) {
		if (mLL == null) {
			HashSet<Entity> list = new HashSet<Entity>();
			Iterator<Entity> itr = mObjects.iterator();
			while (itr.hasNext()) {
				Entity o = itr.next();
				list.add(o);
			}
			return list;
		} else {
			RectF b = r.getBounds();
			IdentityHashSet<Entity> set = new IdentityHashSet<Entity>();
			findCandidates(r, b, set);
			return set.asSet();
		}
	}
	
	/**
	 * Once all 85 pooled nodes are taken, the exception is printed and null is returned.
	 */
	private static QuadTree obtain(float x, float y, float width, float height, int depth) {
		QuadTree tree = null;
		try {
			int idx = sFreeIdx++;
			tree = sTrees[idx];
			
			tree.mX = x;
			tree.mY = y;
			tree.mWidth = width;
			tree.mHeight = height;
			tree.mDepth = depth;
			tree.mObjects.clear();
			
			tree.mUR = null;
			tree.mLR = null;
			tree.mUL = null;
			tree.mLL = null;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return tree;
	}
	
	private void findCandidates(Entity r, RectF b, UniqueSet<Entity> list) {
		if (mLL == null) {
			Iterator<Entity> itr = mObjects.iterator();
			while (itr.hasNext()) {
				Entity o = itr.next();
				if (o != r) {
					list.put(o);
				}
			}
			return;
		}
		
		if (b == null) return;
		
		// Tree is subdivided, pass the work to the child leaves
		float xSplit = mX + mWidth/2;
		float ySplit = mY + mHeight/2;
		
		// An entity that straddles a split line is searched on both sides. The identity set keeps
		// each result once.
		if (b.left < xSplit) {
			if (b.top > ySplit) { mUL.findCandidates(r, b, list); }
			if (b.bottom < ySplit) { mLL.findCandidates(r, b, list); }
		}
		if (b.right > xSplit) {
			if (b.top > ySplit) { mUR.findCandidates(r, b, list); }
			if (b.bottom < ySplit) { mLR.findCandidates(r, b, list); }
		}
	}
	
	public void addObject(Entity r) {
		RectF b = r.getBounds();
		if (b == null) return;
		
		// Leaves at maximum depth accept any number of entries.
		if (mDepth >= SUBDIVIDE_MAX_DEPTH) {
			// We're at max depth, just add the object to this leaf
			mObjects.add(r);
		} else {
			if (mLL != null) {
				// Quadtree has been subdivided, add the object to proper leaf
				float xSplit = mX + mWidth/2;
				float ySplit = mY + mHeight/2;
				addObject(xSplit, ySplit, r);
			} else {
				// This leaf hasn't been subdivided yet
				if (mObjects.size() < SUBDIVIDE_TRESHOLD) {
					// Leaf has too few entries to justify subdivision
					mObjects.add(r);
				} else {
					// This leaf has reached a treshold of entries,
					// subdivide it
					mObjects.add(r);
					subdivide();
				}
			}
		}
	}
	
	/**
	 * The child nodes go back to the pool: its index starts again from 0, as in rebuild.
	 */
	public void clear() {
		sFreeIdx = 0;
		if (mLL != null) {
			mLL.clear();
			mUL.clear();
			mLR.clear();
			mUR.clear();
			mUR = null;
			mLR = null;
			mUL = null;
			mLL = null;
		}
		mObjects.clear();
	}
	
	private void subdivide() {
		if (mDepth >= SUBDIVIDE_MAX_DEPTH) return;
		
		float x = mX;
		float y = mY;
		float hw = mWidth/2;
		float hh = mHeight/2;
		int d = mDepth+1;
		
		// LL sits at the origin corner and UL above it, because y grows upward.
		mLL = obtain(x, y, hw, hh, d);
		mUL = obtain(x, y+hh, hw, hh, d);
		mUR = obtain(x+hw, y+hh, hw, hh, d);
		mLR = obtain(x+hw, y, hw, hh, d);
		
		// Add any objects in current leaf to new child leaves
		Iterator<Entity> i = mObjects.iterator();
		while (i.hasNext()) {
			Entity r = i.next();
			placeObject(x + hw, y + hh, r);
		}
		
		// placeObject skips the threshold check, so any child left holding more than one entry is
		// split right away, down to the depth limit.
		checkAndSplit();
		
		// After a split this node keeps no entries. They all live in the children.
		mObjects.clear();
	}
	
	private void checkAndSplit() {
		if (mUL.mObjects.size() > 1) {
			mUL.subdivide();
		}
		if (mLL.mObjects.size() > 1) {
			mLL.subdivide();
		}
		if (mUR.mObjects.size() > 1) {
			mUR.subdivide();
		}
		if (mLR.mObjects.size() > 1) {
			mLR.subdivide();
		}
	}
	
	/**
	 * Adds object to a leaf immediately without re-checks for possible leaf subdivision
	 */
	private void placeObject(float xSplit, float ySplit, Entity r) {
		RectF b = r.getBounds();
		
		if (b.left < xSplit) {
			if (b.top > ySplit) { mUL.mObjects.add(r); }
			if (b.bottom < ySplit) { mLL.mObjects.add(r); }
		}
		if (b.right > xSplit) {
			if (b.top > ySplit) { mUR.mObjects.add(r); }
			if (b.bottom < ySplit) { mLR.mObjects.add(r); }
		}
	}
	
	/**
	 * An entity that crosses both split lines goes into all four children.
	 */
	private void addObject(float xSplit, float ySplit, Entity r) {
		RectF b = r.getBounds();
		
		if (b.left < xSplit) {
			// Left side
			if (b.top > ySplit) {
				// Upper left
				mUL.addObject(r);
			}
			if (b.bottom < ySplit) {
				// Lower left
				mLL.addObject(r);
			}
		}
		if (b.right > xSplit) {
			// Right side
			if (b.top > ySplit) {
				// Upper right
				mUR.addObject(r);
			}
			if (b.bottom < ySplit) {
				// Lower right
				mLR.addObject(r);
			}
		}
	}
	
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2f);
		paint.setTextSize(20f);
		Paint p2 = new Paint();
		p2.setStyle(Paint.Style.STROKE);
		p2.setColor(Color.GREEN);
		p2.setStrokeWidth(1f);
		draw(canvas, paint, p2, mHeight, null);
	}
	
	private void draw(Canvas canvas, Paint gridPaint, Paint objectPaint, float height, String txt) {
	
		// Flips y for the canvas, whose y grows downward. With height 100, world y 0 draws at
		// canvas y 100.
		float y = height - mY;
		
		canvas.drawRect(this.mX, y, mX + mWidth, y - mHeight, gridPaint);
		
		if (txt != null) {
			canvas.drawText(txt, this.mX, y, gridPaint);
		}
		
		if (mLL != null) {
			mLL.draw(canvas, gridPaint, objectPaint, height, "LL");
			mUL.draw(canvas, gridPaint, objectPaint, height, "UL");
			mLR.draw(canvas, gridPaint, objectPaint, height, "LR");
			mUR.draw(canvas, gridPaint, objectPaint, height, "UR");
		}
		
		Iterator<Entity> i = mObjects.iterator();
		while (i.hasNext()) {
			Entity r = i.next();
			RectF b = r.getBounds();
			canvas.drawRect(b.left, height - b.top, b.right, height - b.bottom, objectPaint);
		}
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("{QuadTree, (%.2f, %.2f) %.2fx%.2f, ", mX, mY, mWidth, mHeight) + mObjects.toString() + "}");
		return builder.toString();
	}
	
	/**
	 * Removed entities are matched by reference. Removals and relocations finish before the new
	 * entities are inserted.
	 */
	public void refresh(List<Entity> added, List<Entity> removed) {
		HashSet<Entity> list = new HashSet<Entity>();
		if (!removed.isEmpty()) {
			IdentityHashMap<Entity, Boolean> map = new IdentityHashMap<Entity, Boolean>();
			Iterator<Entity> itr = removed.iterator();
			while (itr.hasNext()) {
				Entity r = itr.next();
				map.put(r, Boolean.FALSE);
			}
			update(map, list);
		} else {
			update(null, list);
		}
		
		Iterator<Entity> itr2 = added.iterator();
		while (itr2.hasNext()) {
			Entity r = itr2.next();
			addObject(r);
		}
	}
	
	/**
	 * A leaf drops removed entries and passes entries that left its bounds up through
	 * newCellCandidates. The parent re-adds the ones still inside its own bounds and passes the
	 * rest further up. A node with no entries and no children does nothing.
	 */
	private void update(IdentityHashMap<Entity, Boolean> map, Set<Entity> newCellCandidates) {
		float left = mX;
		float bottom = mY;
		float top = mY + mHeight;
		float right = mX + mWidth;
		
		if (!mObjects.isEmpty()) {
			// Walks from the end so each removal can't shift entries not yet visited.
			for (int i = mObjects.size() - 1; i >= 0; i--) {
				Entity r = mObjects.get(i);
				
				if (map != null && map.containsKey(r)) {
					mObjects.remove(r);
				} else {
					RectF b = r.getBounds();
					
					if (((b.left > left && b.left < right) || (b.right > left && b.right < right))
							&& ((b.top < top && b.top > bottom) || (b.bottom < top && b.bottom > bottom))) {
						// Leave entity in this cell
					} else {
						// Undo addition of entity to this cell,
						// add it to list for addition in parent cell
						mObjects.remove(r);
						newCellCandidates.add(r);
					}
				}
			}
		} else {
			if (mLL != null) {
				Set<Entity> localCellCandidates = new HashSet<Entity>();
				mLL.update(map, localCellCandidates);
				mUL.update(map, localCellCandidates);
				mLR.update(map, localCellCandidates);
				mUR.update(map, localCellCandidates);
				
				if (localCellCandidates.isEmpty()) return;
				
				Iterator<Entity> itr = localCellCandidates.iterator();
				while (itr.hasNext()) {
					Entity r = itr.next();
					
					RectF b = r.getBounds();
					if (((b.left > left && b.left < right) || (b.right > left && b.right < right))
							&& ((b.top < top && b.top > bottom) || (b.bottom < top && b.bottom > bottom))) {
						/**
						 * Entity can be added to this cell but unfortunately
						 * we can't tell which of the leaves to add this entity to,
						 * immediately re-add it so we can determine that
						 */
						addObject(r);
					} else {
						// Entity can't be added to this cell (or any of it's siblings),
						// add it to the candidates list for the parent cell to put
						// in a sibling cell
						newCellCandidates.add(r);
					}
				}
			}
		}
	}
	
	
	private interface UniqueSet<T> {
		public void put(T item);
		public Set<T> asSet();
	}
	
	/**
	 * Collects by reference: two distinct entities that are equal() are both kept, and one entity
	 * reached through several leaves appears once.
	 */
	private static class IdentityHashSet<T> implements UniqueSet<T> {
		
		private IdentityHashMap<T, Boolean> mHashMap;
		
		public IdentityHashSet() {
			mHashMap = new IdentityHashMap<T, Boolean>();
		}
		
		@Override
		public Set<T> asSet() {
			return mHashMap.keySet();
		}

		@Override
		public void put(T item) {
			mHashMap.put(item, Boolean.TRUE);
		}
		
	}
	
}
