/*
 * Periodic tank state packet holding position, hull and turret angles, life and aim point. isSame
 * compares two heartbeats field by field. clone takes a packet from the shared pool rather than
 * allocating a new one.
 */
package se.evtaro.tanks.network.protocol;

import se.evtaro.tanks.util.GamePacketPool;

public class TankHeartBeatPacket extends GamePacket {

	private static final long serialVersionUID = -7657103615921001323L;
	
	/* TankPosition, angle, turretangle and tank life */
	public float x;
	public float y;
	public float angle;
	public float turretAngle;
	public float life;
	
	/* Aim position */
	public float aimX;
	public float aimY;
	
	public TankHeartBeatPacket() {
		super();
		type = TYPE_TANK_HEARTBEAT;
	}
	
	@Override
    public String toString() {
        return String.format("{TankHeartBeatPacket: (%.2f, %.2f) %.2f %.2f (%.2f, %.2f), %.2f", 
        				x,y,angle,turretAngle,aimX,aimY, life);
    }
	
	/**
	 * Compares only the seven float fields and ignores id, type and timestamp. floatToIntBits
	 * compares bit patterns, so NaN matches NaN while 0.0 and -0.0 count as different.
	 */
	public boolean isSame(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    if (getClass() != obj.getClass())
		return false;
	    TankHeartBeatPacket other = (TankHeartBeatPacket) obj;
	    if (Float.floatToIntBits(aimX) != Float.floatToIntBits(other.aimX))
		return false;
	    if (Float.floatToIntBits(aimY) != Float.floatToIntBits(other.aimY))
		return false;
	    if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
		return false;
	    if (Float.floatToIntBits(turretAngle) != Float.floatToIntBits(other.turretAngle))
		return false;
	    if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
		return false;
	    if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
		return false;
		if (Float.floatToIntBits(life) != Float.floatToIntBits(other.life))
		return false;
	    return true;
	}
	
	@Override
	public TankHeartBeatPacket clone() {
		// The copy comes from GamePacketPool instead of Object.clone, and the caller then owns it.
		// Only the seven state floats are copied; id and timestamp keep whatever the pooled packet
		// had.
		GamePacketPool pool = GamePacketPool.getInstance();
		TankHeartBeatPacket p = (TankHeartBeatPacket) pool.obtainPacket(TYPE_TANK_HEARTBEAT);
		p.aimX = aimX;
		p.aimY = aimY;
		p.turretAngle = turretAngle;
		p.angle = angle;
		p.x = x;
		p.y = y;
		p.life = life;
		return p;
	}
}
