package se.evtaro.tanks.model;

import android.graphics.RectF;
import android.util.Pair;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.game.World;

/**
 * Most basic, abstract particle emitter
 *
 * Subclasses implement processing and rendering of the particles, and may override
 * particle creation, for instance to assign color to the particles
 */
public abstract class Emitter implements Renderable {

  protected boolean mMakeNew;
  protected Particle[] mParticles;
  protected Random mRand;
  protected float mX, mY; // Position
  protected int mTTL_LOWER = 350, mTTL_UPPER = 1000; // Particle TTL
  protected int mSPEED_LOWER = 20, mSPEED_UPPER = 40; // Particle speed
  protected float mCOLOR_LOWER = 0.3f, mCOLOR_UPPER = 0.6f; // Particle color
  protected int mCount; // Total particles
  protected boolean mEmitting = false;
  protected float mRed = -1, mGreen = -1, mBlue = -1, mAlpha = 1;
  private ParticleColor[] mColors;
  protected EmitterShape mShape;
  protected World mWorld;


  public Emitter(World world)
  {
    mWorld = world;
    mShape = new PointEmitterShape();
  }

  // Initiate emitter
  public void initiate(float x, float y, int count)
  {
    mRand = new Random();
    mX = x;
    mY = y;
    mCount = count;
    mShape.setPosition(x, y);
  }


  public void setPosition(float x, float y)
  {
    mX = x;
    mY = y;
    mShape.setPosition(x, y);
  }


  /**
   * Set particle color, a value of -1 for a component means a random value is used
   * @param red
   * @param green
   * @param blue
   */
  public void setColor(float red, float green, float blue)
  {
    mRed = red;
    mGreen = green;
    mBlue = blue;
  }


  public void setColor(ParticleColor c)
  {
    mRed = c.r;
    mGreen = c.g;
    mBlue = c.b;
    mAlpha = c.a;
  }


  public void setColors(ParticleColor[] colors)
  {
    mColors = colors;
  }


  // Create a new particle, modify if you want to give it color for instance
  protected Particle makeParticle(Particle p)
  {
    if (p==null) p = new Particle();
    newInitialPosition(p);
    p.angle = mRand.nextFloat() * 360.0f;
    final double yr = mRand.nextDouble() * 90.0 - 45.0;
    final double zr = mRand.nextDouble() * 90.0 - 45.0;

    float vxi = 0.0f;
    float vyi = 0.0f;
    float vzi = 1.0f;

    // Rotate the initial direction around two axes
    float a = (float)Math.sin(Math.toRadians(yr));
    float b = (float)Math.cos(Math.toRadians(yr));
    float t = vyi;
    vyi = b * vyi - a * vzi;
    vzi = a * t + b * vzi;

    a = (float)Math.sin(Math.toRadians(zr));
    b = (float)Math.cos(Math.toRadians(zr));
    t = vxi;
    vxi = b * vxi + a * vzi;
    vzi = -a * t + b * vzi;

    float vr = mSPEED_LOWER + (mRand.nextFloat() * (mSPEED_UPPER - mSPEED_LOWER));

    p.vx = vxi * vr;
    p.vy = vyi * vr;
    p.vz = vzi * vr;

    if (mColors!=null)
    {
      // Randomly select one of the colors
      int i = mRand.nextInt(mColors.length);
      ParticleColor c = mColors[i];
      p.r = c.r;
      p.g = c.g;
      p.b = c.b;
      p.a = c.a;
    }
    else
    {
      float c = mCOLOR_LOWER + (mRand.nextFloat() * (mCOLOR_UPPER - mCOLOR_LOWER));
      if (mRed != -1)
      {
        p.r = mRed;
      }
      else
      {
        p.r = c;
      }

      if (mGreen != -1)
      {
        p.g = mGreen;
      }
      else
      {
        p.g = c;
      }

      if (mBlue != -1)
      {
        p.b = mBlue;
      }
      else
      {
        p.b = c;
      }

      p.a = mAlpha;
    }

    p.TTL = (int) (mTTL_LOWER + (mRand.nextFloat() * (mTTL_UPPER - mTTL_LOWER)));

    return p;
  }



  protected void startInternal()
  {
    mMakeNew = true;
    removeAllParticles();
    mEmitting = true;
  }



  public void start()
  {
    mMakeNew = true;
    if (mEmitting == false) removeAllParticles();
    mEmitting = true;
    mWorld.registerPausableRenderable(this, true);
  }


  public boolean isEmitting()
  {
    return mEmitting;
  }


  public void stop()
  {
    mEmitting = false;
    removeAllParticles();
    mWorld.unregisterPausableRenderable(this, true);
  }


  public void stopEmitting()
  {
    mMakeNew = false;
  }



  public void setEmitterShape(EmitterShape shape)
  {
    mShape = shape;
  }



  private void removeAllParticles()
  {
    for (Particle p : mParticles)
    {
      p.TTL = 0;
    }
  }



  protected void newInitialPosition(Particle p)
  {
    mShape.newInitialPosition(mRand, p);
  }



  @Override
  public abstract void render(GL10 gl);


  @Override
  public abstract void process(long dt);


  /**
   * How long the particles live in ms
   * @param from
   * @param to
   */
  public void setTTL(int from, int to)
  {
    mTTL_LOWER = from;
    mTTL_UPPER = to;
  }


  public Pair<Integer, Integer> getTTL()
  {
    return Pair.create(mTTL_LOWER, mTTL_UPPER);
  }


  /**
   * Determines min/max speed of each particle
   * @param from
   * @param to
   */
  public void setSpeed(int from, int to)
  {
    mSPEED_LOWER = from;
    mSPEED_UPPER = to;
  }


  public Pair<Integer, Integer> getSpeed()
  {
    return Pair.create(mSPEED_LOWER, mSPEED_UPPER);
  }


  /**
   * Determines min/max color of each particle
   * @param from
   * @param to
   */
  public void setColor(float from, float to)
  {
    mCOLOR_LOWER = from;
    mCOLOR_UPPER = to;

  }


  public Pair<Float,Float> getColor()
  {
    return Pair.create(mCOLOR_LOWER, mCOLOR_UPPER);
  }


  @Override
  public void destroy()
  {

  }


  @Override
  public float getX()
  {
    return mX;
  }


  @Override
  public float getY()
  {
    return mY;
  }


  @Override
  public int getRank()
  {
    // Emitters are likely to be textured particles, which implies a high rank
    return 8;
  }


  @Override
  public RectF getBounds()
  {
    return null;
  }


  @Override
  public Shape getShape()
  {
    return null;
  }


  public EmitterShape getEmitterShape() { return mShape; }

  /**
   * Aptly named particle class
   */
  public static class Particle {
    float x, y, z;
    float vx, vy, vz;
    float r, g, b, a;
    float angle;
    int TTL;
  }


  /**
   * This defines the initial shape of the emitter
   */
  public interface EmitterShape
  {
    void newInitialPosition(Random rand, Particle p);
    void setPosition(float x, float y);

  }


  /**
   * Color of a particle
   */
  public class ParticleColor {

    public float r, g, b, a;


    public ParticleColor(float red, float green, float blue)
    {
      this(red, green, blue, 1.0f);
    }


    public ParticleColor(float red, float green, float blue, float alpha)
    {
      r = red;
      g = green;
      b = blue;
      a = alpha;
    }

  }
}
