/*
 * Packet carrying a tank's path as a start point and a list of points, plus position, angle and
 * empty/delta flags.
 */
package se.evtaro.tanks.network.protocol;

import java.util.ArrayList;

import se.evtaro.tanks.util.PTPoint;

public class TankPathPacket extends GamePacket {
	private static final long serialVersionUID = 4127490627751939889L;
	
	public float x;
	public float y;
	public float angle;
	
	public PTPoint startPoint;
	public ArrayList<PTPoint> pointList; 
	
	public boolean empty;
	public boolean delta;
	
	public TankPathPacket() {
		super();
		type = TYPE_TANK_PATH;
		// -1,-1 marks that no start point has been set.
		startPoint = new PTPoint(-1, -1);
		pointList = new ArrayList<PTPoint>();
	}
	
	@Override
	public GamePacket scrub() {
		if (pointList != null) {
			pointList.clear();
		}
		
		if (startPoint != null) {
			startPoint.x = -1;
			startPoint.y = -1;
		} else {
			startPoint = new PTPoint(-1,-1);
		}
		
		empty = false;
		delta = false;
		return this;
	}
	
	@Override
	public String toString() {
		// An empty packet with no points prints "{TankPathPacket, empty, []}".
		return new StringBuilder("{TankPathPacket")
			.append(empty ? ", empty" : "")
			.append(delta ? ", delta" : "")
			.append(", ").append(pointList)
			.append("}")
			.toString();
	}

}
