package se.evtaro.tanks;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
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
	final LinkedBlockingQueue<GamePacket> received = new LinkedBlockingQueue<GamePacket>();
	private ObjectOutputStream mOut;

	Peer(String name, int seed) {
		this.name = name;
		this.seed = seed;
	}

	/** Takes the connection's streams and reads what the app sends from then on. */
	void connect(OutputStream out, final InputStream in) throws IOException {
		mOut = new ObjectOutputStream(out);
		mOut.flush();
		Thread reader = new Thread("PeerReader") {
			@Override
			public void run() {
				try {
					ObjectInputStream objects = new ObjectInputStream(in);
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

	/** Sends a packet, stamped with the time as the app stamps its own. */
	synchronized void send(GamePacket packet) throws IOException {
		packet.timestamp = System.nanoTime() / 1000000;
		mOut.writeObject(packet);
		mOut.flush();
		mOut.reset();
	}

	/** Waits, letting the app run, for the first packet that matches, dropping those before it. */
	GamePacket expect(String what, Predicate<GamePacket> matches) {
		GamePacket[] found = new GamePacket[1];
		Phone.runUntil(10000, what, () -> {
			GamePacket p;
			while ((p = received.poll()) != null) {
				if (matches.test(p)) {
					found[0] = p;
					return true;
				}
			}
			return false;
		});
		return found[0];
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
