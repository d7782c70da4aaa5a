/*
 * Serializable base for every game packet. It holds a sequence id, a type code that tells
 * receivers which subclass it is, and a timestamp, and each subclass sets its own type code in its
 * constructor.
 */
package se.evtaro.tanks.network.protocol;

import java.io.Serializable;

public class GamePacket implements Serializable {
	private static final long serialVersionUID = 4199476657222131176L;
	
	public static final int TYPE_MESSAGE = 1; 
	public static final int TYPE_TANK_HEARTBEAT = 2;
	public static final int TYPE_TANK_PATH = 3;
	public static final int TYPE_TANK_AIM = 4;
	public static final int TYPE_PROJECTILE = 5;
	public static final int TYPE_TIMESYNC_REQ = 6;
	public static final int TYPE_TIMESYNC_REPLY = 7;
	public static final int TYPE_PLAYER_INFO = 8;
	public static final int TYPE_HIT = 9;
	public static final int TYPE_LIFE = 10;
	public static final int TYPE_OBJECT_REMOVED = 11;
	public static final int TYPE_GAME_CONFIG = 12;
	public static final int TYPE_GAME_ENDED = 13;
	
	/**
	 * Highest type code, so the valid codes run from 1 to this value.
	 */
	public static final int MAX_TYPE_VAL = TYPE_GAME_ENDED;
	
	public int id;
	public int type;
	public long timestamp;
	
	public GamePacket() {
		
	}
	
	/**
	 * The base keeps every field and returns itself so calls can be chained; subclasses override
	 * it to reset their own fields.
	 */
	public GamePacket scrub() {
		return this;
	}
}
