/*
 * A three-vertex collision shape that keeps its corners in local coordinates. It turns them into
 * world vertices and a bounding box only when setPosition is called, so corners, rotation and
 * offset must be set before positioning. Collision tests go to CollisionChecker.
 */
package se.evtaro.tanks.collision;

import android.graphics.RectF;

public class Triangle extends Shape {
  public float[] vertices;
  
  public float x1;
  public float y1;
  public float x2;
  public float y2;
  public float x3;
  public float y3;
  
  public Triangle() {
    super(3);
    vertices = new float[6];
  }
  
  /**
   * Stores only the local corners; vertices and mBounds stay unchanged until the next setPosition.
   */
  public void setPoints(float x1, float y1, float x2, float y2, float x3, float y3) {
    this.x1 = x1;
    this.x2 = x2;
    this.x3 = x3;
    
    this.y1 = y1;
    this.y2 = y2;
    this.y3 = y3;
  }
  
  @Override
  public ResponseObject hasCollided(Shape s) {
    return CollisionChecker.hasCollided(this, s);
  }
  
  @Override
  public void setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    
    float p1x = x1;
    float p1y = y1;
    float p2x = x2;
    float p2y = y2;
    float p3x = x3;
    float p3y = y3;
    
    // Rotation is in degrees. The offset is rotated by the same angle, then both are added.
    // Example: rotation 90, corner (1, 0), position (10, 10) and no offset give vertex (10, 11).
    double angleInRad = this.rotationAngle * Math.PI / 180.0;
    
    float cos = (float) Math.cos(angleInRad);
    float sin = (float) Math.sin(angleInRad);
    
    float oX = offsetX * cos - offsetY * sin;
    float oY = offsetX * sin + offsetY * cos;

    vertices[0] = (cos * p1x - sin * p1y) + x + oX;
    vertices[1] = (sin * p1x + cos * p1y) + y + oY;
    
    vertices[2] = (cos * p2x - sin * p2y) + x + oX;
    vertices[3] = (sin * p2x + cos * p2y) + y + oY;
    
    vertices[4] = (cos * p3x - sin * p3y) + x + oX;
    vertices[5] = (sin * p3x + cos * p3y) + y + oY;
    
    // top takes the largest y and bottom the smallest.
    this.mBounds.right  = Math.max(vertices[4], Math.max(vertices[2], vertices[0]));
    this.mBounds.left   = Math.min(vertices[4], Math.min(vertices[2], vertices[0]));
    this.mBounds.top    = Math.max(vertices[5], Math.max(vertices[3], vertices[1]));
    this.mBounds.bottom = Math.min(vertices[5], Math.min(vertices[3], vertices[1]));
  }
  
  @Override
  public RectF getBounds() {
    return this.mBounds;
  }
}
