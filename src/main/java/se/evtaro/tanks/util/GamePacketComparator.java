package se.evtaro.tanks.util;

import java.util.Comparator;

import se.evtaro.tanks.network.protocol.GamePacket;

public class GamePacketComparator implements Comparator<GamePacket> {

	/**
	 * Comparator for packets. Game-ended packets are placed first, then projectile packets,
	 * and heartbeats are placed last. Otherwise packets are ordered by timestamp,
	 * the earliest first.
	 */
	@Override
	public int compare(GamePacket p1, GamePacket p2) {
		// The default of -1 puts p1 first. Packets of different types other than those three are
		// ordered by timestamp, and equal timestamps give 0. A packet of one of those types before
		// a heartbeat keeps -1.
		int ret = -1;
		if (p1.type == p2.type){
			// We cannot decide on type, so decide upon time
			if (p1.timestamp > p2.timestamp)
				ret = 1;
			else if (p1.timestamp == p2.timestamp)
				ret = 0;
		} else if (p1.type != GamePacket.TYPE_GAME_ENDED) {
			if (p2.type == GamePacket.TYPE_GAME_ENDED) {
				ret = 1;
			} else if (p1.type != GamePacket.TYPE_PROJECTILE) {
				if (p2.type == GamePacket.TYPE_PROJECTILE) {
					ret = 1;
				} else if (p1.type == GamePacket.TYPE_TANK_HEARTBEAT) {
					ret = 1;
				} else if (p2.type != GamePacket.TYPE_TANK_HEARTBEAT && p1.timestamp >= p2.timestamp) {
					ret = p1.timestamp > p2.timestamp ? 1 : 0;
				}
			}
		}
		return ret;
	}
}
