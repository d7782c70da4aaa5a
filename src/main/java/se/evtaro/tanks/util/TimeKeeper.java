package se.evtaro.tanks.util;

import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.TimeSyncPacket;

/**
 * Keeps the difference between the local clock and the opponent's, and the time packets take
 * between the two, from the replies to time sync requests. All times are in milliseconds of
 * System.nanoTime, which is what packets are stamped with when sent.
 */
public class TimeKeeper {

	private int mSamples;
	private float mOffset;
	private float mAverageLatency;

	/**
	 * The reply carries the local time its request was made, and the opponent's time when the
	 * reply was sent. Half the round trip is taken as the one-way latency.
	 */
	public synchronized void updateTime(TimeSyncPacket reply) {
		long now = System.nanoTime() / 1000000;
		float latency = (now - reply.initialTimestamp) / 2f;
		float offset = reply.timestamp - (reply.initialTimestamp + latency);

		mSamples++;
		mOffset += (offset - mOffset) / mSamples;
		mAverageLatency += (latency - mAverageLatency) / mSamples;
	}

	/**
	 * How long ago the opponent sent the packet, in local time. Before the first sync the clocks
	 * can't be compared, so no latency is assumed.
	 */
	public synchronized float getPacketLatency(GamePacket p) {
		if (mSamples == 0) {
			return 0;
		}
		long now = System.nanoTime() / 1000000;
		return now - (p.timestamp - mOffset);
	}

	public synchronized float getAverageLatency() {
		return mAverageLatency;
	}
}
