/*
 * Plays a nine-frame explosion sprite at an impact point. The constructor adds it to the world,
 * registers it as a pausable renderable and picks a random rotation. init loads the textures
 * "explosion_small_0" to "explosion_small_8" by name. render draws at 0.4 scale and counts draws,
 * and process moves to the next texture once enough draws have passed. After the last texture, it
 * unregisters itself.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class ProjectileExplosion implements Renderable {
	private World mWorld;
	private Texture[] mTextures;
	private final String res_name = "explosion_small_";
	private final int mNbrOfTextures = 9;
	private RenderItem mItem;
	private float mX, mY, mAngle;
	/**
	 * Counted in render calls, not milliseconds. A texture changes only after more than four
	 * draws, so each frame shows at least five times.
	 */
	private static final long sNextFrameThreasHold = 4;
	private int mNextTextureIndex = 1;
	private long mTimeToChangeTexture = 0;
	
	public ProjectileExplosion(World w, float x, float y) {
		mWorld = w;
		mX = x;
		mY = y;
		
		mWorld.addObject(this);
		mWorld.registerPausableRenderable(this, true);
		
		mAngle = (float)Math.random() * 360;
	}
	
	public float getX() {
		return mX;
	}
	public float getY() {
		return mY;
	}
	public int getRank() {
		return 8;
	}
	public RectF getBounds() {
		return null;
	}
	public Shape getShape() {
		return null;
	}
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		mTextures = new Texture[mNbrOfTextures];
		
		int texture = -1;
		for (int i = 0; i < mTextures.length; i++) {
			try {
				// If parsing fails, texture keeps its previous value, or -1 for the first frame,
				// and is still loaded.
				texture = ArgsParser.parseTextureId(new R.drawable(), res_name + i);
			} catch (ArgsParser.ParseException e) {
				e.printStackTrace();
			}
			mTextures[i] = TextureUtil.loadBitmap(gl, texture);
		}
		mItem = new RenderItem(mTextures[0]);
		mItem.init(gl, width, height);
	}
	public void render(GL10 gl) {
		mItem.render(gl, mX, mY, mAngle, 0.4f);
		mTimeToChangeTexture++;
	}
	public void process(long dt) {
		if (mTimeToChangeTexture > sNextFrameThreasHold) {
			if (mNextTextureIndex < mNbrOfTextures) {
				// Update texture
				mItem.setTexture(mTextures[mNextTextureIndex++]);
				// Reset 'timer'
				mTimeToChangeTexture = 0;
			} else {
				// Unregister from world, no more frames to render
				mWorld.unregisterPausableRenderable(this, true);
			}
		}
	}
	public void destroy() {}
}
