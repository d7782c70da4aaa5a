package se.evtaro.tanks.model;

/**
 * Represents an on-screen animation. This type should be used to animate generic images,
 * not custom geometry. It should be used with a subclass of ItemAnimation which implements
 * the processing and transformation. Will only be animated and tracked if added to the current
 * world's animation list. Otherwise it simply acts as a regular Renderable.
 */
public interface Animation extends Renderable
{

}
