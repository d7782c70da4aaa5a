/*
 * Checks four network rules: the order GamePacketComparator gives queued packets, how TimeKeeper
 * turns a sync reply into clock offset and latency, which seed makes PTSettings.isMaster true, and
 * how remote player names are kept per address. Robolectric supplies the application context that
 * PTSettings is built from.
 */
package se.evtaro.tanks.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import se.evtaro.tanks.network.protocol.GameEndedPacket;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.ProjectilePacket;
import se.evtaro.tanks.network.protocol.TankHeartBeatPacket;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.network.protocol.TimeSyncPacket;
import se.evtaro.tanks.settings.PTSettings;
import se.evtaro.tanks.util.GamePacketComparator;
import se.evtaro.tanks.util.TimeKeeper;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

	/**
	 * Stamps the packet and returns it with its own type, so it can be built and timed in one
	 * expression.
	 */
	private static <T extends GamePacket> T at(long timestamp, T packet) {
		packet.timestamp = timestamp;
		return packet;
	}

	@Test
	public void gameEndGoesFirstThenShotsThenByTimeWithHeartbeatsLast() {
		// The expected order puts the game end (50) and then the shot (40) ahead of earlier
		// packets. It sorts the path, message and path by stamps 10, 20, 30, and leaves the
		// heartbeat (1) last.
		PriorityBlockingQueue<GamePacket> queue = new PriorityBlockingQueue<GamePacket>(8, new GamePacketComparator());
		GamePacket beat = at(1, new TankHeartBeatPacket());
		GamePacket laterPath = at(30, new TankPathPacket());
		GamePacket message = at(20, new MessagePacket("x"));
		GamePacket shot = at(40, new ProjectilePacket());
		GamePacket end = at(50, new GameEndedPacket());
		GamePacket earlierPath = at(10, new TankPathPacket());
		for (GamePacket p : new GamePacket[] {beat, laterPath, message, shot, end, earlierPath}) {
			queue.put(p);
		}
		List<GamePacket> order = new ArrayList<GamePacket>();
		// Drains with poll because a PriorityBlockingQueue's iterator does not follow priority
		// order.
		while (!queue.isEmpty()) {
			order.add(queue.poll());
		}
		assertEquals(List.of(end, shot, earlierPath, message, laterPath, beat), order);
	}

	@Test
	public void timeKeeperMeasuresTheClockOffsetAndLatencyFromSyncReplies() {
		TimeKeeper keeper = new TimeKeeper();
		TankHeartBeatPacket beat = new TankHeartBeatPacket();
		beat.timestamp = 123456;
		assertEquals(0, keeper.getPacketLatency(beat), 0);

		// The opponent's clock runs 1000 ms ahead; the request took 40 ms there and 40 back.
		long now = System.nanoTime() / 1000000;
		TimeSyncPacket sync = new TimeSyncPacket();
		sync.initialTimestamp = now - 80;
		sync.convertToReply();
		sync.timestamp = now - 40 + 1000;
		// The round trip from initialTimestamp to now is 80 ms, halved to 40. The 5 ms tolerance
		// allows for time passing since now was read.
		keeper.updateTime(sync);
		assertEquals(40, keeper.getAverageLatency(), 5);

		// The packet is stamped 25 ms ago on the remote clock, so once the 1000 ms offset is
		// removed the latency should come to about 25.
		beat.timestamp = System.nanoTime() / 1000000 - 25 + 1000;
		assertEquals(25, keeper.getPacketLatency(beat), 5);
	}

	@Test
	public void theHigherSeedChoosesAndEqualSeedsMakeNeitherChoose() {
		int mine = new PTSettings(RuntimeEnvironment.getApplication()).getMyInfoPacket().seed;
		// Only a remote seed below this device's own makes it master. Equal or higher seeds do
		// not.
		assertTrue(PTSettings.isMaster(mine - 1));
		assertFalse(PTSettings.isMaster(mine));
		assertFalse(PTSettings.isMaster(mine + 1));
	}

	@Test
	public void aRenamedPlayerIsRememberedByTheNewName() {
		PTSettings settings = new PTSettings(RuntimeEnvironment.getApplication());
		settings.setRemotePlayerName("Bob", "10.0.0.7");
		assertEquals("Bob", settings.getRemotePlayerNameFromAddress("10.0.0.7"));
		// Storing the address itself as the name replaces the earlier name. An address never
		// stored gives an empty string.
		settings.setRemotePlayerName("10.0.0.7", "10.0.0.7");
		assertEquals("10.0.0.7", settings.getRemotePlayerNameFromAddress("10.0.0.7"));
		assertEquals("", settings.getRemotePlayerNameFromAddress("10.0.0.8"));
	}
}
