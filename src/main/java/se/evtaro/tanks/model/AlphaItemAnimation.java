/*
 * Fades a RenderItem by running an Android AlphaAnimation and copying each frame's alpha onto the
 * item. It can run alone through start or supply its animation to an ItemAnimationSet through
 * getAnimation.
 */
package se.evtaro.tanks.model;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import se.evtaro.tanks.game.World;
import se.evtaro.tanks.util.RenderItem;

public class AlphaItemAnimation extends ItemAnimation {

  public AlphaItemAnimation(World world, RenderItem item, float x, float y)
  {
    super(world, item, x, y);
  }


  public AlphaItemAnimation(RenderItem item, float x, float y)
  {
    super(item, x, y);
  }


  public void start(float start, float end, int duration)
  {
    // A new animation is built on each call, running from start to end alpha over duration ms.
    mAnimation = new AlphaAnimation(start, end);
    mAnimation.setDuration(duration);
    super.start();
  }


  @Override
  protected void transform(Transformation trans)
  {
    final float a = trans.getAlpha();
    mItem.setAlpha(a);
  }


  @Override
  protected android.view.animation.Animation getAnimation(Object[] vals)
  {
    // vals must hold Float from, Float to and Integer duration in ms, in the same order as start
    // takes them. Other types fail the casts.
    final AlphaAnimation a = new AlphaAnimation((Float)vals[0], (Float)vals[1]);
    a.setDuration((Integer)vals[2]);
    return a;
  }
}
