/*
 * Packet announcing that the entity with the given id has been removed.
 */
package se.evtaro.tanks.network.protocol;

public class ObjectRemovedPacket extends GamePacket {

	private static final long serialVersionUID = -6132499508429721994L;
	public int entityId;
	
	public ObjectRemovedPacket() {
		super();
		type = TYPE_OBJECT_REMOVED;
	}
	
	@Override
	public String toString() {
		return String.format("{ObjectRemovedPacket: %d}", entityId);
	}

}
