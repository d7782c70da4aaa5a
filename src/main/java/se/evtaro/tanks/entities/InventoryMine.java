/*
 * Inventory item for a mine that can be dropped only where it overlaps no other entity, and the
 * drop adds a new Mine to the world at that spot. Its icon appears through a delayed scale
 * animation and is not drawn until that animation has started.
 */
package se.evtaro.tanks.entities;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.model.ScaledItemAnimation;

public class InventoryMine extends InventoryItem{

	private ScaledItemAnimation mAnim;
	
	public InventoryMine() {
		super(R.drawable.mine_inv);
	}
	
	@Override
	public void init(GL10 gl, int screenW, int screenH, int scaleW, int scaleH) {
		super.init(gl, screenW, screenH, scaleW, scaleH);
		
		mAnim = new ScaledItemAnimation(mItem, mX, mY);
		mAnim.setDelay(250);
		mAnim.start(3, 1, 200);
	}
	
	@Override
	public void process(long ms) {
		super.process(ms);
		
		if(!mAnim.hasEnded())
			mAnim.process(ms);
	}
	
	@Override
	public void render(GL10 gl) {
		if(mAnim.hasStarted()) 
			super.render(gl);
	}

	@Override
	protected boolean tryPlace(Entity e) {
		return e == null;
	}

	@Override
	public void onItemPlaced(float x, float y) {
		Mine m = new Mine(mWorld, x, y);
		mWorld.addObject(m);
	}
}
