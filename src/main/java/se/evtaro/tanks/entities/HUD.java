/*
 * Heads-up display with three heart slots per tank that show its life, a row of ammunition icons
 * for the local tank, and a horizontally centred row of inventory items. init loads all textures
 * and sizes the ammunition cell from the larger bullet icon. process lays out the inventory again
 * only when it reports a change. render draws the local tank's hearts and shots on the left and
 * the remote tank's hearts on the right. A tank not yet passed to setTanks is skipped.
 */
package se.evtaro.tanks.entities;

import android.util.Pair;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.Inventory;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.AU;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class HUD extends Entity implements Renderable{

	private Tank mLocal;
	private Tank mRemote;
	
	private int mWidth, mHeight;
	
	private Inventory mInventory;
	private float mInvOffsetX, mInvCenterX, mInvCenterY;
	
	private float mCellWidth, mCellHeight;
	private float mCellOffsetX, mCellOffsetY;
	private float mCellCenterX, mCellCenterY;
	
	private Texture[] mLocalHeart;
	private Texture[] mRemoteHeart;
	
	private RenderItem[] mLocalItem;
	private RenderItem[] mRemoteItem;
	
	private RenderItem mPowerItem;
	private Texture mPowerShot;
	private RenderItem mShotItem;
	private Texture mShot;
	
	public HUD(World world) {
		super();
		setWorld(world);
	}
	
	public void setTanks(Tank local, Tank remote) {
		mLocal = local;
		mRemote = remote;
	}

	@Override
	public void destroy() {}

	@Override
	public void init(GL10 gl, int w, int h, int scaledW, int scaledH) {
		
		mWidth = w;
		mHeight =h;
		
		mInventory = mWorld.getInventory();
		mInvCenterX = w / 2f;
		mInvCenterY = h - 40;
		mInvOffsetX = 6;
		
		// Index 0 is the full heart, 1 the half heart and 2 the empty one; render picks among them
		// by life.
		mLocalHeart = new Texture[3];
		mRemoteHeart = new Texture[3];
		
		mLocalItem = new RenderItem[3];
		mRemoteItem = new RenderItem[3];
		
		mLocalHeart[0] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_full);
		mLocalHeart[1] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_half);
		mLocalHeart[2] = TextureUtil.loadBitmap(gl, R.drawable.heart_local_empty);
		
		mRemoteHeart[0] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_full);
		mRemoteHeart[1] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_half);
		mRemoteHeart[2] = TextureUtil.loadBitmap(gl, R.drawable.heart_remote_empty);
		
		for(int i = 0; i < mLocalHeart.length; i++) {
			mLocalItem[i] = new RenderItem(mLocalHeart[i]);
			mLocalItem[i].init(gl, w, h);
			mLocalItem[i].setColor(1f, 1f, 1f, 1f);
			
			mRemoteItem[i] = new RenderItem(mRemoteHeart[i]);
			mRemoteItem[i].init(gl, w, h);
			mRemoteItem[i].setColor(1f, 1f, 1f, 1f);
		}
		
		mShot = TextureUtil.loadBitmap(gl, R.drawable.bullet);
		mShotItem = new RenderItem(mShot);
		mShotItem.init(gl, w, h);
		mShotItem.setColor(1f, 1f, 1f, 1f);
		
		mPowerShot = TextureUtil.loadBitmap(gl, R.drawable.extra_bullet);
		mPowerItem = new RenderItem(mPowerShot);
		mPowerItem.init(gl, w, h);
		mPowerItem.setColor(1f, 1f, 1f, 1f);
		
		setupShotBox(mShotItem, mPowerItem);
	}
	
	private void setupShotBox(RenderItem... items) {
		if(items == null || items.length == 0) {
			return;
		}
		
		// Folds the icons down to the largest width and height, so one cell fits either bullet
		// texture.
		Pair<Float, Float> max = AU.fold(items, Pair.create(Float.MIN_VALUE, Float.MIN_VALUE),
										new AU.Function2<RenderItem, Pair<Float, Float>, Pair<Float, Float>>() {

			@Override
			public Pair<Float, Float> call(RenderItem a, Pair<Float, Float> u) {
				float w = Math.max(a.width, u.first);
				float h = Math.max(a.height, u.second);
				return Pair.create(w, h);
			}
		});
		mCellWidth = max.first;
		mCellHeight = max.second;
		
		mCellCenterX = mCellWidth / 2;
		mCellCenterY = mCellHeight / 2;
		
		mCellOffsetX = 6;
		mCellOffsetY = -18;
	}

	@Override
	public void process(long ms) {
		if(mInventory.hasChanged()) {
			int count = mInventory.getItemCount();
			
			float width = 0;
			for(InventoryItem i : mInventory)
				width += i.getWidth();
			
			// Starts at the left edge of the whole row, items plus the gaps between them. For
			// example, two items 20 wide with gap 6 span 46, so curX begins 23 left of the centre.
			float curX = mInvCenterX - (((count- 1)*mInvOffsetX + width) / 2);
			
			for(InventoryItem i : mInventory) {
				// Items are positioned by their centre, so the cursor advances half the width
				// before placing an item and the other half plus the gap after it.
				float w = i.getWidth()/2;
				curX += w;
				i.setPosition(curX, mInvCenterY);
				curX += (mInvOffsetX + w);
			}
		}
	}

	@Override
	public void render(GL10 gl) {
		
		if(mLocal != null) {
			int life = mLocal.getLife();
			
			int[] xs = new int[]{35, 102, 169}; 
			int y = mHeight - 35;
			for(int i = 1; i <= 3; i++) {
				// Each heart covers two life points. With life 3, heart 1 is full (3 >= 2), heart
				// 2 is half (3 == 3) and heart 3 is empty.
				if(life >= i*2) {
					mLocalItem[0].render(gl, xs[i-1], y, 0);
				} else if(life == i*2 - 1) {
					mLocalItem[1].render(gl, xs[i-1], y, 0);
				} else {
					mLocalItem[2].render(gl, xs[i-1], y, 0);
				}
			}
			
			int shotsLeft = mLocal.getShotsLeft();
			
			if(shotsLeft > 0) {
				// Vertical position of the shot row, derived from the heart row, half the full
				// heart's height, the cell's half height and the cell offset.
				float cy = y - (float)mLocalHeart[0].height / 2 - mCellCenterY - mCellOffsetY;
				int powerToRender = mLocal.getPowerBulletsLeft();
				// Plain shots are drawn first and power shots fill the remaining slots: 5 shots
				// with 2 power give 3 plain then 2 power icons. If power exceeds the total, every
				// slot is a power icon.
				int sToRender = (shotsLeft - powerToRender) < 0 ? 0 : (shotsLeft - powerToRender); 
				int i = 0;
				for( ;i < sToRender; i++) {
					// Icon i sits at the offset plus i+1 half cell widths; with a cell 16 wide the
					// icons sit at 14, 22 and 30.
					mShotItem.render(gl, mCellOffsetX + mCellCenterX * (i+1), cy);
				}
				
				for( ;i < shotsLeft; i++) {
					mPowerItem.render(gl, mCellOffsetX + mCellCenterX * (i+1), cy);
				}
			}
		}
		
		if(mRemote != null) {
			int life = mRemote.getLife();
			// Mirror of the local slots, measured from the right edge.
			int[] xs = new int[]{mWidth - 35, mWidth - 102, mWidth - 169}; 
			int y = mHeight - 35;
			for(int i = 1; i <= 3; i++) {
				if(life >= i*2) {
					mRemoteItem[0].render(gl, xs[i-1], y, 0);
				} else if(life == i*2 - 1) {
					mRemoteItem[1].render(gl, xs[i-1], y, 0);
				} else {
					mRemoteItem[2].render(gl, xs[i-1], y, 0);
				}
			}
		}
	}

	@Override
	public int getRank() {
		return 10;
	}

}
