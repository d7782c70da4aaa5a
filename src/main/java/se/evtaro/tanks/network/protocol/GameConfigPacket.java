/*
 * Game packet that carries the match settings: whether power-ups are allowed, and the number of
 * lives.
 */
package se.evtaro.tanks.network.protocol;

public class GameConfigPacket extends GamePacket {

	private static final long serialVersionUID = -3307369952943662959L;
	
	public boolean canUsePowerUps;
	public int numberOfLifes;
	
	public GameConfigPacket() {
		super();
		type = TYPE_GAME_CONFIG;
	}
}
