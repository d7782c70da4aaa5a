/*
 * Packet sent when a match ends, carrying the final life of each side.
 */
package se.evtaro.tanks.network.protocol;

public class GameEndedPacket extends GamePacket {

	private static final long serialVersionUID = 2490782215387707600L;
	
	public int localLife, remoteLife;
	
	public GameEndedPacket() {
		super();
		type = TYPE_GAME_ENDED;
	}
	
	@Override
	public String toString() {
		// With localLife 2 and remoteLife 0, this gives "{GameEndedPacket: 2, 0}".
		return String.format("{GameEndedPacket: %d, %d}", localLife, remoteLife);
	}
}
