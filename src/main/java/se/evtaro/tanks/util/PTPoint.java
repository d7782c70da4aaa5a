/*
 * Holds a serializable 2D float point with a flag marking it as a start point; toString prints two
 * decimals, e.g. (1.50, 2.00).
 */
package se.evtaro.tanks.util;

import java.io.Serializable;

public class PTPoint implements Serializable {
	
	private static final long serialVersionUID = 7860004920638297069L;
	
	public float x, y;
	public boolean startPoint;
	
	public PTPoint(float x, float y) {
		this.x = x;
		this.y = y;
		startPoint = false;
	}
	
	public PTPoint(float x, float y, boolean isStart) {
		this.x = x;
		this.y = y;
		startPoint = isStart;
	}

	public String toString() {
		return String.format("(%.2f, %.2f)", x, y);
	}
	
}
