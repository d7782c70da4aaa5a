/*
 * Builds one tank-fire effect from four textured particle emitters (glow, smoke, fire and sparks)
 * and passes each lifecycle call on to all four. Each child gets its own colors, speed and
 * lifetime ranges in initiate. It is then started, processed and rendered through this composite,
 * the only emitter that start registers with the world.
 */
package se.evtaro.tanks.model;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;

/**
 * Class TankFire
 * <p>
 * Emitter for tank fire.
 *
 */
public class TankFire extends Emitter {

    /**
     * Emitter for the glow.
     */
    private TexturedEmitter mGlow = new TexturedEmitter(mWorld, R.drawable.glow);

    /**
     * Emitter for sparks.
     */
    private TexturedEmitter mSparks = new TexturedEmitter(mWorld, R.drawable.sparks);

    /**
     * Emitter for the fire particles.
     */
    private TexturedEmitter mEmitter = new TexturedEmitter(mWorld, R.drawable.fire);

    /**
     * Emitter for the smoke particles.
     */
    private TexturedEmitter mSmoke = new TexturedEmitter(mWorld);

    /**
     * Create the tank fire emitter
     *
     * @param world the world to use
     */
    public TankFire(World world) {
        super(world);
    }

    @Override
    public void init(GL10 gl, int w, int h, int imageW, int imageH) {
        // Each child loads its own texture and builds its render item here; the size arguments are
        // passed through unchanged.
        mGlow.init(gl, w, h, imageW, imageH);
        mSparks.init(gl, w, h, imageW, imageH);
        mEmitter.init(gl, w, h, imageW, imageH);
        mSmoke.init(gl, w, h, imageW, imageH);
    }

    @Override
    public void initiate(float x, float y, int maxParticles) {
        mEmitter.setColor(-1.0f, 0.369f, 0.204f);
        mEmitter.setColor(0.7f, 0.9f);
        mEmitter.setSpeed(15, 25);
        mEmitter.setTTL(400, 1600);
        mEmitter.mAlpha = 0.5f;

        mSmoke.setColor(0.3f, 0.6f);

        mSmoke.setSpeed(5, 15);
        mSmoke.setTTL(500, 2000);
        mSmoke.mAlpha = 0.8f;

        mSparks.setColors(new ParticleColor[]{new ParticleColor(1.0f, 0.9f, 0.0f),
                new ParticleColor(0.7f, 0.369f, 0.204f)});
        mSparks.setSpeed(50, 120);
        mSparks.setTTL(200, 900);

        mGlow.setColor(0.7f, 0.369f, 0.204f);
        mGlow.setSpeed(5, 10);
        mGlow.setTTL(1000, 3000);

        // Child particle counts are fixed at 10, 6, 10 and 10, and the children start at the
        // stored mX, mY set by setPosition rather than at the x, y arguments.
        mGlow.initiate(mX, mY, 10);
        mSparks.initiate(mX, mY, 6);
        mEmitter.initiate(mX, mY, 10);
        mSmoke.initiate(mX, mY, 10);
    }

    @Override
    public void setEmitterShape(EmitterShape shape) {
        mEmitter.setEmitterShape(shape);
        mSparks.setEmitterShape(shape);
        mSmoke.setEmitterShape(shape);
        mGlow.setEmitterShape(shape);
    }

    @Override
    public void process(long dt) {
        mGlow.process(dt);
        mSmoke.process(dt);
        mEmitter.process(dt);
        mSparks.process(dt);
    }

    @Override
    public void render(GL10 gl) {
        // Children are drawn in this order, so sparks are drawn last, over the fire, smoke and
        // glow.
        mGlow.render(gl);
        mSmoke.render(gl);
        mEmitter.render(gl);
        mSparks.render(gl);
    }

    /**
     * Set the position of this emitter.
     * It will be updated to reflect the new position.
     *
     * @param x the x-position
     * @param y the y-position
     */
    @Override
    public void setPosition(float x, float y) {
        // Storing the position here is what initiate later reads as the children's start point.
        mX = x;
        mY = y;
        mGlow.setPosition(x, y);
        mSmoke.setPosition(x, y);
        mEmitter.setPosition(x, y);
        mSparks.setPosition(x, y);
    }


    @Override
    public void start() {
        mGlow.startInternal();
        mSmoke.startInternal();
        mEmitter.startInternal();
        mSparks.startInternal();
        // Only this composite is registered, so the world's process and render calls reach the
        // children through the methods above.
        mWorld.registerPausableRenderable(this, true);
    }
}
