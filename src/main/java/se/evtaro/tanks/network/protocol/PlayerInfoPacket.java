/*
 * Packet exchanging the player name, game version and a shared random seed.
 */
package se.evtaro.tanks.network.protocol;

public class PlayerInfoPacket extends GamePacket {

	private static final long serialVersionUID = 3930372292232220332L;

	public String playerName;
	public int gameVersion;
	/**
	 * Random seed shared with the remote player
	 */
	public int seed;
	
	public PlayerInfoPacket() {
		super();
		playerName = "";
		// Defaults are an empty name, version -1 and seed 0 until the sender fills them in.
		gameVersion = -1;
		seed = 0;
		type = TYPE_PLAYER_INFO;
	}

}
