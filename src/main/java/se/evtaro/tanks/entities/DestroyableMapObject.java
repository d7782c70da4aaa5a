/*
 * Map object that survives a configured number of projectile hits, showing the next damage texture
 * on each hit and removing itself from the world once the hits exceed the texture count. construct
 * reads the texture ids and the stacking flag from level arguments, init turns those ids into
 * loaded textures, and hitByProjectile counts hits and picks objectHit or objectDestroyed, which
 * subclasses can override.
 */
package se.evtaro.tanks.entities;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.TextureUtil;

public class DestroyableMapObject extends MapObject{

	/**
	 * Drawable ids parsed from the dest-texture-N arguments; index i holds the texture shown after
	 * hit i+1.
	 */
	protected int[] mDestResIds;
	
	protected int mHits;
	
	protected boolean mStackTextures;
	
	protected boolean mDestoryed;

	protected Texture[] mTextures;
	
	public DestroyableMapObject() {
		mHits = 0;
		mStackTextures = false;
		mDestoryed = false;
	}
	
	@Override
	public void init(GL10 gl, int screenW, int screenH, int scaleW, int scaleH) {
		super.init(gl, screenW, screenH, scaleW, scaleH);
		
		// With no damage textures mTextures stays null, and hitByProjectile then destroys on the
		// first hit, so objectHit never reads it.
		if(mDestResIds == null || mDestResIds.length <= 0) {
			return;
		}
		
		mTextures = new Texture[mDestResIds.length];
		for(int i = 0; i < mTextures.length; i++) {
			mTextures[i] = TextureUtil.loadBitmap(gl, mDestResIds[i]);
		}
	}

	@Override
	public void construct(Map<String, String> args) {
		super.construct(args);
		
		try {
			if(args.containsKey("dest-texture-count")) {
				int count = ArgsParser.parseInteger(args.get("dest-texture-count"));
				
				// An index whose dest-texture-N key is absent or fails to parse keeps the value 0.
				mDestResIds = new int[count];
				for(int i = 0; i < count; i++) {
					if(args.containsKey("dest-texture-" + (i + 1))) {
						try {
							mDestResIds[i] = ArgsParser.parseTextureId(new R.drawable(), args.get("dest-texture-"+(i + 1)));
						} catch (ArgsParser.ParseException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Read only inside the count branch, so without dest-texture-count the flag keeps
				// its false default.
				mStackTextures = ArgsParser.parseBoolean(args.get("dest-stack-textures"));
			}
		} catch (se.evtaro.tanks.level.ArgsParser.ParseException e1) {
			e1.printStackTrace();
		}
	}

	public void hitByProjectile(Projectile p) {
		
		mHits++;
		// With N textures, hits 1 to N change the texture and hit N+1 destroys. For example, with
		// 2 textures the third hit removes it, and without textures the first.
		if(mDestResIds == null || mHits > mDestResIds.length) {
			objectDestroyed(p);
			
			mWorld.removeObject(this);
			mDestoryed = true;
		} else {
			objectHit(p);
		}
	}
	
	public boolean isDestroyed() {
		return mDestoryed;
	}
	
	protected void objectHit(Projectile p) {
		mItem.setTexture(mTextures[mHits-1]);
	}
	
	protected void objectDestroyed(Projectile p) {}
	
}
