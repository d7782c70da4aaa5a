/*
 * Recycles network packet objects in one reusable list per packet type instead of allocating one
 * per message. obtainPacket hands back a free pooled instance after scrub(), or creates and
 * records a new one, and freePacket flips the matching entry back to free. Each list is locked
 * during obtain and free, and the single shared instance also reports list sizes as a statistic.
 */
package se.evtaro.tanks.util;

import java.util.ArrayList;
import java.util.Iterator;

import se.evtaro.tanks.network.protocol.GameConfigPacket;
import se.evtaro.tanks.network.protocol.GameEndedPacket;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.HitPacket;
import se.evtaro.tanks.network.protocol.LifeUpdatePacket;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.ObjectRemovedPacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.network.protocol.ProjectilePacket;
import se.evtaro.tanks.network.protocol.TankAimPacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.network.protocol.TimeSyncPacket;

public class GamePacketPool extends Statistic {
	
	/**
	 * Created lazily by getInstance; the parent constructor registers it with StatisticsManager.
	 */
	private static GamePacketPool sInstance;
	
	/**
	 * One list per packet type, indexed by type minus one; lists only grow, and entries stay after
	 * being freed.
	 */
	private ArrayList<ArrayList<PoolItem>> mPools;
	
	private GamePacketPool() {
		mPools = new ArrayList<ArrayList<PoolItem>>(GamePacket.MAX_TYPE_VAL);
		for (int i = 0; i < GamePacket.MAX_TYPE_VAL; i++) {
			mPools.add(new ArrayList<PoolItem>());
		}
	}
	
	public static GamePacketPool getInstance() {
		if (sInstance == null) {
			sInstance = new GamePacketPool();
		}
		return sInstance;
	}
	
	public GamePacket obtainPacket(int packetType) {
		GamePacket packet = null;
		if (packetType <= GamePacket.MAX_TYPE_VAL) {
			int idx = packetType - 1;
			ArrayList<PoolItem> pool = mPools.get(idx);
			synchronized (pool) {
				PoolItem item = null;
				Iterator<PoolItem> itr = pool.iterator();
				while (itr.hasNext()) {
					item = itr.next();
					if (!item.inUse) {
						item.inUse = true;
						packet = item.packet.scrub();
						break;
					} else {
						// Clearing the busy item makes the null check below mean no free entry was
						// found; e.g. with two busy entries a third is created and the list grows
						// to three.
						item = null;
					}
				}
				if (item == null) {
					// For a type with no case in createPacket the new entry holds null, so null is
					// returned.
					item = createPacket(packetType);
					item.inUse = true;
					pool.add(item);
					packet = item.packet;
				}
			}
		}
		return packet;
	}
	
	public void freePacket(GamePacket packet) {
		// Entries are matched by reference, so only an instance handed out by this pool is
		// released; an unknown packet is ignored.
		if ((packet.type - 1) < mPools.size()) {
			ArrayList<PoolItem> pool = mPools.get(packet.type - 1);
			synchronized (pool) {
				Iterator<PoolItem> itr = pool.iterator();
				while (itr.hasNext()) {
					PoolItem item = itr.next();
					if (item.packet == packet) {
						item.inUse = false;
						break;
					}
				}
			}
		}
	}
	
	public void clear() {
		Iterator<ArrayList<PoolItem>> itr1 = mPools.iterator();
		while (itr1.hasNext()) {
			ArrayList<PoolItem> list = itr1.next();
			Iterator<PoolItem> itr2 = list.iterator();
			while (itr2.hasNext()) {
				PoolItem item = itr2.next();
				// Marks every packet free without discarding it, so later obtains reuse them.
				item.inUse = false;
			}
		}
	}

	@Override
	public String getStats() {
		StringBuilder builder = new StringBuilder();
		builder.append("[GamePacketPool stats, \n");
		int count = 1;
		Iterator<ArrayList<PoolItem>> itr = mPools.iterator();
		while (itr.hasNext()) {
			ArrayList<PoolItem> p = itr.next();
			builder.append("\t" + (count++) + ": " + p.size() + ",\n");
		}
		builder.setLength(builder.length() - 2);
		builder.append("]");
		return builder.toString();
	}
	
	private PoolItem createPacket(int packetType) {
		PoolItem item = new PoolItem();
		switch (packetType) {
		case GamePacket.TYPE_MESSAGE:
			item.packet = new MessagePacket();
			break;
		case GamePacket.TYPE_TANK_HEARTBEAT:
			item.packet = new TankHeartBeatPacket();
			break;
		case GamePacket.TYPE_TANK_PATH:
			item.packet = new TankPathPacket();
			break;
		case GamePacket.TYPE_TANK_AIM:
			item.packet = new TankAimPacket();
			break;
		case GamePacket.TYPE_PROJECTILE:
			item.packet = new ProjectilePacket();
			break;
		case GamePacket.TYPE_TIMESYNC_REQ:
			item.packet = new TimeSyncPacket();
			break;
		// Request and reply share a packet class but live in separate lists, because pools are
		// keyed by type.
		case GamePacket.TYPE_TIMESYNC_REPLY:
			item.packet = new TimeSyncPacket();
			break;
		case GamePacket.TYPE_PLAYER_INFO:
			item.packet = new PlayerInfoPacket();
			break;
		case GamePacket.TYPE_HIT:
			item.packet = new HitPacket();
			break;
		case GamePacket.TYPE_LIFE:
			item.packet = new LifeUpdatePacket();
			break;
		case GamePacket.TYPE_OBJECT_REMOVED:
			item.packet = new ObjectRemovedPacket();
			break;
		case GamePacket.TYPE_GAME_CONFIG:
			item.packet = new GameConfigPacket();
			break;
		case GamePacket.TYPE_GAME_ENDED:
			item.packet = new GameEndedPacket();
			break;
		}
		return item;
	}
	
	private static class PoolItem {
		public GamePacket packet;
		public boolean inUse;
	}
	
}
