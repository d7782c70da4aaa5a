package se.evtaro.tanks.entities;

import se.evtaro.tanks.collision.Line;

/**
 * Represents an edge of the playing map
 */
public class MapEdge extends Entity {

    /**
     * Position is the first endpoint; the Line holds the full edge.
     */
    public MapEdge(float x1, float y1, float x2, float y2) {
        super("MapEdge");
        mShape = new Line(x1, y1, x2, y2);
        mIsMapObject = true;
        mX = x1;
        mY = y1;
    }

}
