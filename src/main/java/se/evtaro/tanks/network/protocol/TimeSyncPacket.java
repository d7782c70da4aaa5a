package se.evtaro.tanks.network.protocol;

public class TimeSyncPacket extends GamePacket {

	private static final long serialVersionUID = 6527438589585924355L;
	
	/**
	 * Set by the side asking for a sync, and sent back unchanged in the reply.
	 */
	public long initialTimestamp;
	
	public TimeSyncPacket() {
		super();
		/* Type is TYPE_TIMESYNC_REQ when the sender wants the remote player to reply */
		type = TYPE_TIMESYNC_REQ; 
	}
	
	/**
	 * The receiver changes the type in place and returns the same packet, so initialTimestamp
	 * travels back to the sender as it was.
	 */
	public void convertToReply() {
		/* Convert the packet so that the remote player can reply with it */
		type = TYPE_TIMESYNC_REPLY;
	}
	
	@Override
	public String toString() {
		return String.format("{TimeSyncPacket-%s: initial: %d}",
				type == TYPE_TIMESYNC_REQ ? "req" : "reply",
				initialTimestamp);
	}
	
	
}
