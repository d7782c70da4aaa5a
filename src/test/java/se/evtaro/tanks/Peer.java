package se.evtaro.tanks;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;

/**
 * Plays the other phone once a connection is up: speaks the game's protocol, Java-serialized
 * packets of the game's own classes, over the connection's streams.
 */
class Peer {

	final String name;
	final int seed;
	private final LinkedBlockingQueue<GamePacket> received = new LinkedBlockingQueue<GamePacket>();
	private final List<GamePacket> mKept = new ArrayList<GamePacket>();
	private ObjectOutputStream mOut;

	Peer(String name, int seed) {
		this.name = name;
		this.seed = seed;
	}

	/** Takes the connection's streams and reads what the app sends from then on. */
	void connect(OutputStream out, final InputStream in) throws IOException {
		mOut = new ObjectOutputStream(patient(out));
		mOut.flush();
		Thread reader = new Thread("PeerReader") {
			@Override
			public void run() {
				try {
					ObjectInputStream objects = new ObjectInputStream(patient(in));
					while (true) {
						received.put((GamePacket) objects.readObject());
					}
				} catch (Exception e) {
					// the connection closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Robolectric's Bluetooth sockets are pipes, which fail when the thread that last used the
	 * other end has ended, even while another thread is about to; a socket, as the app's on the
	 * phone, waits for it.
	 */
	private static boolean waitsOnAPhone(IOException e) {
		String why = String.valueOf(e.getMessage());
		if (!why.endsWith(" end dead") && !why.equals("Pipe broken")) {
			return false;
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException stop) {
			return false;
		}
		return true;
	}

	private static InputStream patient(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				while (true) {
					try {
						return super.read(b, off, len);
					} catch (IOException e) {
						if (!waitsOnAPhone(e)) {
							throw e;
						}
					}
				}
			}
		};
	}

	private static OutputStream patient(OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while (true) {
					try {
						out.write(b, off, len);
						return;
					} catch (IOException e) {
						if (!waitsOnAPhone(e)) {
							throw e;
						}
					}
				}
			}
		};
	}

	/** Sends a packet, stamped with the time as the app stamps its own. */
	synchronized void send(GamePacket packet) throws IOException {
		packet.timestamp = System.nanoTime() / 1000000;
		mOut.writeObject(packet);
		mOut.flush();
		mOut.reset();
	}

	/**
	 * Waits, letting the app run, for the first packet that matches. The app may send packets in
	 * another order than it made them, so those before it are kept for later.
	 */
	GamePacket expect(String what, Predicate<GamePacket> matches) {
		GamePacket[] found = new GamePacket[1];
		Phone.runUntil(10000, what, () -> {
			received.drainTo(mKept);
			for (GamePacket p : mKept) {
				if (matches.test(p)) {
					mKept.remove(p);
					found[0] = p;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** All the packets received and not yet expected. */
	List<GamePacket> drain() {
		received.drainTo(mKept);
		List<GamePacket> all = new ArrayList<GamePacket>(mKept);
		mKept.clear();
		return all;
	}

	static Predicate<GamePacket> message(String text) {
		return p -> p instanceof MessagePacket && text.equals(((MessagePacket) p).message);
	}

	static Predicate<GamePacket> message(int what) {
		return p -> p instanceof MessagePacket && ((MessagePacket) p).what == what;
	}

	static Predicate<GamePacket> type(int type) {
		return p -> p.type == type;
	}

	/** Both sides say "connected", swap player info and say "start". */
	PlayerInfoPacket handshake() throws IOException {
		send(new MessagePacket("connected"));
		expect("connected", message("connected"));
		PlayerInfoPacket mine = new PlayerInfoPacket();
		mine.playerName = name;
		mine.gameVersion = 2;
		mine.seed = seed;
		send(mine);
		PlayerInfoPacket theirs = (PlayerInfoPacket) expect("player info", type(GamePacket.TYPE_PLAYER_INFO));
		expect("start", message("start"));
		send(new MessagePacket("start"));
		return theirs;
	}
}
