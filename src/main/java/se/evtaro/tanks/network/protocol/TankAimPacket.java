/*
 * Packet carrying the point a tank is aiming at.
 */
package se.evtaro.tanks.network.protocol;

public class TankAimPacket extends GamePacket {
	private static final long serialVersionUID = -3215885398177534297L;
	
	public float aimX;
	public float aimY;
	
	public TankAimPacket() {
		super();
		type = TYPE_TANK_AIM;
	}
	
	@Override
	public String toString() {
		return String.format("{TankAimPacket: (%.2f, %.2f)}", aimX, aimY);
	}
}
