/*
 * A mine placed as a map object with the mine texture at depth 0. It is interactable, but isHit
 * always returns false, so touches never select it and its handlers do nothing.
 */
package se.evtaro.tanks.entities;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.Interactable;

public class Mine extends MapObject implements Interactable{

    public Mine(World world, float x, float y) {
        super(world, R.drawable.mine, x, y, 0f);
    }

    @Override
    public boolean isHit(float x, float y) {
        return false;
    }

    @Override
    public boolean isMoveable() {
        return false;
    }

    @Override
    public boolean onPress(float x, float y) {
        return false;
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onDrag(float x, float y) {
    }

    @Override
    public int getInteractableRank() {
        return 5;
    }
}
