/*
 * Draggable inventory icon that the player can drop onto the map. Pressing it stops layout from
 * moving it, dragging moves it and its shape, and releasing it tests for overlapping world
 * entities and asks the subclass's tryPlace whether the drop is allowed. An accepted drop calls
 * onItemPlaced, then takes the item out of the inventory and the world. A refused drop marks the
 * inventory changed so the next layout pass puts the item back in the row. setInventory must be
 * called before init, which also flags the inventory as changed.
 */
package se.evtaro.tanks.entities;

import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.collision.CollisionChecker;
import se.evtaro.tanks.collision.Point;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.ResponseObject;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.model.Interactable;
import se.evtaro.tanks.model.Inventory;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public abstract class InventoryItem extends Entity implements Renderable, Interactable {

	private int mResId;
	protected RenderItem mItem;
	
	private Inventory mInventory;
	private boolean mPressed;
	
	public InventoryItem(int resId) {
		super();
		
		mResId = resId;
	}
	
	// Ignored while the item is being dragged
	public void setPosition(float x, float y) {
		if(!mPressed)
			setPositionInternal(x, y);
	}
	
	private void setPositionInternal(float x, float y) {
		mX = x;
		mY = y;
		
		if(mShape != null) {
			mShape.setPosition(x, y);
		}
	}
	
	public float getWidth() {
		return mItem != null ? mItem.width : 0;
	}
	
	@Override
	public int getRank() {
		return 10;
	}
	
	@Override
	public void init(GL10 gl, int screenW, int screenH, int scaleW, int scaleH) {
		Texture texture = TextureUtil.loadBitmap(gl, mResId);
		mItem = new RenderItem(texture);
		mItem.init(gl, screenW, screenH);
		
		// The collision rectangle matches the texture size and is what isHit and onRelease test
		// against.
		mShape = new Rectangle(texture.width, texture.height, 0);
		mShape.setPosition(mX, mY);
		
		mInventory.setAsChanged();
	}

	@Override
	public void render(GL10 gl) {
		mItem.render(gl, mX, mY);
	}

	@Override
	public void process(long ms) {}

	@Override
	public void destroy() {}
	
	public void setInventory(Inventory inv) {
		mInventory = inv;
	}

	@Override
	public int getInteractableRank() {
		return 9;
	}

	@Override
	public boolean isHit(float x, float y) {
		return mShape.hasCollided(new Point(x, y)) != null;
	}

	@Override
	public boolean isMoveable() {
		return true;
	}

	@Override
	public boolean onPress(float x, float y) {
		mPressed = true;
		return true;
	}

	@Override
	public void onRelease() {
		mPressed = false;
		
		boolean collided = false;
		
		// Only the first overlapping entity that tryPlace accepts is used, and overlapping
		// entities it refuses are skipped.
		Set<Entity> r = mWorld.findCandidates(mShape);
		for(Entity e : r) {
			Shape s = e.getShape();
			
			if(s == null)
				continue;
			
			if(e == this)
				continue;
			
			ResponseObject obj = CollisionChecker.hasCollided(mShape, s);
			if(obj == null)
				continue;
			collided = true;
			
			if(tryPlace(e)) {
				placeItem();
				break;
			} 
		}
		
		// tryPlace(null) is asked only when nothing overlapped. Every other path, including a drop
		// already placed inside the loop, marks the inventory changed.
		if(!collided && tryPlace(null)) {
			placeItem();
		} else {
			mInventory.setAsChanged();
		}
	}
	
	private void placeItem() {

		// The callback runs first, while the item still holds the drop position.
		onItemPlaced(mX, mY);
		mInventory.remove(this);
		mWorld.removeObject(this);
	}

	@Override
	public void onDrag(float x, float y) {
		setPositionInternal(x, y);
	}
	
	protected abstract void onItemPlaced(float x, float y);
	
	protected abstract boolean tryPlace(Entity e);
}
