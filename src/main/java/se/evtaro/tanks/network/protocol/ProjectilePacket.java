/*
 * Packet describing a fired projectile: its id, whether it is a power shot, its position and its
 * angle.
 */
package se.evtaro.tanks.network.protocol;

public class ProjectilePacket extends GamePacket {

	private static final long serialVersionUID = 6897588014973867786L;
	
	public int projectileId;
	public boolean powerProjectile;
	
	/* Position and angle */
	public float x;
	public float y;
	public float angle;
	
	public ProjectilePacket() {
		super();
		type = TYPE_PROJECTILE;
	}
	
	@Override
	public GamePacket scrub() {
		projectileId = 0;
		powerProjectile = false;
		return this;
	}
	
	@Override
	public String toString() {
		// Angle comes first: angle 1.5 at (10, 20) gives "{ProjectilePacket: 1.50 (10.00,
		// 20.00)}".
		return String.format("{ProjectilePacket: %.2f (%.2f, %.2f)}", angle, x, y);
	}

}
