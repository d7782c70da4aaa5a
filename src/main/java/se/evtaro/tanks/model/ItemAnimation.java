/*
 * Wraps an Android view Animation so it can drive one RenderItem inside the game's render loop. A
 * subclass assigns mAnimation and calls start, which hands the object to the world when one was
 * given. init sizes the animation and defers its start time to the first frame. Each process call
 * advances a local clock, waits out any delay, asks the animation for the current Transformation
 * and passes it to the subclass's transform. When the animation finishes, it either restarts the
 * clock when looping or marks itself ended and leaves the world.
 */
package se.evtaro.tanks.model;

import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.util.RenderItem;

/**
 * Represents an animation of a single renderable image.
 */
public abstract class ItemAnimation implements Animation {

  protected World mWorld;
  protected RenderItem mItem;
  protected float mX, mY;
  protected Interpolator mInterpolator;
  protected android.view.animation.Animation mAnimation;
  protected boolean mEnded, mLoop;
  protected boolean mStarted;
  protected int mWidth, mHeight;
  protected long mTime;
  protected float mDelay;


  public ItemAnimation(World world, RenderItem item, float x, float y)
  {
    mWorld = world;
    mItem = item;
    mX = x;
    mY = y;
  }


  public ItemAnimation(RenderItem item, Interpolator interpolator, float x, float y)
  {
    mItem = item;
    mInterpolator = interpolator;
    mX = x;
    mY = y;
  }


  public ItemAnimation(RenderItem item, float x, float y)
  {
    mItem = item;
    mX = x;
    mY = y;
  }


  public void setInterpolator(Interpolator ip)
  {
    mInterpolator = ip;
  }


  protected void start()
  {
    if (mWorld!=null) mWorld.addAnimation(this);
  }


  public boolean hasEnded()
  {
    return mEnded;
  }


  public boolean hasStarted()
  {
    return mStarted;
  }


  public void setDelay(float delay)
  {
    mDelay = delay;
  }

  @Override
  public float getX() { return mX; }

  @Override
  public float getY() {
    return mY;
  }


  public void setPosition(float x, float y)
  {
    mX = x;
    mY = y;
  }


  public void loop(boolean value)
  {
    mLoop =value;
  }


  @Override
  public int getRank()
  {
    return 10;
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

  @Override
  public void init(GL10 gl, int width, int height, int renderWidth, int renderHeight)
  {
    mWidth = width;
    mHeight = height;
    // mAnimation must already be set here, by a subclass's start or ItemAnimationSet.init, or this
    // throws.
    mAnimation.initialize((int)mItem.width, (int)mItem.height, mWidth, mHeight);
    // With START_ON_FIRST_FRAME the first getTransformation call fixes the start time, so time
    // spent waiting out the delay is not counted into the animation.
    mAnimation.setStartTime(android.view.animation.Animation.START_ON_FIRST_FRAME);
  }


  @Override
  public void render(GL10 gl)
  {
    mItem.render(gl, mX, mY);
  }


  @Override
  public void process(long dt)
  {
    mTime += dt;
    if (mDelay!=0)
    {
      // mDelay is compared with mTime in the same ms units as dt. For example, a delay of 500 with
      // 16 ms frames returns early for the first 31 frames and starts on the 32nd, at 512.
      if (mTime<mDelay) return;
      else
      {
        mStarted = true;
        mDelay = 0;
      }
    }
    mStarted = true;
    final Transformation trans = new Transformation();
    if (mAnimation.getTransformation(mTime, trans))
    {
      transform(trans);
    }
    else
    {
      // A finished animation restarts the local clock when looping. Otherwise it is marked ended
      // and removed from the world just below.
      if (mLoop) mTime = 0;
      else mEnded = true;
    }

    if (mEnded)
    {
      if (mWorld!=null) mWorld.removeAnimation(this);
    }
  }


  @Override
  public void destroy()
  {

  }


  abstract protected void transform(Transformation trans);


  abstract protected android.view.animation.Animation getAnimation(Object[] vals);
}
