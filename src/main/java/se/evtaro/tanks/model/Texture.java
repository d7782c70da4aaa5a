/*
 * Mutable record holding a texture's name, size, resource ID and loaded flag.
 */
package se.evtaro.tanks.model;

public class Texture {
    public int name;
    public int width;
    public int height;
    public int resId;
    public boolean loaded;
}
