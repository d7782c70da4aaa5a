/*
 * Combines several ItemAnimations into one Android AnimationSet. add records each child with the
 * values its getAnimation expects. start builds the set from them and registers it. Each frame's
 * combined Transformation is then passed to every child's transform.
 */
package se.evtaro.tanks.model;

import android.util.Pair;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.game.World;
import se.evtaro.tanks.util.RenderItem;

/**
 * Represents an animation of a single renderable image. This class accepts a list
 * of other ItemAnimations, probably derivatives themselves, and applies the transforms
 * to this item instead.
 */
public class ItemAnimationSet extends ItemAnimation {

  private final List<Pair<ItemAnimation, Object[]>> mAnims = new ArrayList<>();


  public ItemAnimationSet(World world, RenderItem item, float x, float y)
  {
    super(world, item, x, y);
  }


  public ItemAnimationSet(RenderItem item, float x, float y)
  {
    super(item, x, y);
  }


  public void add(ItemAnimation anim, Object... vals)
  {
    mAnims.add(Pair.create(anim, vals));
  }



  public void init()
  {
    // true makes all children share the set's interpolator.
    final AnimationSet anim = new AnimationSet(true);
    for (Pair<ItemAnimation, Object[]> p : mAnims)
    {
      android.view.animation.Animation subAnim = p.first.getAnimation(p.second);
      anim.addAnimation(subAnim);
    }
    mAnimation = anim;
  }


  @Override
  public void start()
  {
    init();
    super.start();
  }



  @Override
  protected void transform(Transformation trans)
  {
    for (Pair<ItemAnimation, Object[]> p : mAnims)
    {
      // Each child applies the combined transform to its own mItem, not to this set's item.
      p.first.transform(trans);
    }
  }


  @Override
  protected android.view.animation.Animation getAnimation(Object[] vals)
  {
    return null;
  }

}
