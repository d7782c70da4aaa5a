/*
 * Small 2D vector helpers that work on float arrays of x, y pairs.
 */
package se.evtaro.tanks.collision;

public class VectorUtils {
  /**
   * Takes degrees from the acos of the unit y component, then mirrors the result to 360 minus that
   * when x is non-negative. Example: (1, 0) gives 270, (-1, 0) gives 90 and (0, 1) gives 360.
   */
  public static float getAngle(float[] v) {
    
    double normLength = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    float respX = (float)(v[0] / normLength);
    float respY = (float)(v[1] / normLength);
    
    float angle = (float) Math.toDegrees(Math.acos(respY));
    
    if (respX >= 0.0f && respY >= 0.0f) {
      angle = 360.0f - angle;
    } else if (respX >= 0.0f && respY < 0.0f) {
      angle = 360.0f - angle;
    }
    
    return angle;
  }
  
  /**
   * Unlike the array version, this returns radians and applies no mirroring.
   */
  public static float getAngle(float v1, float v2) {
    
    double normLength = Math.sqrt(v1 * v1 + v2 * v2);
    float respY = (float)(v2 / normLength);
    
    float angle = (float) Math.acos(respY);
    
    return angle;
  }
  
  /**
   * Normalizes each x, y pair in place and returns the same array.
   */
  public static float[] normalize(float[] axis) {
    for (int i = 0; i < axis.length - 1; i += 2) {
      float l = (float) Math.sqrt(axis[i] * axis[i] + axis[i + 1] * axis[i + 1]);
      
      axis[i]     /= l;
      axis[i + 1] = axis[i + 1] / l;
    }
    
    return axis;
  }
  
  /**
   * Sums the products over the shorter array's length.
   */
  public static final float dot(float[] v1, float[] v2) {
    float d = 0.0f;

    int len = Math.min(v1.length, v2.length);

    for (int i = 0; i < len; i++) {
      d += v1[i] * v2[i];
    }

    return d;
  }
}
