package se.evtaro.tanks.util;

import java.util.Comparator;

import se.evtaro.tanks.network.protocol.GamePacket;

public class GamePacketComparator implements Comparator<GamePacket> {

	/**
	 * Comparator for packets. Packets of type 13 are placed first, then packets of type 5,
	 * and packets of type 2 are placed last. Otherwise packets are ordered by timestamp,
	 * the earliest first.
	 */
	@Override
	public int compare(GamePacket p1, GamePacket p2) {
		// The default of -1 puts p1 first. Packets of different types other than 13, 5 and 2 are
		// ordered by timestamp, and equal timestamps give 0. A packet of one of those types before
		// type 2 keeps -1.
		int ret = -1;
		if (p1.type == p2.type){
			// We cannot decide on type, so decide upon time
			if (p1.timestamp > p2.timestamp)
				ret = 1;
			else if (p1.timestamp == p2.timestamp)
				ret = 0;
		} else if (p1.type != 13) {
			if (p2.type == 13) {
				ret = 1;
			} else if (p1.type != 5) {
				if (p2.type == 5) {
					ret = 1;
				} else if (p1.type == 2) {
					ret = 1;
				} else if (p2.type != 2 && p1.timestamp >= p2.timestamp) {
					ret = p1.timestamp > p2.timestamp ? 1 : 0;
				}
			}
		}
		return ret;
	}
}
