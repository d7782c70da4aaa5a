package se.evtaro.tanks.network.protocol;

/**
 * A text message packet. When not given, message is "" and what is -1. onReceiveUiEvent copies
 * both into a UI Message.
 */
public class MessagePacket extends GamePacket {

	private static final long serialVersionUID = 5770280188987315794L;
	
	public String message = "";
	public int what = -1;
	//These are used when sending a message to the UI thread
	
	/**
	 * Constructor for simple packet.
	 */
	public MessagePacket() {
		super();
		type = TYPE_MESSAGE;
	}
	
	/**
	 * Packet carrying a text message.
	 * @param message
	 */
	public MessagePacket(String message) {
		super();
		type = TYPE_MESSAGE;
		this.message = message;
	}
	
	/**
	 * Constructor for use when sending a message to UI
	 * @param what
	 */
	public MessagePacket(int what) {
		super();
		type = TYPE_MESSAGE;
		this.what = what;
	}
	
	public MessagePacket(String message, int what) {
		super();
		type = TYPE_MESSAGE;
		this.message = message;
		this.what = what;
	}
	
	@Override
	public String toString() {
		// This returns the raw text, so a packet built from a what value alone prints as an empty
		// string.
		return message;
	}
}
