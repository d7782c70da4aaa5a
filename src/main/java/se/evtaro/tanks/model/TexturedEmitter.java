package se.evtaro.tanks.model;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

/**
 * Class TexturedEmitter
 * <p>
 * Draws textured particles of a general nature.
 *
 */
public class TexturedEmitter extends Emitter {

    /**
     * Time at which to start fading out.
     */
    protected int mALPHA_OUT = 500;

    /**
     * Angular velocity to apply to the particles in degrees/second (just a constant for now)
     */
    protected int mANG_VEL = 50;
    /**
     * Texture to use
     */
    private Texture mTex;

    /**
     * RenderItem to use for rendering
     */
    private RenderItem mItem;

    /**
     * The resource ID.
     */
    private int mResId;

    /**
     * Create a new TexturedEmitter
     *
     * @param world the world to assign this to
     * @param resId the resource ID to use
     */
    public TexturedEmitter(World world, int resId) {
        super(world);
        mResId = resId;
    }

    /**
     * Create a new TexturedEmitter
     *
     * @param world the world to assign this to
     */
    public TexturedEmitter(World world) {
        // Without a resource ID, particle32 is used as the texture.
        this(world, R.drawable.particle32);
    }

    @Override
    public void init(GL10 gl, int w, int h, int nW, int nH) {
        // mItem stays null until this runs, so render must not be called before init.
        mTex = TextureUtil.loadBitmap(gl, mResId);
        mItem = new RenderItem(mTex);
        mItem.init(gl, 0, 0);
    }

    @Override
    public void initiate(float x, float y, int maxParticles) {
        super.initiate(x, y, maxParticles);
        // Each call replaces the whole particle array. With maxParticles 0 the array is empty, and
        // the next process finds none alive and stops.
        mParticles = new Particle[maxParticles];
        for (int i = 0; i < maxParticles; i++) {
            mParticles[i] = makeParticle(null);
        }
    }

    @Override
    public void process(long dt) {
        if (!mEmitting) return;
        // dt is in milliseconds. For example, dt 16 gives 0.016 s, so 50 degrees per second turns
        // a particle 0.8 degrees.
        float dtF = dt / 1000f;
        int alive = 0;
        for (Particle p : mParticles) {
            p.x += p.vx * dtF;
            p.y += p.vy * dtF;
            p.z += p.vz * dtF;

            //update angle
            p.angle += mANG_VEL * dtF;
            // The angle resets to 0 instead of wrapping, so any overshoot past 360 is dropped.
            if (p.angle >= 360) p.angle = 0;

            p.TTL -= dt;
            // Without mMakeNew, an expired particle stays in the array with a negative TTL and is
            // still rendered.
            if (p.TTL <= 0 && mMakeNew) {
                makeParticle(p);
            }
            //Start fading out
            if (p.TTL < mALPHA_OUT) {
                // The fade is per call, not per time. From alpha 1.0 it takes 20 process calls
                // whatever dt is.
                p.a -= 0.05f;
                if (p.a < 0) {
                    p.a = 0;
                }
            }

            if (p.TTL > 0) {
                alive++;
            }
        }

        // The emitter stops once no particle has TTL above 0.
        if (alive == 0) {
            stop();
        }
    }

    @Override
    public void render(GL10 gl) {
        if (!mEmitting) return;
        for (Particle p : mParticles) {
            mItem.setColor(p.r, p.g, p.b, p.a);
            mItem.render(gl, p.x, p.y, p.angle);
        }
    }

    /**
     * Get the angular velocity of this TexturedEmitter
     *
     * @return the angular velocity
     */
    public int getAngularVelocity() {
        return mANG_VEL;
    }

    /**
     * Set the angular velocity of this TexturedEmitter. This value will be
     * applied to all the particles.
     *
     * @param vel the new angular velocity.
     */
    public void setAngularVelocity(int vel) {
        mANG_VEL = vel;
    }
}
