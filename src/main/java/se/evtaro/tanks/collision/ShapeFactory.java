/*
 * Builds collision shapes from a flat map of string keys to string values. Without a compound key,
 * one shape is built from plain keys. With compound = n, member i is built from keys ending in _i,
 * and the members are collected in a CompoundShape. createShapeImpl picks a builder by the type
 * key, each builder parses integer fields and an optional angle, and any offset is applied last.
 * Bad or missing input usually yields null, sometimes after a log warning, rather than an
 * exception.
 */
package se.evtaro.tanks.collision;

import android.util.Log;

import java.util.Map;

public class ShapeFactory {
  private static final String LOG_TAG      = "ProTanks/ShapeFactory";
  
  private static final String TYPE         = "type";
  private static final String HEIGHT       = "height";
  private static final String WIDTH        = "width";
  private static final String RADIUS       = "radius";
  private static final String ANGLE        = "angle";
  private static final String OFFSET       = "offset";
  private static final String CIRCLE       = "circle";
  private static final String RECTANGLE    = "rectangle";
  private static final String TRIANGLE     = "triangle";
  private static final String POLYGON      = "polygon";
  private static final String POINT        = "point";
  private static final String LINE         = "line";
  private static final String COMPOUND     = "compound";
  private static final String COMPOUND_ANGLE = "compound-angle";
  
  /**
   * Read in this order so that out[0..5] matches the x1, y1, x2, y2, x3, y3 arguments of
   * setPoints.
   */
  private static final String[] TRIANGLE_POINTS = {
    "x1", "y1",
    "x2", "y2",
    "x3", "y3",
  };

  /**
   * Returns null when compound is not an integer, or when a single shape's type is missing or
   * unknown. A bad compound-angle throws out of createCompundShape and is caught here, so the
   * whole compound becomes null.
   */
  public static Shape createShape(Map<String, String> shape) {
    Shape result = null;
    String compound = shape.get(COMPOUND);
    
    if (compound != null) {
      try {
        int c = Integer.parseInt(compound);
        result = createCompundShape(shape, c);
      } catch (NumberFormatException e) {
        //Ignore.
      }
    } else {
      result = createShapeImpl(shape, "");
    }
    
    return result;
  }
  
  /**
   * Example: compound "2" reads type_1, width_1 and so on, then type_2. Null members are skipped,
   * so a count of 0 or less gives an empty CompoundShape.
   */
  private static Shape createCompundShape(Map<String, String> shape, int compound) {
    
    CompoundShape cs = new CompoundShape();
    
    for (int i = 1; i <= compound; i++) {
      Shape s = createShapeImpl(shape, "_" + i);
      if (s != null) {
        cs.addShape(s);
      }
    }
    
    String compoundAngle = shape.get(COMPOUND_ANGLE);
    if (compoundAngle != null) {
      int angle = Integer.parseInt(compoundAngle);
      cs.setRotation(angle);
    }
    
    return cs;
    
  }
  
  /**
   * Type matching ignores case, and an unknown type returns null without reading the offset.
   */
  private static Shape createShapeImpl(Map<String, String> shape, String rank) {
    String type = shape.get(TYPE + rank);
    if (type == null) {
      return null;
    }
    
    Shape result = null;
    
    if (type.equalsIgnoreCase(RECTANGLE)) {
      result = createRectangle(shape, rank);
    } else if (type.equalsIgnoreCase(CIRCLE)) {
      result = createCircle(shape, rank);
    } else if (type.equalsIgnoreCase(TRIANGLE)) {
      result = createTriangle(shape, rank);
    } else if (type.equalsIgnoreCase(POLYGON)) {
      result = createPolygon(shape, rank);
    } else if (type.equalsIgnoreCase(POINT)) {
      result = createPoint(shape, rank);
    } else if (type.equalsIgnoreCase(LINE)) {
      result = createLine(shape, rank);
    }
    
    if (result == null) {
      return null;
    } else {
      String val = shape.get(OFFSET + rank);
      
      if (val == null) {
        return result;
      } else {
        // The offset is two integers separated by one space, so "5 -3" gives setOffset(5, -3).
        // With no space, indexOf returns -1 and substring throws. That error or a bad number is
        // logged, and the shape is returned without an offset.
        try {
          int idx = val.indexOf(' ');
          
          String xs = val.substring(0, idx);
          String ys = val.substring(idx + 1);
          
          int x = Integer.parseInt(xs);
          int y = Integer.parseInt(ys);
          
          result.setOffset(x, y);
        } catch (Exception e) {
          Log.w(LOG_TAG, "Failed to parse offset");
        }
      }
      
      return result;
    }
    
  }
  
  /**
   * A missing x or y reaches parseInt as null and throws NumberFormatException, which gives null.
   * The point is created before the angle is parsed, so a bad angle still returns it unrotated.
   */
  private static Shape createPoint(Map<String, String> shape, String rank) {
    Point p = null;
    
    try {
      String sx = shape.get("x" + rank);
      String sy = shape.get("y" + rank);
      String sa = shape.get(ANGLE + rank);
      
      int x = Integer.parseInt(sx);
      int y = Integer.parseInt(sy);
      
      p = new Point(x, y);
      
      if (sa != null) {
        int angle = Integer.parseInt(sa);
        p.setRotation(angle);
      }
    } catch (NumberFormatException e) {
      Log.w(LOG_TAG, "Unable to parse point coordinate");
    }
    
    return p;
  }
  
  /**
   * All four endpoint keys are required. As with a point, a bad angle still returns the line
   * unrotated.
   */
  private static Shape createLine(Map<String, String> shape, String rank) {
    Line l = null;
    
    try {
      String sx  = shape.get("x1" + rank);
      String sy  = shape.get("y1" + rank);
      String sx2 = shape.get("x2" + rank);
      String sy2 = shape.get("y2" + rank);
      String sa  = shape.get(ANGLE + rank);
      
      if (sx == null || sy == null || sx2 == null || sy2 == null) {
        l = null;
      } else {
        int x   = Integer.parseInt(sx);
        int y   = Integer.parseInt(sy);
        int x2  = Integer.parseInt(sx2);
        int y2  = Integer.parseInt(sy2);
        
        l = new Line(x, y, x2, y2);
        
        if (sa != null) {
          int angle = Integer.parseInt(sa);
          l.setRotation(angle);
        }
      }
    } catch (NumberFormatException e) {
      Log.w(LOG_TAG, "Unable to parse point coordinate");
    }
    
    return l;
  }
  
  /**
   * Counts consecutive x keys starting from x1, so x1 to x3 present and x4 absent gives count 3
   * and six floats. A missing matching y returns null, and no x1 gives an empty point array. The
   * angle is parsed before the Polygon is created, so a bad angle yields null.
   */
  private static Shape createPolygon(Map<String, String> shape, String rank) {
    Polygon p = null;
    try {
      int i = 1;
      int count = 0;
      
      while (shape.get("x" + i++ + rank) != null) {
        count++;
      }
      
      float[] out = new float[count * 2];
      
      int idx = 0;
      for (i = 0; i < count; i++) {
        String xval = shape.get("x" + (i + 1) + rank);
        String yval = shape.get("y" + (i + 1) + rank);
        
        if (xval == null || yval == null) {
          return null;
        }
        
        out[idx++]  = Integer.parseInt(xval);
        out[idx++]  = Integer.parseInt(yval);
      }
      
      int angle = 0;
      String val = shape.get(ANGLE + rank);
      
      if (val != null) {
        angle = Integer.parseInt(val);
      }
      
      p = new Polygon();
      p.setPoints(out);
      p.setRotation(angle);
    } catch (NumberFormatException e) {
      Log.w(LOG_TAG, "Unable to parse polygon coordinate");
    }
    
    return p;
  }
  
  /**
   * Any missing corner key returns null. The angle is parsed before the Triangle is created, so a
   * bad angle also yields null.
   */
  private static Shape createTriangle(Map<String, String> shape, String rank) {
    Triangle t = null;
    
    int[] out = new int[TRIANGLE_POINTS.length];
    
    try {
      for (int i = 0; i < TRIANGLE_POINTS.length; i++) {
        String val = shape.get(TRIANGLE_POINTS[i] + rank);
        
        if (val == null) {
          return null;
        } else {
          out[i] = Integer.parseInt(val);
        }
      }
      
      int angle = 0;
      String val = shape.get(ANGLE + rank);
        
      if (val == null) {
        // Use default angle.
      } else {
        angle = Integer.parseInt(val);
      }
      
      t = new Triangle();
      t.setPoints(out[0], out[1], out[2], out[3], out[4], out[5]);
      t.setRotation(angle);
    } catch (NumberFormatException e) {
      Log.w(LOG_TAG, "Failed to parse triangle coordinate");
    }
    
    return t;
  }

  /**
   * Null when radius is missing or not an integer; no angle is read.
   */
  private static Shape createCircle(Map<String, String> shape, String rank) {
    Circle c = null;
    String r = shape.get(RADIUS + rank);
    
    if (r != null) {
      try {
        int radius = Integer.parseInt(r);
        c = new Circle();
        c.setRadius(radius);
      } catch (NumberFormatException e) {
        Log.w(LOG_TAG, "Failed to parse radius");
      }
    }
    
    return c;
  }

  /**
   * Width and height are both required. The rectangle is created before the angle is parsed, so a
   * bad angle still returns it unrotated.
   */
  private static Shape createRectangle(Map<String, String> shape, String rank) {
    Rectangle r = null;
    
    String w = shape.get(WIDTH + rank);
    String h = shape.get(HEIGHT + rank);
    
    if (w != null && h != null) {
      try {
        int width = Integer.parseInt(w);
        int height = Integer.parseInt(h);
        
        r = new Rectangle();
        r.setWidth(width);
        r.setHeight(height);

        String a = shape.get(ANGLE + rank);
        if (a != null) {
          int angle = Integer.parseInt(a);
          r.setRotation(angle);
        }
      } catch (NumberFormatException e) {
        Log.w(LOG_TAG, "Failed to parse rectangle");
      }
    }
    return r;
  }
}
