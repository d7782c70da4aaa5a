/*
 * Represents one remote peer: its name, address, transport type, connection state, and the player
 * info and level choices it reported. gotConnection starts two threads. DataWriter drains a
 * priority queue of GamePackets onto an ObjectOutputStream. DataReader deserializes packets and
 * dispatches them by type: "bye", "connected" and "start" messages are handled here, other
 * messages go to the UI path, player info replaces playerInfo, and everything else goes to the
 * RemoteConnection. notConnected is the shared teardown used by the reader, the writer and
 * closeConnection.
 */
package se.evtaro.tanks.network.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.protocol.GamePacket;
import se.evtaro.tanks.network.protocol.MessagePacket;
import se.evtaro.tanks.network.protocol.PlayerInfoPacket;
import se.evtaro.tanks.network.protocol.RemoteConnection;
import se.evtaro.tanks.network.protocol.TankPathPacket;
import se.evtaro.tanks.util.GamePacketComparator;
import se.evtaro.tanks.util.Log;
import se.evtaro.tanks.util.PTPoint;
import se.evtaro.tanks.util.Statistic;

public class Device {
	public static final int BLUETOOTH = 0;
	public static final int WIFI = 1;
	public static final int WIFI_DIRECT = 2;
	// States
	public static final int CONNECTED = 11;
	public static final int CONNECTING = 12;
	public static final int NOT_CONNECTED = 13;
	public static final int ERROR = 14;
	public static final int NOT_COMPATIBLE = 15;

	private static final boolean DEBUG = LocalConfig.debug;

	private String mName = "";
	private String mAddress = "";
	private String mBluetoothName = "";
	private int mType = -1;
	/**
	 * gotConnection acts only while the state is NOT_CONNECTED, and notConnected puts it back
	 * there.
	 */
	private int mState = NOT_CONNECTED;
	private boolean mPaired = false;
	private DataWriter mDataWriter = null;
	private DataReader mDataReader = null;

	private RemoteConnection mRemoteConnection = null;
	/**
	 * Also queued by DataWriter.cancel to wake a writer blocked on an empty queue.
	 */
	private final MessagePacket bye = new MessagePacket("bye");
	private MessagePacket connected = new MessagePacket("connected");
	/**
	 * Replaced wholesale when the peer's PlayerInfoPacket arrives; only gameVersion can survive
	 * the swap.
	 */
	private PlayerInfoPacket playerInfo;

	private String[] mLevels;
	private boolean mIamReady = false;
	private boolean mMyTimeToChoose = false;

	public Device(String name, String bluetoothName, String addres, int type) {
		this.mName = name;
		this.mBluetoothName = bluetoothName;
		this.mAddress = addres;
		this.mType = type;
		this.mState = NOT_CONNECTED;
		this.playerInfo = new PlayerInfoPacket();
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setBluetoothName(String mBluetoothName) {
		this.mBluetoothName = mBluetoothName;
	}

	public String getBluetoothName() {
		return mBluetoothName;
	}

	public void setAddres(String addres) {
		this.mAddress = addres;
	}

	public String getAdress() {
		return mAddress;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getType() {
		return mType;
	}

	public int getGameVersion() {
		return playerInfo.gameVersion;
	}

	public void setGameVersion(int gameVersion) {
		playerInfo.gameVersion = gameVersion;
	}

	public boolean isConnected() {
		return this.mState == CONNECTED;
	}

	public void setPaired(boolean paired) {
		this.mPaired = paired;
	}

	public boolean isPaired() {
		return this.mPaired;
	}

	public int getState() {
		return this.mState;
	}

	private void setState(int state) {
		mState = state;
	}

	public PlayerInfoPacket getPlayerInfo() {
		return playerInfo;
	}

	private void setPlayerInfo(PlayerInfoPacket info) {
		// A locally set version overrides the incoming one, e.g. local 3 and packet 5 leaves 3;
		// with local 0 the packet's 5 is kept.
		if (playerInfo.gameVersion > 0) {
			info.gameVersion = playerInfo.gameVersion;
		}
		playerInfo = info;
		this.setName(info.playerName);
		ConnectionManager.updateDeviceName(this);
		sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
		sendMessageToUI(Connection.DEVICE_CONNECTED);
	}

	private void setPlayerLevels(String levels) {
		// For example "a;b;c" gives three entries; the array stays null until a level message
		// arrives.
		mLevels = levels.split(";");
	}

	public String[] getPlayerLevels() {
		return mLevels;
	}

	public boolean playerIsReady() {
		return mIamReady;
	}

	public void setPlayerIsReady(boolean ready) {
		mIamReady = ready;
	}

	public void setIsDeviceTurnToChooseLevel(boolean yesOrNo) {
		mMyTimeToChoose = yesOrNo;
	}

	public boolean getIsDeviceTurnToChooseLevel() {
		return mMyTimeToChoose;
	}

	public void toggleTurnToChooseLevel() {
		mMyTimeToChoose = !mMyTimeToChoose;
	}

	/**
	 * Calls while CONNECTING or CONNECTED are ignored, so a second stream pair for the same peer
	 * is dropped.
	 */
	public void gotConnection(InputStream in, OutputStream out) {
		if (this.getState() == NOT_CONNECTED) {
			setState(CONNECTING);

			// The writer is built before the reader because the ObjectOutputStream constructor
			// writes the stream header that the peer's ObjectInputStream constructor blocks on; it
			// also lets the reader's early replies and sendSetupObject find a writer.
			mDataWriter = new DataWriter(out);
			Thread writerThread = new Thread(mDataWriter, "DataWriterThread");
			writerThread.start();

			mDataReader = new DataReader(in);
			Thread readerThread = new Thread(mDataReader, "DataReaderThread");
			readerThread.start();

			if (DEBUG)
				log("Device: sending connected");
			sendSetupObject(connected);
			sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
		}
	}

	/**
	 * bye is queued before teardown; after cancel, the writer's drain loop still writes whatever
	 * is queued, so the peer receives it.
	 */
	public void closeConnection() {
		if (DEBUG)
			log("Closing connection");
		sendObject(bye);
		Connection.removeDevice(this);
		notConnected();
	}

	/**
	 * Can run more than once (reader failure, writer failure, close); the null checks let later
	 * calls skip threads already cancelled. mRemoteConnection is only set once connected.
	 */
	private void notConnected() {
		if (DEBUG)
			log("notConnected()");
		setState(NOT_CONNECTED);
		if (mDataReader != null) {
			mDataReader.cancel();
			mDataReader = null;
		}
		if (mDataWriter != null) {
			mDataWriter.cancel();
			mDataWriter = null;
		}
		if (mRemoteConnection != null)
			mRemoteConnection.removeDevice(this);
		if (DEBUG)
			log("Device disconnected: " + toString());
	}

	private void sendMessageToUI(int what) {
		Connection.sendMessageToUi(what);
	}

	private void sendSetupObject(GamePacket o) {
		if (mDataWriter != null)
			mDataWriter.addObject(o);
	}

	/**
	 * An empty TankPathPacket flags the writer to drop non-empty path packets it takes until it
	 * takes an empty one, which clears the flag and is sent.
	 */
	public void sendObject(GamePacket o) {
		if (mDataWriter != null) {
			if (o instanceof TankPathPacket) {
				if (((TankPathPacket) o).empty) {
					mDataWriter.removeAllPathPackets();
				}
			}
			mDataWriter.addObject(o);
		}
	}

	public String toString() {
		// WIFI_DIRECT and unknown types get no suffix.
		StringBuffer info = new StringBuffer(mName + " " + mAddress);

		if (mType == WIFI) {
			info.append(" WIFI");
		} else if (mType == BLUETOOTH) {
			info.append(" Bluetooth");
		}
		return info.toString();
	}

	@Override
	public boolean equals(Object o) {
		Device d = null;
		if (o instanceof Device)
			d = (Device) o;
		else
			log("ERROR: Device.equals() failed!!!");

		// Equality is by address only; anything that is not a Device is logged and compared false.
		return d != null && d.getAdress().equals(mAddress);
	}

	/**
	 * Runs on the reader thread when the peer's "connected" arrives: registers with the current
	 * RemoteConnection and answers with this side's own player info.
	 */
	private void connected(MessagePacket packet) {
		setState(CONNECTED);
		this.mRemoteConnection = ConnectionManager.getRemoteConnection();
		this.mRemoteConnection.addConnectedDevice(this);
		this.sendObject(Connection.getMyInfo());
		sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
	}

	private void objectReceieved(GamePacket p) {
		mRemoteConnection.onReceive(p);
	}

	private void uIobjectReceieved(MessagePacket mp) {
		// A what of 30 carries semicolon-separated level names and 40 marks the peer ready; every
		// message is still forwarded afterwards.
		if (mp.what == 30) {
			setPlayerLevels(mp.message);
		} else if (mp.what == 40) {
			setPlayerIsReady(true);
		}
		mRemoteConnection.onReceiveUiEvent(mp);
	}

	private static void log(String s) {
		if (DEBUG) {
			Log.v("device:" + s);
		}
	}

	/**
	 * Reads until cancel or the first failure; cancel only clears the flag, so a read already
	 * blocking ends only when the stream fails.
	 */
	private class DataReader implements Runnable {
		private ObjectInputStream mObjectInStream = null;
		private boolean doRead = true;

		public DataReader(InputStream in) {
			try {
				this.mObjectInStream = new ObjectInputStream(in) {
					// Only the game's packets, and the lists and points they hold, are read.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// A rejected class throws InvalidClassException, which run() treats like
						// any read error and drops the connection.
						if (!name.startsWith("se.evtaro.tanks.network.protocol.")
								&& !name.equals(PTPoint.class.getName()) && !name.equals(ArrayList.class.getName())) {
							throw new InvalidClassException(name, "not a game packet");
						}
						return super.resolveClass(desc);
					}
				};
			} catch (StreamCorruptedException e) {
				// doRead false makes run() return at once, since mObjectInStream was never set.
				notConnected();
				doRead = false;
				e.printStackTrace();
			} catch (IOException e) {
				doRead = false;
				notConnected();
				e.printStackTrace();
			}
		}

		public void cancel() {
			this.doRead = false;
		}

		public void run() {
			log("Trying to read from socket");
			GamePacket packet = null;
			while (doRead) {
				try {
					// Any exception, including a rejected class or a closed socket, reports
					// CONNECTION_LOST and tears down; the continue then sees doRead false and the
					// loop ends.
					packet = (GamePacket) mObjectInStream.readObject();
				} catch (Exception e) {
					doRead = false;
					log("Error when reading object from ObjectInstream");
					sendMessageToUI(Connection.CONNECTION_LOST);
					notConnected();
					continue;
				}
				if (packet == null) {
					continue;
				}
				if (packet.type == GamePacket.TYPE_MESSAGE) {
					MessagePacket mp = (MessagePacket) packet;
					String message = mp.message;
					if (message.equals("bye")) {
						log("Received bye");
						closeConnection();
					} else if (message.equals("connected")) {
						log("Received " + "connected!");
						connected(mp);
					} else if (message.equals("start")) {
						log("Received " + "start!");
						sendMessageToUI(Connection.START_GAME);
					} else {
						uIobjectReceieved(mp);
					}
				} else if (packet.type == GamePacket.TYPE_PLAYER_INFO) {
					setPlayerInfo((PlayerInfoPacket) packet);
				} else {
					log("objectReceieved " + packet.toString());
					objectReceieved(packet);
				}
			}
		}
	}

	/**
	 * Packets leave the queue in GamePacketComparator order, not necessarily in insertion order.
	 * The counters are only updated when DEBUG is on.
	 */
	private class DataWriter extends Statistic implements Runnable {
		private ObjectOutputStream mOutstream;
		private PriorityBlockingQueue<GamePacket> mPackages;
		private boolean mSend = true;
		private int mSumSize = 0;
		private int mPeakSize = 0;
		private int mObjectsSent = 0;
		private long mAverageWriteTime = 0;
		private long mPeakWriteTime = 0;
		private long mPeakPutTime = 0;
		private String mPeakObject = "";
		/**
		 * Atomic because sendObject sets it from the caller's thread while run() reads it on the
		 * writer thread.
		 */
		private AtomicBoolean mSendPath = new AtomicBoolean(true);

		public DataWriter(OutputStream out) {
			try {
				this.mOutstream = new ObjectOutputStream(out);
			} catch (IOException e) {
				log("Error when creating ObjectOutputStream");
				e.printStackTrace();
				// Without a stream the writer thread sends nothing and ends at once
				mSend = false;
				notConnected();
			}
			Comparator<GamePacket> comparator = new GamePacketComparator();
			// 15 is only the starting capacity; the queue is unbounded, so put never blocks.
			mPackages = new PriorityBlockingQueue<GamePacket>(15, comparator);
		}

		public void addObject(GamePacket packet) {
			// After cancel, new packets are silently ignored. The timestamp is milliseconds from
			// nanoTime, e.g. 5,000,000,000 ns gives 5000.
			if (mSend) {
				synchronized (mPackages) {
					log("sendObject " + packet.toString());
					long putTime = System.nanoTime();
					packet.timestamp = putTime / 1000000L;
					mPackages.put(packet);
					if (DEBUG) {
						putTime = (System.nanoTime() - putTime) / 1000000L;
						if (putTime > mPeakPutTime) {
							mPeakPutTime = putTime;
						}
					}	
				}
			}
		}

		public void removeAllPathPackets() {
			mSendPath.set(false);
		}

		/**
		 * Clearing mSend and queuing bye under the same lock as addObject means no packet slips in
		 * after the bye. take() returns it, it is written, and the loop exits.
		 */
		public void cancel() {
			synchronized (mPackages) {
				mSend = false;
				mPackages.put(bye);
			}
		}

		public void run() {
			GamePacket packet;
			while (mSend) {
				try {
					// Sampled before take, so it counts the packet about to be taken; it feeds the
					// load statistics.
					int size = mPackages.size();
					packet = mPackages.take();
					if (!mSendPath.get()) {
						if (packet instanceof TankPathPacket) {
							if (((TankPathPacket) packet).empty) {
								mSendPath.set(true);
							} else {
								Log.v("throwing away path packet!");
								continue;
							}
						}
					}

					long measure = System.nanoTime();
					mOutstream.writeObject(packet);
					mOutstream.flush();
					// Resetting clears the stream's back-reference table so a reused packet object
					// is written with its current fields, not as a reference to the earlier copy.
					mOutstream.reset();

					if (DEBUG) {
						measure = (System.nanoTime() - measure) / 1000000L;
						mAverageWriteTime += measure;

						if (measure > mPeakWriteTime) {
							mPeakWriteTime = measure;
							mPeakObject = packet.toString();
						}
						mSumSize += size;
						if (size > mPeakSize) {
							mPeakSize = size;
						}
						mObjectsSent++;
					}

					if (mRemoteConnection != null) {
						// Hands each written packet back to the RemoteConnection.
						mRemoteConnection.freePacket(packet);
					}
				} catch (InterruptedException e) {
					log("InterruptedException in DataWriter run()");
					e.printStackTrace();
				} catch (IOException e) {
					mSend = false;
					log("Error when sending object in DataWriter.");
					notConnected();
					e.printStackTrace();
				}
			}
			// Drains what is left after the send loop stops, writing without flush; close then
			// flushes. poll removes each packet even if its write fails, so the loop always
			// reaches the empty queue. A writer whose stream was never created skips this.
			while (mOutstream != null) {
				packet = mPackages.poll();
				if (packet == null) {
					try {
						mPackages.clear();
						mOutstream.close();
						mOutstream = null;
					} catch (IOException e) {
					}
					break;
				} else {
					try {
						mOutstream.writeObject(packet);
						mOutstream.reset();
						if (mRemoteConnection != null) {
							mRemoteConnection.freePacket(packet);
						}
					} catch (IOException e) {
					}
				}
			}
		}

		public String getStats() {
			// Load uses integer division, e.g. mSumSize 30 over 4 objects gives 7; write time uses
			// float division.
			if (mObjectsSent > 0 && DEBUG)
				return "[Device data writer, " + mPeakSize + " max load, "
						+ (mSumSize / mObjectsSent)
						+ " average load" + ", " + "(" + mObjectsSent
						+ " objects sent), \n"
						+ String.format("(%.2f)",
								(float) mAverageWriteTime / mObjectsSent)
						+ " average object write time, " + mPeakWriteTime
						+ " peak object write time, " + "\npeak object:"
						+ mPeakObject + "\n" + mPeakPutTime
						+ " peak time to put a GamePackage in write queue.]";
			else
				return "No data from data writer";
		}
	}
}
