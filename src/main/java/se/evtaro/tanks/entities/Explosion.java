/*
 * Self-registering explosion effect: the constructor adds itself and a textured smoke emitter to
 * the world, and init loads a nine-frame sprite sequence. process steps to the next frame once
 * render has run more than four times since the last change. The emitter starts when frame index 5
 * is shown, and after the last frame the emitter stops and the explosion removes and unregisters
 * itself.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.SquareEmitterShape;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.model.TexturedEmitter;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class Explosion implements Renderable{

	private final String res_name = "explosion_";
	private final int mNbrOfTextures = 9;
	private static final long sNextFrameThreasHold = 4;
	
	private float mX;
	private float mY;
	private float mAngle;
	
	private World mWorld;

	private Texture[] mTextures;
	private RenderItem mItem;

	/**
	 * Frame 0 is shown by init, so stepping starts at 1.
	 */
	private int mNextTextureIndex = 1;
	/**
	 * Counts render calls, not milliseconds, so the frame rate follows the render loop and not the
	 * ms passed to process.
	 */
	private long mTimeToChangeTexture = 0;
	
	TexturedEmitter mEmitter;
	
	public Explosion(World w, float x, float y) {
		mWorld = w;
		mX = x;
		mY = y;
		
		mWorld.addObject(this);
		mWorld.registerPausableRenderable(this, true);
		
		// Each explosion gets its own random rotation in the range [0, 360) degrees.
		mAngle = (float)Math.random() * 360;
		
		RectF b = new RectF();
		b.bottom += 10;
		b.top -= 10;
		b.left += 10;
		b.right -= 10;
		
		SquareEmitterShape shape = new SquareEmitterShape();
		shape.setBounds(b);
		
		mEmitter = new TexturedEmitter(mWorld);
		mEmitter.setColor(0.3f, 0.6f);
		mEmitter.setTTL(1000, 2000);
		mEmitter.setSpeed(15, 20);
		mEmitter.initiate(mX, mY, 15);
		mEmitter.setEmitterShape(shape);
		mEmitter.setPosition(mX, mY);
		
		mWorld.addObject(mEmitter);
	}
	
	@Override
	public void destroy() {

	}

	@Override
	public float getX() {
		return mX;
	}

	@Override
	public float getY() {
		return mY;
	}

	@Override
	public int getRank() {
		return 8;
	}

	@Override
	public RectF getBounds() {
		return null;
	}

	@Override
	public Shape getShape() {
		return null;
	}
	
	@Override
	public void init(GL10 gl, int screenWidth, int screenHeight,
            int scaleWidth, int scaleHeight) {
	    mTextures = new Texture[mNbrOfTextures];
	    
	    int texture = -1;
	    for(int i = 0; i < mTextures.length; i++) {
	        try {
	            texture = ArgsParser.parseTextureId(new R.drawable(), res_name+i);
	        } catch (ArgsParser.ParseException e) {
	            e.printStackTrace();
	        }
            mTextures[i] = TextureUtil.loadBitmap(gl, texture);
        }
	    
	    mItem = new RenderItem(mTextures[0]);
	    mItem.init(gl, screenWidth, screenHeight);
	    mItem.setAlpha(0.5f);
	    
        
	}

	@Override
	public void render(GL10 gl) {
		mItem.render(gl, mX, mY, mAngle);
		mTimeToChangeTexture++;
	}

	@Override
	public void process(long ms) {
		// The counter must reach 5 before a step, so each frame lasts five render calls. After
		// index 8 is shown the index is 9, and the next step ends the effect.
		if(mTimeToChangeTexture > sNextFrameThreasHold) {
			if(mNextTextureIndex < mNbrOfTextures) {
				mItem.setTexture(mTextures[mNextTextureIndex++]);
				
				mTimeToChangeTexture = 0;
				if(mNextTextureIndex == 5) {
					mEmitter.start();
				}
			} else {
				mEmitter.stopEmitting();
				mWorld.removeObject(this);
				mWorld.unregisterPausableRenderable(this, true);
			}
			
		}
	}
	
}
