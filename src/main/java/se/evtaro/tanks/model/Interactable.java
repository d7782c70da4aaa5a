package se.evtaro.tanks.model;

/**
 * Interactable is the most basic class of touch-controllable objects. Note that for any object to
 * actually get touch events, it needs to be added to the world list of interactables.
 */
public interface Interactable {


    /**
     * Should return the rank, at what layer the interactable is placed
     * @return an integer
     */
    public int getInteractableRank();


    /**
     * Should return true if the previous coordinates were in the drawable
     * @param oldX x-coordinate as float
     * @param oldY y-coordinate as float
     * @return true if the coordinates hit the object
     */
    public boolean isHit(float oldX, float oldY);


    /**
     * Should return true if touch could possibly move the object
     * @return true if the item can be moved
     */
    public boolean isMoveable();


    /**
     * If isHit returns true this method is called when screen is pressed.
     * A drawn object in the renderer will be pressed if it reports as hit.
     * @param oldX
     * @param oldY
     */
    public boolean onPress(float oldX, float oldY);


    /**
     * Called if hit is valid, and user drags the finger across the screen
     * @param x
     * @param y
     */
    public void onDrag(float x, float y);


    /**
     * Called if hit is valid, and user lift up the finger
     */
    public void onRelease();
}
