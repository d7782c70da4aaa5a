/*
 * Builds a one-shot burst of white or tinted smoke particles at a point, each flying at a random
 * angle on either side of the given heading. initiate creates all particles up front. explode then
 * starts the emitter and at once stops new emission, so only that first burst plays out.
 */
package se.evtaro.tanks.model;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;

/**
 * Emits smoke from the source point in directions spread around a given angle
 */
public class DirectedSmokeExplosion extends TexturedEmitter {

  private float mRed = -1.0f;
  private float mGreen;
  private float mBlue;
  private float mAngle;
  private float mDispAngle = 35.0f;


  public DirectedSmokeExplosion(World world)
  {
    super(world, R.drawable.particle32);

    mSPEED_LOWER = 150;
    mSPEED_UPPER = 150;
    mALPHA_OUT = 200;
  }


  public void initiate(float x, float y, float angle, int count)
  {
    super.initiate(x, y, count);
    mAngle = angle;

    mParticles = new Particle[count];
    for (int i = 0; i < count; i++)
    {
      // The offset is uniform in [0, mDispAngle) with a random sign. With the default 35 and a
      // heading of 90, particles leave between 55 and 125 degrees.
      float ang = mAngle + (mDispAngle * mRand.nextFloat()) * (mRand.nextBoolean() ? 1 : -1);
      mParticles[i] = makeParticle(ang, x, y);
    }

  }


  private Particle makeParticle(float a, float x, float y)
  {
    Particle p = new Particle();
    p.angle = a;

    p.x = x;
    p.y = y;

    // Angle 0 gives direction (0, 1) and 90 gives (-1, 0), so angles turn counter-clockwise from
    // +y.
    float vxi = -(float)Math.sin(Math.toRadians(a));
    float vyi = (float)Math.cos(Math.toRadians(a));

    float vr = mSPEED_LOWER + (mRand.nextFloat() * (mSPEED_UPPER - mSPEED_LOWER));

    p.vx = vxi * vr;
    p.vy = vyi * vr;
    p.vz = 0;

    // mRed starts at -1, so particles stay white until setColor is called.
    if (mRed >= 0)
    {
      p.r = mRed;
      p.g = mGreen;
      p.b = mBlue;
    }
    else
    {
      p.r = 1.0f;
      p.g = 1.0f;
      p.b = 1.0f;
    }

    p.a = 0.6f;

    p.TTL = 600;

    return p;
  }


  @Override
  public void setColor(float r, float g, float b)
  {
    mRed = r;
    mGreen = g;
    mBlue = b;
  }


  public void explode()
  {
    mEmitting = true;
    start();
    stopEmitting();
  }


  public void setDispersalAngle(float angle)
  {
    mDispAngle = angle;
  }

}
