/*
 * Packet reporting that a projectile hit, identified by its projectile id.
 */
package se.evtaro.tanks.network.protocol;

public class HitPacket extends GamePacket {

	private static final long serialVersionUID = -1374600999975376651L;
	public int projectileId;
	public boolean localTank;
	public boolean powerProjectile;

	public HitPacket() {
		super();
		type = TYPE_HIT;
	}
	
	@Override
	public GamePacket scrub() {
		localTank = false;
		powerProjectile = false;
		return this;
	}
	
	@Override
	public String toString() {
		return String.format("{HitPacket: %d}", projectileId);
	}

}
