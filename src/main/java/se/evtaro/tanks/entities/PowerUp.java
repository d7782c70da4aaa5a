/*
 * A map pickup that starts hidden inside an ExplodingBall crate and becomes collectable once
 * projectiles break the crate. construct reads the pickup kind and crate rotation from level
 * arguments. init builds the crate on a 40x40 rectangle that the pickup also uses as its own
 * collision shape, and prepares the pickup's real shape and an optional pulsing animation. While
 * the crate is intact, drawing and projectile hits go to the crate. After it breaks, the collision
 * shape switches to the pickup shape, and a tank that takes the pickup unregisters it and plays a
 * grow-and-fade animation.
 */
package se.evtaro.tanks.entities;

import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Circle;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.model.AlphaItemAnimation;
import se.evtaro.tanks.model.ItemAnimation;
import se.evtaro.tanks.model.ItemAnimationSet;
import se.evtaro.tanks.model.ScaledItemAnimation;

public class PowerUp extends MapObject {
	public static final int TYPE_LIFE = 1;
	public static final int TYPE_PROJECTILE = 2;
	public static final int TYPE_MINE = 3;
	
	/**
	 * Rotation applied to the crate's 40x40 rectangle, read from the "boxangle" argument.
	 */
	private int mBoxAngle = 0;
	/**
	 * Becomes true only in hitByProjectile, on the hit that destroys the crate.
	 */
	private boolean mIsAvailable = false;
	private ExplodingBall mBall;
	private ItemAnimationSet mAnimation;
	/**
	 * The pickup's own collision shape, kept aside until the crate breaks; until then mShape is
	 * the crate rectangle.
	 */
	private Shape mPowerShape;
	private int mType = TYPE_LIFE; 
	
	@Override
	public void construct(Map<String, String> args) {
		super.construct(args);
		// A missing or unrecognised "type" keeps the TYPE_LIFE default.
		if (args.containsKey("type")) {
			String type = args.get("type");
			if (type.equals("life")) {
				mType = TYPE_LIFE;
			} else if (type.equals("projectile")) {
				mType = TYPE_PROJECTILE;
			} else if ("mine".equals(type)) {
				mType = TYPE_MINE;
			}
		}
		if (args.containsKey("boxangle")) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException out of
			// construct.
			mBoxAngle = Integer.parseInt(args.get("boxangle"));
		}
		
		mWorld.registerPausableRenderable(this, false);
	}
	
	
	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		// Collects the crate's arguments for ExplodingBall.construct: its position, plus the names
		// of the intact texture and the destroyed texture. Projectile and mine pickups use the
		// same ammo crate textures.
		Map<String, String> args = new HashMap<String, String>();
		Shape shape = null;
			
		if (mType == TYPE_LIFE) {
			// The pickup image depends on LocalConfig.canUsePowerUps, and mines always use one
			// image. mResId is assigned before super.init runs.
			if (LocalConfig.canUsePowerUps) {
				mResId = R.drawable.heart_small;
			} else {
				mResId = R.drawable.heart_small_free;
			}
			shape = new Circle();
			((Circle)shape).setRadius(20);
			args.put("x", String.valueOf(mX));
			args.put("y", String.valueOf(mY));
			args.put("texture", "medic_box_1");
			args.put("dest-texture-count", "1");
			args.put("dest-texture-1", "medic_box_3");
		} else if (mType == TYPE_PROJECTILE) {
			if (LocalConfig.canUsePowerUps) {
				mResId = R.drawable.powerbullet;
			} else {
				mResId = R.drawable.powerbullet_free;
			}
			shape = new Rectangle(16, 32, 317);
			args.put("x", String.valueOf(mX));
			args.put("y", String.valueOf(mY));
			args.put("texture", "ammo_box_1");
			args.put("dest-texture-count", "1");
			args.put("dest-texture-1", "ammo_box_3");
		} else if (mType == TYPE_MINE) {
			mResId = R.drawable.mine;
			shape = new Rectangle(32, 32, 0);
			args.put("x", String.valueOf(mX));
			args.put("y", String.valueOf(mY));
			args.put("texture", "ammo_box_1");
			args.put("dest-texture-count", "1");
			args.put("dest-texture-1", "ammo_box_3");
		}
		mPowerShape = shape;

		super.init(gl, width, height, realWidth, realHeight);
		
		// A single rectangle object is shared by the pickup (as mShape) and the ball (as
		// mBall.mShape), so both collide in the same place until hitByProjectile swaps mShape.
		Rectangle r = new Rectangle(); 
		r.setHeight(40);
		r.setWidth(40);
		r.setRotation(mBoxAngle);
		mShape = r;
		
		mBall = new ExplodingBall();
		mBall.mWorld = mWorld;
		mBall.construct(args);
		// Assigned after construct, so the ball uses the shared crate rectangle.
		mBall.mShape = r;
		mBall.init(gl, width, height, realWidth, realHeight);
		
		// Only life and projectile pickups pulse, and only when power-ups are enabled. Mines and
		// disabled pickups keep mAnimation null and are drawn through super.render. The scale runs
		// from 1.0 to 1.1 over 1000, with CycleInterpolator(1) going out and back in each loop.
		if (mType == TYPE_LIFE && LocalConfig.canUsePowerUps) {
			ItemAnimation mScaleAnimation = new ScaledItemAnimation(mItem, mX, mY);
			mScaleAnimation.setInterpolator(new CycleInterpolator(1));
			mAnimation = new ItemAnimationSet(mItem, mX, mY);
			mAnimation.add(mScaleAnimation, 1.0f, 1.1f, 1000);
			mAnimation.init();
			mAnimation.loop(true);
		} else if (mType == TYPE_PROJECTILE && LocalConfig.canUsePowerUps) {
			ItemAnimation mScaleAnimation = new ScaledItemAnimation(mItem, mX, mY);
			mScaleAnimation.setInterpolator(new OvershootInterpolator(1.1f));
			mAnimation = new ItemAnimationSet(mItem, mX, mY);
			mAnimation.add(mScaleAnimation, 1.0f, 1.1f, 1000);
			mAnimation.init();
			mAnimation.loop(true);
		}
	}
	
	public void render(GL10 gl) {
		// Draws the crate while it is intact, and the pickup afterwards.
		if (!mBall.isDestroyed()) {
			mBall.render(gl);
		} else {
			if (mAnimation != null) {
				mAnimation.render(gl);
			} else {
				super.render(gl);
			}
		}
	}
	public void process(long dt) {
		if (mAnimation != null) {
			mAnimation.process(dt);
		}
		super.process(dt);
	}
	
	/**
	 * Returns true when the projectile struck the intact crate. Returns false once the crate is
	 * gone, and Projectile then ends that shell after its bounce.
	 */
	public boolean hitByProjectile(Projectile projectile) {
		boolean result = true;
		// While the exploding ball is intact, the projectile hits the ball.
		if (!mBall.isDestroyed()) {
			mBall.hitByProjectile(projectile);
			// Once the ball is destroyed the power up becomes available.
			if (mBall.isDestroyed()) {
				// The pickup shape was created without a position, so it is placed at the pickup
				// before it replaces the crate rectangle.
				mPowerShape.setPosition(mX, mY);
				mShape = mPowerShape;
				mIsAvailable = true;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns false only when the tank actually took the pickup. A hit before the crate breaks, or
	 * a tank-side call that returns false, leaves the pickup in place for a later touch.
	 */
	public boolean hitByTank(Tank tank) {
		boolean result = true;
		if (tank.canUsePowerUps()) {
			boolean used = false;
			if (mBall.isDestroyed()) {
				if (mType == TYPE_LIFE) {
					used = tank.addLife();
				} else if (mType == TYPE_PROJECTILE) {
					used = tank.addPowerProjectiles();
				} else if (mType == TYPE_MINE) {
					InventoryMine mine = new InventoryMine();
					used = mWorld.addToInventory(mine);
				}
			}
			
			
			
			if (used) {
				// Stops the pickup from being drawn and processed, then animates its item at the
				// same spot: scale 1 to 6 and alpha 1 to 0, both over 250.
				mWorld.unregisterPausableRenderable(this, true);
				
				ScaledItemAnimation scaled = new ScaledItemAnimation(mWorld, mItem, mX, mY);
				AlphaItemAnimation alpha = new AlphaItemAnimation(mWorld, mItem, mX, mY);
				ItemAnimationSet set = new ItemAnimationSet(mWorld, mItem, mX, mY);
				set.add(scaled, 1.0f, 6.0f, 250);
				set.add(alpha, 1.0f, 0.0f, 250);
				set.start();
				
				result = false;
			}
		}
		return result;
	}
	
	public boolean isAvailable() {
		return mIsAvailable;
	}
	
	public int getType() {
		return mType;
	}
}
