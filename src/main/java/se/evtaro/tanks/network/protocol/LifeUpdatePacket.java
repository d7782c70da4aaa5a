/*
 * Packet carrying a tank's new life value after a change.
 */
package se.evtaro.tanks.network.protocol;

public class LifeUpdatePacket extends GamePacket {

	private static final long serialVersionUID = -2830706908431822625L;
	
	public int newLife;
	
	public LifeUpdatePacket() {
		super();
		type = TYPE_LIFE;
	}
	
	@Override
	public String toString() {
		return String.format("{LifeUpdatePacket: %d}", newLife);
	}
}
