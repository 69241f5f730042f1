/*
 * A singleton UDP client for a Java ME MIDlet that runs two logical channels, game and lounge,
 * over one DatagramConnection. A receiver thread reads each datagram, takes its first byte as the
 * channel and dispatches by packet type. Control packets are handled at once, ordered packets (-43
 * to -34) are put back in sequence per stream and decoded in processReliable, and other packets
 * wait in a per-channel queue for pollReceived. Outbound data goes into pendingDatagrams, which a
 * sender thread drains while also sending keep-alives and running checkTimeouts. Login, downloads,
 * player lists, room info, server queries and the join handshake each run on a fresh Thread(this)
 * chosen by taskType. Callers poll state ints such as loginState, where 1 means running, 2 done
 * and 3 failed.
 */
package com.altatro.redstar.client.core.multiplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Each background task is a new Thread(this), and run() reads taskType to choose its work. For
 * this reason every start path sets taskType between acquireTaskLock and Thread.start.
 */
public final class NetworkManager implements Runnable {

	/**
	 * Channel ids; runReceiveLoop compares the first byte of each received datagram with them, and
	 * they select between the primary (game) and secondary (lounge) field pairs throughout.
	 */
	private static final int CHANNEL_GAME = 0;
	private static final int CHANNEL_LOUNGE = 1;

	/** Set after a reliable lounge send; keeps the lounge keep-alive short for a few cycles. */
	boolean loungeKeepAliveShort = false;
	/**
	 * Lounge keep-alives still due at the short 6500 ms interval; runSendLoop counts it down and
	 * restores 30000 ms when it reaches zero.
	 */
	int shortKeepAlivesLeft = 0;
	/**
	 * Server handed to LoungeConnector when task 12 runs; connectTo sets it just before starting
	 * that thread.
	 */
	Record preferredLounge;

	/** Task the next started thread runs (see run()). */
	private int taskType = -1;

	/** Serialises the start of worker threads. */
	private Object taskLock = null;
	/**
	 * Monitor behind taskLock: taskLock is null while free and points at this object while a
	 * starter holds it.
	 */
	private final Object taskGate = new Object();
	/**
	 * performLogin waits on it in 1 s steps; login and session replies and abortPending notify it.
	 */
	private Object loginLock = new Object();
	/**
	 * fetchResourceStatus waits on it with no timeout, so only readResourceSums or abortPending
	 * can wake it.
	 */
	private Object resourceLock = new Object();
	/**
	 * runPlayerList waits on it for up to 36 s; handlePlayerList and abortPending notify it.
	 */
	private Object playerListLock = new Object();
	/**
	 * waitRoomInfo waits on it for up to 36 s; handleRoomInfo and abortPending notify it.
	 */
	private Object roomInfoLock = new Object();
	/**
	 * waitForResult waits on it for up to 36 s; handleResultRows notifies it.
	 */
	private Object resultLock = new Object();
	/**
	 * Guards the start and clearing of queueThread, and waitQueue sleeps on it in 2 s steps;
	 * finished or failed items and resetDownloadState wake it early.
	 */
	private Object downloadLock = new Object();

	/**
	 * Loop flag of runReceiveLoop; shutdown clears it so the loop ends after the socket is closed.
	 */
	private boolean receiving;
	/**
	 * Loop flag of runSendLoop; reopenSocket also refuses to reopen once it is false.
	 */
	private boolean running;
	private Thread receiverThread;

	/** Packets received on the lounge channel. */
	private Vector loungeQueue = new Vector();
	/** Packets received on the game channel. */
	private Vector gameQueue = new Vector();

	private Thread senderThread;
	private Thread refreshThread;

	/** Outbound datagrams, protected by queueLock. */
	private Vector pendingDatagrams = new Vector();

	/**
	 * Each task thread field is non-null while its task runs; the request methods check it so a
	 * second thread for the same task is not started.
	 */
	private Thread loginThread = null;
	private Thread connectThread = null;
	private Thread chargeThread = null;
	private Thread roomInfoThread = null;
	private Thread playerListThread = null;
	private Thread downloadThread = null;
	private Thread queueThread = null;

	MIDlet midlet = null;
	/**
	 * Server of the game channel. buildDatagram addresses channel 0 data to it, and while it is
	 * null hasChannel rejects every game send.
	 */
	public Record gameServer;
	/**
	 * Server of the lounge channel, used the same way for channel 1.
	 */
	public Record loungeServer;
	Hashtable cache = new Hashtable();

	/** Local UDP port bound to the socket. */
	int localPort = -1;
	/**
	 * The single socket shared by both channels and all threads; closeSocket sets it to null and
	 * reopenSocket recreates it on localPort.
	 */
	private DatagramConnection socket;

	/**
	 * Serialises socket.send between the sender loop, sendQueryPackets and sendDisconnect.
	 */
	private Object sendLock = new Object();
	/**
	 * enqueueDatagram notifies it and runSendLoop waits on it for up to 2 s when the queue is
	 * empty.
	 */
	private Object queueLock = new Object();
	/**
	 * sendQueryPackets waits on it between packets; a ping or time-sync reply notifies it and cuts
	 * that wait short.
	 */
	private Object ackLock = new Object();
	/** Error text of a login reply, held until the server confirms it (session command 2). */
	private String pendingLoginError;

	/**
	 * Time of the last query packet; allServersAnswered counts responseTimeout from it.
	 */
	private long lastQueryTime;
	static int responseTimeout = 5000;

	/**
	 * Silence in ms on the game channel before checkTimeouts starts retrying; checkTimeouts sets
	 * it to 18000 on every pass.
	 */
	int gameTimeout;
	/**
	 * Keep-alive retries allowed before the game channel is cancelled, and the minimum spacing in
	 * ms between them.
	 */
	private int gameMaxRetries;
	private int gameRetryMs;
	private int primaryRetries;
	/**
	 * Set by runReceiveLoop whenever a datagram for channel 0 arrives.
	 */
	private long primaryLastReceive;
	/**
	 * checkTimeouts watches a channel only while its flag is set; resetPrimary and resetSecondary
	 * clear them.
	 */
	boolean primaryActive;
	boolean secondaryActive;
	private long primaryLastSend;
	private long primaryLastKeepAlive;

	/** Game channel keep-alive interval in ms. */
	public static int keepAliveInterval = 6500;

	/** Lounge channel keep-alive interval in ms. */
	public static int loungeKeepAliveInterval = 30000;

	private int downloadState;
	private int resourceState;
	private int loginState;
	/**
	 * Channel the -11 login packet is sent on, taken from requestLogin.
	 */
	private int loginChannel;
	private int roomInfoState;
	private int playerListState;
	private int resultState;
	private long roomInfoDeadline;
	private long playerListDeadline;
	private long resultDeadline;
	int connectState;
	int chargeState;
	int roomState;
	/**
	 * Channel fetchResourceStatus sends its -20 request on.
	 */
	int resourceChannel;
	int downloadChannel;
	String downloadName;
	/**
	 * Name to Long version, loaded from the record store; fetchResourceStatus replaces the entry
	 * with the server checksum for changed or new resources, so storeResource writes that new
	 * version with the data.
	 */
	Hashtable resourceVersions;
	/**
	 * Names checked by fetchResourceStatus; remoteChecksums and resourceStatus are parallel arrays
	 * indexed the same way.
	 */
	String[] resourceNames;
	long[] remoteChecksums;
	byte[] downloadedData;
	public byte[] resourceStatus;
	private boolean roomInfoPending;
	/**
	 * Flat list filled by handleRoomInfo: six header values, then four values per row.
	 */
	public Vector roomInfoRows;
	/**
	 * Text from a chat reply that carried one, which sets chatState to 3.
	 */
	public String statusText;
	int chatState;
	long chatTime;
	/**
	 * Flat list filled by handleResultRows: five values per row, plus a sixth string when the
	 * row's byte is 1.
	 */
	public Vector resultRows;
	boolean playerListExtended;
	private boolean playerListPending;
	private boolean resultPending;
	/**
	 * Flat list: the Short player count first, then 19 values per player in extended mode or 6 in
	 * short mode.
	 */
	public Vector playerRows;
	/**
	 * Checked by sendQueryPackets before each packet; when set it ends the query and clears
	 * itself.
	 */
	boolean cancelRequested;
	String lastCommand;
	String lastNotice;
	public String errorTitle;
	public String errorText;
	public String labelLeft;
	public String labelRight;
	/**
	 * Servers that answered the current query round; sendQueryPackets empties it at the start of
	 * each round set.
	 */
	Vector answeredServers;
	/**
	 * Every known server of both groups: game entries have positive kind bytes and lounge entries
	 * negative ones (see parseServerList).
	 */
	Vector serverEntries;
	Vector respondingKinds;
	public static int STATE_NONE = 0;
	public static int STATE_ACTIVE = 1;
	public static int DEFAULT_RETRIES = 5;
	public String connectMessage;
	/**
	 * Loop flag of performLogin; a login or session reply, or the 36 s limit, clears it.
	 */
	private boolean waitingForLogin;

	/** Session key of the lounge channel. */
	byte[] loungeKey;
	/** Session key of the game channel. */
	byte[] gameKey;
	public String loginError;
	public String upgradeUrl;
	public String hostGuid;
	/**
	 * Read once by readDeviceInfo in the constructor.
	 */
	String midletVersion;
	public String deviceName;
	private Object resendLock;
	/**
	 * keyCheckPending is set by each sendKeyCheck and cleared by a matching -9 reply.
	 * keyCheckRetry keeps awaitKeyCheck looping, and keyCheckFailed is its outcome, which
	 * checkTimeouts can also set when retries run out during a check.
	 */
	boolean keyCheckPending;
	boolean keyCheckRetry;
	boolean keyCheckFailed;
	/**
	 * Held while a reliable packet takes its sequence bytes and while a -30 packet replaces a
	 * channel sequence, so both never interleave.
	 */
	Object reliableLock;
	/**
	 * Held while keep-alives and key checks are built and during a sequence change; when both are
	 * needed, keyLock is taken before reliableLock.
	 */
	Object keyLock;
	/**
	 * Channel sequence byte written as the second byte of reliable, keep-alive, key-check and
	 * resend packets; received ordered, keep-alive and resend packets with another value are
	 * ignored.
	 */
	byte primarySeq;
	byte secondarySeq;
	static byte CMD_QUERY = -1;
	static byte CMD_PING = -2;
	static byte CMD_ACK = -14;
	/**
	 * Stream id (Integer) to ChannelState for the game channel, created on demand by getStream and
	 * emptied by clearChannel.
	 */
	private Hashtable primaryChannels;
	private Hashtable secondaryChannels;
	/**
	 * State of the -12 session exchange: the first sendHandshake picks the command and token, and
	 * later calls resend the same pair until clearHandshake.
	 */
	private long sessionToken;
	private byte sessionCmd;
	private boolean sessionSent;
	/**
	 * Prefix of record-store names under which resources are cached.
	 */
	public static String recordPrefix = "f_";
	public static String errorTitleText = "Error";
	public static String chargeAdviceTitle = "advice of charge";
	public static String serverMessageTitle = "server message";
	public static String upgradeTitle = "upgrade midlet";
	public static String okLabel = "Ok";
	public static String noLabel = "No";
	public static String upgradeMessage = "Game needs to be updated to play";
	public static String connectFailedText = "unable to connect to server";
	String gameListTimestamp;
	String loungeListTimestamp;
	public boolean enabled;
	public String lastVersion;
	/**
	 * Consumed by runSendLoop on its next cycle, which closes the socket and reopens it on the
	 * same port.
	 */
	boolean socketResetRequested;
	static NetworkManager instance = null;
	String appVersion;
	/** Group of the server list parsed last: 0 game, 1 lounge, -1 none yet. */
	int lastParsedGroup;
	/**
	 * The receiver thread waits on it while no socket exists, and awaitKeyCheck waits on it
	 * between checks; a -9 key reply and shutdown notify it.
	 */
	public Object readyLock;
	int keyCheckTimeout;
	/**
	 * Current join handshake; dispatchPacket hands -15 packets to it and run() runs its handshake
	 * as task 11.
	 */
	Exchange chargeHandler;
	/** Sequence byte of the next join handshake; every handshake takes the next one. */
	static byte handshakeSeq = 0;
	/** Outcome of the join handshake: 100 success, 101 failure, 102 upgrade needed, 103 stale key. */
	byte chargeResult;
	/** Set once the server's command was shown, or need not be, for the game server joined. */
	boolean commandShown;
	private long secondaryLastSend;
	private long secondaryLastKeepAlive;
	private int secondaryRetries;
	private long secondaryLastReceive;
	private int secondaryTimeout;
	private int secondaryMaxRetries;
	private int secondaryRetryMs;
	/**
	 * Channel status values set here: 0 after reset, 11 while data arrives within the timeout, 13
	 * from the second unanswered retry, 9 after cancellation.
	 */
	int secondaryStatus;
	int primaryStatus;

	/** Reassembly buffers for chunked packets. */
	private byte[] primaryBuffer;
	/**
	 * Bytes of primaryBuffer filled so far; the secondary pair works the same for the lounge
	 * channel.
	 */
	private int primaryBufferPos;
	private byte[] secondaryBuffer;
	private int secondaryBufferPos;

	// Download queue: parallel vectors indexed by item
	/** Item names. */
	Vector itemNames;
	/** Downloaded bytes per item. */
	Vector itemData;
	/** {size, channel, chunk count, next chunk} per item. */
	Vector itemInfo;
	/** Last activity time per item (-1 = failed). */
	Vector itemTimes;
	/** State per item (1 = pending, 2 = done, 3 = failed). */
	Vector itemStates;
	public static byte NO_VALUE = -1;
	/**
	 * Second byte of the last -16 status reply; NO_VALUE until one arrives.
	 */
	public static int lastStatus = NetworkManager.NO_VALUE;
	public static byte STATUS_OK = 2;
	public static byte STATUS_FAILED = 2;
	public static byte STATUS_PENDING = 1;
	/** Last status byte received in a status reply. */
	public int statusCode;
	/**
	 * handleStatusReply notifies it after storing statusCode and lastStatus.
	 */
	Object statusWaitLock;

	/**
	 * Lazily creates the singleton: a null midlet, or an exception from the constructor, leaves
	 * instance null. appVersion is set only when the instance is first created.
	 */
	public static NetworkManager getInstance(MIDlet midlet, String appVersion) {
		try {
			if (instance == null && midlet != null) {
				instance = new NetworkManager(midlet);
				instance.appVersion = appVersion;
			}
		} catch (Throwable e) {
		}
		return instance;
	}

	public final String getAppVersion() {
		return appVersion;
	}

	/**
	 * Gives every field its starting value, reads the device info and starts the receiver thread,
	 * which waits on readyLock until a socket exists.
	 */
	private NetworkManager(MIDlet midlet) throws Exception {
		pendingLoginError = null;
		lastQueryTime = 0L;
		gameTimeout = 15000;
		gameMaxRetries = 10;
		gameRetryMs = 5000;
		primaryRetries = 0;
		primaryActive = false;
		secondaryActive = false;
		primaryLastSend = 0L;
		primaryLastKeepAlive = 0L;
		downloadState = 0;
		resourceState = 0;
		loginState = 0;
		loginChannel = 0;
		roomInfoState = 0;
		playerListState = 0;
		resultState = 0;
		roomInfoDeadline = 0L;
		playerListDeadline = 0L;
		resultDeadline = 0L;
		connectState = 0;
		chargeState = 0;
		roomState = 0;
		downloadName = null;
		resourceVersions = null;
		resourceNames = null;
		remoteChecksums = null;
		downloadedData = null;
		resourceStatus = null;
		roomInfoPending = false;
		roomInfoRows = null;
		statusText = null;
		chatState = 0;
		chatTime = 0L;
		resultRows = null;
		playerListExtended = false;
		playerListPending = false;
		resultPending = false;
		playerRows = null;
		cancelRequested = false;
		lastCommand = null;
		lastNotice = null;
		errorTitle = null;
		errorText = null;
		labelLeft = null;
		labelRight = null;
		answeredServers = new Vector();
		serverEntries = new Vector();
		respondingKinds = new Vector();
		waitingForLogin = false;
		loungeKey = null;
		gameKey = null;
		loginError = null;
		upgradeUrl = null;
		midletVersion = null;
		deviceName = null;
		resendLock = new Object();
		keyCheckPending = false;
		keyCheckRetry = false;
		keyCheckFailed = false;
		reliableLock = new Object();
		keyLock = new Object();
		primarySeq = 0;
		secondarySeq = 0;
		primaryChannels = new Hashtable();
		secondaryChannels = new Hashtable();
		sessionToken = 0L;
		sessionSent = false;
		gameListTimestamp = null;
		loungeListTimestamp = null;
		enabled = true;
		socketResetRequested = false;
		lastParsedGroup = -1;
		readyLock = new Object();
		keyCheckTimeout = 10000;
		chargeHandler = null;
		commandShown = false;
		secondaryLastSend = 0L;
		secondaryLastKeepAlive = 0L;
		secondaryRetries = 0;
		secondaryTimeout = 40000;
		secondaryMaxRetries = 10;
		secondaryRetryMs = 5000;
		secondaryStatus = 0;
		primaryStatus = 0;
		primaryBufferPos = 0;
		secondaryBufferPos = 0;
		itemNames = new Vector();
		itemData = new Vector();
		itemInfo = new Vector();
		itemTimes = new Vector();
		itemStates = new Vector();
		statusWaitLock = new Object();
		this.midlet = midlet;
		readDeviceInfo();
		startReceiver();
	}

	/**
	 * Asks the platform to open upgradeUrl; any exception is ignored.
	 */
	public final void openUpgradeUrl() {
		try {
			midlet.platformRequest(upgradeUrl);
		}
		catch (Throwable e) {
		}
		return;
	}

	/**
	 * Makes up to five attempts to bind a socket, each on a new local port of 1000 plus a random
	 * remainder of 5000. A socket that already exists counts as success at once.
	 */
	final boolean openSocket() {
		Random random = new Random(System.currentTimeMillis());
		int retries = 5;
		int i = 0;
		do {
			try {
				if (socket == null) {
					// A new port is drawn on each attempt, so a port already in use is not tried
					// again in the same call.
					localPort = 1000 + Math.abs(random.nextInt()) % 5000;
					socket = (DatagramConnection) Connector.open(
							"datagram://:" + localPort);
				}
				return true;
			} catch (Throwable _ex) {
			}
			++i;
		} while (i < retries);
		return false;
	}

	/**
	 * Signals that the socket must be closed and reopened by the sender thread.
	 */
	public final void requestSocketReset() {
		socketResetRequested = true;
	}

	/**
	 * Reopens the UDP socket on the last local port if it is closed.
	 */
	final void reopenSocket() {
		// Reuses localPort so the servers keep seeing the same source port; once running is false
		// nothing is reopened, which lets shutdown close the socket for good.
		if (socket == null && running) {
			try {
				socket = (DatagramConnection) Connector
						.open("datagram://:" + localPort);
			} catch (Throwable ex) {
			}
		}
	}

	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable _ex) {
		}
		socket = null;
	}

	/**
	 * Checks whether either channel has exceeded its keep-alive or retry
	 * limits, sending keep-alives or cancelling the channel as needed.
	 * Called by the sender thread on every cycle.
	 */
	private void checkTimeouts() {
		// Example for the game channel: last datagram at t=0, now t=20000, so 20000 > 18000. A
		// keep-alive then goes out if the last one was more than 5000 ms ago, for up to 10
		// retries.
		long now;
		if (primaryActive) {
			if (gameServer != null && gameKey != null) {
				now = System.currentTimeMillis();
				gameTimeout = 18000;
				if (gameTimeout < now - primaryLastReceive) {
					if (primaryRetries < gameMaxRetries) {
						if (now - primaryLastSend > gameRetryMs) {
							++primaryRetries;
							sendKeepAlive(CHANNEL_GAME);
							primaryLastSend = System.currentTimeMillis();
							// The first retry leaves the status alone, so status 13 shows only
							// from the second unanswered retry on.
							if (primaryRetries > 1) {
								primaryStatus = 13;
							}
						}
					} else {
						// Retries used up: during awaitKeyCheck only the key check fails;
						// otherwise the whole channel is cancelled.
						keyCheckPending = false;
						if (keyCheckRetry) {
							keyCheckFailed = true;
							keyCheckRetry = false;
						} else {
							markCancelled(CHANNEL_GAME);
						}
					}
				} else {
					// Any datagram within the timeout counts as alive and refills the retry
					// budget.
					primaryStatus = 11;
					resetCounter(CHANNEL_GAME);
				}
			} else {
				// An active channel that has lost its server or key is dropped at once.
				markCancelled(CHANNEL_GAME);
			}
		}
		if (secondaryActive) {
			if (loungeServer == null || loungeKey == null) {
				markCancelled(CHANNEL_LOUNGE);
				return;
			}
			now = System.currentTimeMillis();
			// The lounge side follows the same pattern with a 40000 ms timeout and no key-check
			// exception.
			if (secondaryTimeout < now - secondaryLastReceive) {
				if (secondaryRetries >= secondaryMaxRetries) {
					markCancelled(CHANNEL_LOUNGE);
					return;
				}
				if (now - secondaryLastSend > secondaryRetryMs) {
					++secondaryRetries;
					sendKeepAlive(CHANNEL_LOUNGE);
					secondaryLastSend = System.currentTimeMillis();
					if (secondaryRetries > 1) {
						secondaryStatus = 13;
						return;
					}
				}
			} else {
				secondaryStatus = 11;
				resetCounter(CHANNEL_LOUNGE);
			}
		}
	}

	public final int getSecondaryStatus() {
		return secondaryStatus;
	}

	public final int getPrimaryStatus() {
		return primaryStatus;
	}

	/**
	 * Resets the game channel state and unlinks gameServer / gameKey.
	 */
	public final void resetPrimary() {
		// Clearing the streams drops buffered and retransmittable packets, so the counters restart
		// at zero for the next session.
		primaryLastReceive = 0L;
		primaryRetries = 0;
		primaryStatus = 0;
		primaryActive = false;
		clearChannel(CHANNEL_GAME);
		resetCounter(CHANNEL_GAME);
		gameServer = null;
		gameKey = null;
	}

	/**
	 * Leaves the lounge, resets the lounge channel state and unlinks
	 * loungeServer / loungeKey.
	 */
	public final void resetSecondary() {
		secondaryLastReceive = 0L;
		secondaryRetries = 0;
		// Must run before loungeServer and loungeKey are nulled below, since sendLeave and the
		// sendData it calls need both.
		sendLeave();
		clearChannel(CHANNEL_LOUNGE);
		secondaryStatus = 0;
		secondaryActive = false;
		resetCounter(CHANNEL_LOUNGE);
		loungeServer = null;
		loungeKey = null;
	}

	/**
	 * Zeroes the retry counter for the given channel.
	 */
	final void resetCounter(int channelId) {
		if (channelId == CHANNEL_GAME) {
			primaryRetries = 0;
			return;
		}
		if (channelId == CHANNEL_LOUNGE) {
			secondaryRetries = 0;
		}
	}

	/**
	 * taskType is written only after acquireTaskLock, so the new thread reads the task meant for
	 * it.
	 */
	private void startReceiver() {
		if (receiverThread == null) {
			acquireTaskLock();
			taskType = 1;
			receiving = true;
			receiverThread = new Thread(this);
			receiverThread.start();
		}
	}

	/**
	 * Started by the receiver thread once a socket exists, so the sender never runs without a
	 * socket at start.
	 */
	private void startSender() {
		if (senderThread == null) {
			acquireTaskLock();
			running = true;
			taskType = 0;
			senderThread = new Thread(this);
			senderThread.start();
		}
	}

	/**
	 * Appends a datagram to the outbound queue and wakes the sender thread.
	 */
	private void enqueueDatagram(Datagram datagram) {
		// Vector is synchronized itself; queueLock is held so the notify reaches a sender waiting
		// in runSendLoop.
		synchronized (queueLock) {
			pendingDatagrams.addElement(datagram);
			queueLock.notify();
		}
	}

	/**
	 * Returns the first entry with this kind byte, or null; parseServerList numbers kinds so each
	 * one names a single server.
	 */
	final Record findServer(byte b) {
		for (int i = 0; i < serverEntries.size(); i++) {
			if (((Record) serverEntries.elementAt(i)).kind == b)
				return (Record) serverEntries.elementAt(i);
		}

		return null;
	}

	/**
	 * Reads the kind of a lounge server that answered a probe and adds it to respondingKinds once.
	 */
	private void recordRespondingKind(DataInputStream ds) {
		// Wrapping in Byte makes Vector.contains compare by value, so each kind is stored once.
		try {
			Byte b = new Byte(ds.readByte());
			if (!respondingKinds.contains(b))
				respondingKinds.addElement(b);
		} catch (IOException _ex) {
		}
	}

	/**
	 * Handles a server's reply to a query: updates the entry's latency and
	 * details and records it as answered.
	 */
	private void handleQueryReply(DataInputStream ds, int channelId)
			throws IOException {
		// Reply layout: name, an int that is skipped, user count, kind byte, then the 16-bit send
		// time echoed from the timed query.
		String s = ds.readUTF();
		ds.readInt();
		int i = ds.readInt();
		byte b = ds.readByte();
		// Latency from the echoed low 16 bits: stamp 65000 reads as short -536 and becomes 64999.
		// When now is 500, it is below that, so rtt = 500 + 65535 - 64999 = 1036 ms.
		int sentMs = ds.readShort();
		long rtt = System.currentTimeMillis() & 0xffffL;
		if (sentMs < 0)
			sentMs = 65535 + sentMs;
		if (rtt < sentMs)
			rtt += 65535L;
		rtt -= sentMs;
		Record server = findServer(b);

		if (server != null) {
			// The group is taken from the channel the reply arrived on: replies on the lounge
			// channel mark the entry as lounge.
			server.hidden = channelId == CHANNEL_LOUNGE;
			server.latency = (int) rtt;
			server.kind = b;
			server.userCount = i;
			server.name = s;
		}
		// A server is recorded as answered at most once per query round; roomState 5 marks a new
		// answer.
		// A reply whose kind names no known server is not recorded.
		if (server != null && !hasAnswered(b)) {
			answeredServers.addElement(server);
			roomState = 5;
		}
		// When equals matches, gameServer and loungeServer are pointed at the updated entry, so
		// they see its new latency and name.
		if (gameServer != null && gameServer.equals(server))
			gameServer = server;
		if (loungeServer != null && loungeServer.equals(server))
			loungeServer = server;
	}

	/**
	 * Returns true if a server entry with the given kind byte has already
	 * been recorded in answeredServers.
	 */
	private boolean hasAnswered(int i) {
		for (int j = 0; j < answeredServers.size(); j++) {
			if (((Record) answeredServers.elementAt(j)).kind == i)
				return true;
		}

		return false;
	}

	/**
	 * Picks a new random non-zero sequence byte for the given channel,
	 * different from the current one.
	 *
	 * @param negative  if true, a negative value is generated
	 */
	final void regenerateSeq(int channelId, boolean negative) {
		// The loop rejects 0 and the current value, so the stored sequence always changes.
		byte b = channelId == CHANNEL_GAME ? primarySeq : secondarySeq;

		Random random = new Random();
		byte newSeq;
		do {
			newSeq = (byte) (negative
					? -Math.abs(random.nextInt()) % -128
					: Math.abs(random.nextInt() % 127));
		} while (newSeq == b || newSeq == 0);

		if (channelId == CHANNEL_GAME)
			primarySeq = newSeq;
		else
			secondarySeq = newSeq;
	}

	/**
	 * Clears the reliability-channel table and reassembly buffer for the
	 * given channel.
	 */
	final void clearChannel(int channelId) {
		if (channelId == CHANNEL_GAME) {
			primaryChannels.clear();
			primaryBuffer = null;
			primaryBufferPos = 0;
		} else {
			secondaryChannels.clear();
			secondaryBuffer = null;
			secondaryBufferPos = 0;
		}
	}

	/**
	 * Ignored while any lounge operation runs; otherwise task 12 runs a LoungeConnector for the
	 * chosen server, with connectState 1 marking it as running.
	 */
	public final void connectTo(Record server) {
		if (isBusy(CHANNEL_LOUNGE)) {
			return;
		}
		preferredLounge = server;
		acquireTaskLock();
		connectState = 1;
		taskType = 12;
		connectThread = new Thread(this);
		connectThread.start();
	}

	/**
	 * Example: 3 known servers, 2 answered, last packet 6000 ms ago with responseTimeout 5000, so
	 * this returns true.
	 */
	private boolean allServersAnswered() {
		if (answeredServers.size() == serverEntries.size())
			return true;
		if (System.currentTimeMillis() - lastQueryTime > responseTimeout)
			return true;

		return false;
	}

	/**
	 * Only drops the thread reference and the state; a LoungeConnector already running is not
	 * stopped here.
	 */
	public final void cancelQuery() {
		if (connectThread != null)
			connectThread = null;
		connectState = 0;
		connectMessage = null;
	}

	public final int getQueryState() {
		return connectState;
	}

	/**
	 * Record layout is the timestamp then the list, both UTF, as saveServerInfo writes it; with
	 * infoOnly only the timestamp is loaded.
	 */
	final boolean loadServerInfo(boolean lounge, boolean infoOnly) {
		try {
			DataInputStream dis;
			if ((dis = com.altatro.redstar.client.extra.RecordStorage.readRecord((lounge ? "loungeSrvInfo" : "gameSrvInfo"))) == null)
				return false;

			if (lounge) {
				loungeListTimestamp = dis.readUTF();
			} else {
				gameListTimestamp = dis.readUTF();
			}
			String list = dis.readUTF();
			if (infoOnly)
				return true;

			return parseServerList(list, lounge);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Any exception is swallowed, and the timestamp field is updated only after the record was
	 * written.
	 */
	final void saveServerInfo(String timestamp, String list, boolean lounge) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeUTF(timestamp);
			dos.writeUTF(list);
			com.altatro.redstar.client.extra.RecordStorage.putRecord((lounge ? "loungeSrvInfo" : "gameSrvInfo"), baos.toByteArray()
					, false);
			dos.close();
			baos.close();
			if (lounge) {
				loungeListTimestamp = timestamp;
			} else {
				gameListTimestamp = timestamp;
			}
		} catch (Throwable _ex) {
		}
	}

	final boolean loadServerList(boolean lounge) {
		byte data[] = readResource(lounge ? "/loungeServers.txt"
				: "/gameServers.txt");
		// A missing resource gives null data; the String constructor then throws and the method
		// returns false.
		try {
			return parseServerList(new String(data), lounge);
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * Parses lines of the form "host:port url" into server entries.
	 */
	final boolean parseServerList(String s, boolean lounge) {
		if (s == null)
			return false;

		// Only entries of this group are removed; the other group's entries stay.
		removeServers(lounge);
		try {
			int i = 0;
			byte j = 0;
			while (i < s.length()) {
				int l = s.indexOf(":", i);
				String s4 = s.substring(i, l);
				l++;
				int portEnd = s.indexOf(' ', l);
				String s5 = s.substring(l, portEnd);
				portEnd++;
				int lineEnd = s.indexOf('\n', portEnd);
				// The last line may end without a newline.
				if (lineEnd == -1)
					lineEnd = s.length();
				// A trailing '\r' from CRLF line endings is dropped from the URL part.
				String s6 = s.charAt(lineEnd - 1) != '\r' ? s.substring(portEnd, lineEnd) : s
						.substring(portEnd, lineEnd - 1);
				i = lineEnd + 1;
				String s7 = "datagram://" + s4 + ":" + s5;
				String s8 = s6 == null ? s7 : "http://" + s6;
				Record server;
				(server = new Record(s7, s8)).hidden = lounge;
				// Game entries get kinds 1, 2, 3 and lounge entries -1, -2, -3, so one byte names
				// both the server and its group.
				server.kind = (byte) (lounge ? -j - 1 : j + 1);
				// An entry equal to one already listed is skipped, but j still advances, so later
				// kinds keep their line position.
				if (!serverEntries.contains(server))
					serverEntries.addElement(server);
				j = (byte) (j + 1);
			}
			lastParsedGroup = lounge ? 1 : 0;
			return true;
		} catch (Throwable _ex) {
			// A malformed line makes indexOf return -1 and substring throw; then every entry of
			// both groups is dropped.
			serverEntries.removeAllElements();

			return false;
		}
	}

	/**
	 * Removes all server entries whose {@code hidden} flag equals the
	 * given value.
	 */
	private void removeServers(boolean hidden) {
		// Iterating from the end keeps removals from shifting entries not yet visited.
		for (int i = serverEntries.size() - 1; i >= 0; i--) {
			if (((Record) serverEntries.elementAt(i)).hidden == hidden)
				serverEntries.removeElementAt(i);
		}
	}

	/**
	 * Returns the answered servers of the given group (0 = game,
	 * 1 = lounge), sorted by latency.
	 */
	public final Record[] getServers(int group) {
		// Returns null when no server has answered yet.
		Record sorted[] = null;
		// Side effect: roomState becomes 2 once all servers answered or the response timeout
		// passed, otherwise 1.
		roomState = allServersAnswered() ? 2 : 1;
		if (answeredServers.size() > 0) {
			Vector vector = new Vector();
			for (int index = 0; index < answeredServers.size(); index++)
				if (group == 1
						? ((Record) answeredServers.elementAt(index)).hidden
						: group == 0
						&& !((Record) answeredServers.elementAt(index)).hidden)
					vector.addElement(answeredServers.elementAt(index));

			Record as[] = new Record[vector.size()];
			Record result[] = new Record[vector.size()];
			vector.copyInto(as);
			int l = 0;
			// Selection sort: each rank takes the lowest remaining latency and nulls it out;
			// latencies 80, 30, 50 come out as 30, 50, 80.
			for (int rank = 0; rank < result.length; rank++) {
				for (int i = Integer.MAX_VALUE, candidate = 0; candidate < as.length; candidate++)
					if (as[candidate] != null && as[candidate].latency < i) {
						l = candidate;
						i = as[candidate].latency;
					}

				result[rank] = as[l];
				as[l] = null;
			}
			sorted = result;
		}

		return sorted;
	}

	public final int getRoomState() {
		if (roomState == 1 && allServersAnswered())
			roomState = 2;

		return roomState;
	}

	public final void clearRoomState() {
		roomState = 0;
	}

	/**
	 * Starts task 16 unless a lounge connect is running or a refresh is already underway;
	 * roomState 1 shows the refresh is in progress.
	 */
	public final void requestRoom() {
		if (getQueryState() != 1 && refreshThread == null) {
			acquireTaskLock();
			running = true;
			taskType = 16;
			refreshThread = new Thread(this);
			refreshThread.start();
			roomState = 1;
		}
	}

	/**
	 * Returns true when an operation using the given channel is already
	 * in progress.
	 */
	private boolean isBusy(int channelId) {
		// Charge and login occupy the game channel; connect, room info and player list occupy the
		// lounge channel.
		boolean busy = false;
		if (channelId == CHANNEL_GAME && getChargeState() == 1)
			busy = true;
		if (channelId == CHANNEL_LOUNGE && getQueryState() == 1)
			busy = true;
		if (channelId == CHANNEL_GAME && getLoginState() == 1)
			busy = true;
		if (channelId == CHANNEL_LOUNGE && getRoomInfoState() == 1)
			busy = true;
		if (channelId == CHANNEL_LOUNGE && getPlayerListState() == 1)
			busy = true;

		return busy;
	}

	/**
	 * Sends a query packet to every known server that has not answered yet,
	 * for at most {@code retries + 1} rounds.
	 *
	 * @param timedQuery  if true, a timed query is sent instead of a probe
	 * @param retries     additional rounds after the first
	 * @param intervalMs  ms to wait between successive packets
	 */
	final void sendQueryPackets(boolean timedQuery, int retries,
								int intervalMs) {
		if (serverEntries.size() == 0)
			return;
		if (socket == null)
			return;
		// Each call starts a fresh round set, so answers from earlier queries no longer count.
		answeredServers.removeAllElements();
		respondingKinds.removeAllElements();
		byte packet[] = null;
		if (!timedQuery) {
			// Probe packet: -86 and the server kind; replies carrying -86 are recorded by
			// recordRespondingKind.
			packet = new byte[2];
			packet[0] = -86;
			packet[1] = 0;
		} else if (timedQuery) {
			// Timed query: -1, the kind, then the low 16 bits of the send time, which
			// handleQueryReply turns into latency.
			lastQueryTime = System.currentTimeMillis();
			roomState = 1;
			packet = new byte[4];
			packet[0] = CMD_QUERY;
			packet[1] = 0;
			packet[2] = 0;
			packet[3] = 0;
		}
		int l = serverEntries.size();

		// Example: retries 2 gives up to three rounds, each resending only to servers still
		// silent, and stops early once all have answered.
		for (int round = 0; round <= retries && answeredServers.size() < l; round++)
			for (int index = 0; index < l; index++)
				try {
					if (cancelRequested) {
						cancelRequested = false;

						return;
					}
					Record server = (Record) serverEntries.elementAt(index);
					if (!answeredServers.contains(server)) {
						// The first packet goes out at once; each later one waits up to
						// intervalMs, which a ping or time-sync reply cuts short.
						if (intervalMs > 0 && (round != 0 || index != 0)) {
							try {
								synchronized (ackLock) {
									ackLock.wait(intervalMs);
								}
							} catch (InterruptedException _ex) {
							}
						}
						// The packet array is reused, so the kind and time bytes are overwritten
						// for each server.
						packet[1] = server.kind;
						if (timedQuery) {
							short stamp = (short) (System
									.currentTimeMillis() & 0xffffL);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos;
							(dos = new DataOutputStream(baos)).writeShort(stamp);
							byte stampBytes[] = baos.toByteArray();
							packet[2] = stampBytes[0];
							packet[3] = stampBytes[1];
						}
						Datagram datagram;
						(datagram = socket.newDatagram(packet, packet.length))
								.setAddress(server.address);
						// Sent straight on the socket rather than through pendingDatagrams, under
						// the same sendLock as the sender loop.
						synchronized (sendLock) {
							socket.send(datagram);
						}
						lastQueryTime = System.currentTimeMillis();
					}
				} catch (Throwable _ex) {
					// On a send failure the socket is reopened on the same port and the loop moves
					// on to the next server.
					closeSocket();
					reopenSocket();
				}
	}

	/**
	 * Wraps {@code arr} in a Datagram addressed to the game or lounge
	 * server; with -1 no address is set.
	 */
	private Datagram buildDatagram(byte arr[], int channelId) {
		// Only IOException is caught; callers check hasChannel first, since a null server here
		// would throw.
		try {
			String s = null;
			if (channelId != -1) {
				if (channelId == CHANNEL_GAME) {
					s = gameServer.address;
				} else if (channelId == CHANNEL_LOUNGE) {
					s = loungeServer.address;
				}
			}
			Datagram datagram = socket.newDatagram(arr, arr.length);
			if (channelId != -1)
				datagram.setAddress(s);

			return datagram;
		} catch (IOException _ex) {
			return null;
		}
	}

	/**
	 * Sends a keep-alive packet carrying the last sent sequence number of
	 * every reliable stream of the channel.
	 */
	private void sendKeepAlive(int channelId) {
		// Layout: -8, the channel sequence, the stream count, then for each stream its id and the
		// low byte of its last sent counter.
		byte packet[] = null;
		int idx = 0;
		synchronized (keyLock) {
			Enumeration enumeration = null;
			if (channelId == CHANNEL_GAME) {
				if (gameServer == null || gameServer.address == null)
					return;
				enumeration = primaryChannels.elements();
				packet = new byte[primaryChannels.size() * 2 + 3];
				packet[idx++] = -8;
				packet[idx++] = primarySeq;
				packet[idx++] = (byte) primaryChannels.size();
			} else if (channelId == CHANNEL_LOUNGE) {
				if (loungeServer == null || loungeServer.address == null)
					return;
				enumeration = secondaryChannels.elements();
				packet = new byte[secondaryChannels.size() * 2 + 3];
				packet[idx++] = -8;
				packet[idx++] = secondarySeq;
				packet[idx++] = (byte) secondaryChannels.size();
			}
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					ChannelState s = (ChannelState) enumeration.nextElement();
					packet[idx++] = s.id;
					// Example: sendSeq 257 means counter 256 was sent last, which gives byte 0; a
					// stream that has sent nothing gives -1.
					packet[idx++] = (byte) ((s.sendSeq - 1) % 256);
				}
			}
			if (packet != null) {
				// The datagram is queued while keyLock is still held.
				if (channelId == CHANNEL_GAME)
					sendData(packet, CHANNEL_GAME);
				else
					sendData(packet, CHANNEL_LOUNGE);
			}
		}
	}

	/**
	 * Key check (-9): the 8 key bytes, plus the channel sequence when withSeq is set. Sets
	 * keyCheckPending so a -9 reply carrying the key can be matched, and returns false without
	 * sending when the channel has no key.
	 */
	private boolean sendKeyCheck(boolean withSeq, int channelId) {
		if (keyFor(channelId) == null)
			return false;
		synchronized (keyLock) {
			keyCheckPending = true;
			byte packet[] = new byte[withSeq ? 10 : 9];
			packet[0] = -9;
			for (int i = 0; i < 8; i++)
				packet[i + 1] = keyFor(channelId)[i];

			if (withSeq) {
				if (channelId == CHANNEL_GAME)
					packet[packet.length - 1] = primarySeq;
				else if (channelId == CHANNEL_LOUNGE)
					packet[packet.length - 1] = secondarySeq;
			}
			sendData(packet, channelId);
		}
		return true;
	}

	/**
	 * Repeats the key check until the server confirms it or the timeout
	 * elapses.
	 */
	final boolean awaitKeyCheck(int channelId) {
		// Each round sends a check and waits up to 1 s on readyLock. A matching reply clears
		// keyCheckRetry; with keyCheckTimeout 10000 that allows about ten checks before failure.
		keyCheckFailed = false;
		keyCheckRetry = true;
		long l = System.currentTimeMillis();
		do {
			if (!sendKeyCheck(true, channelId)) {
				keyCheckRetry = false;
				keyCheckFailed = true;
			} else {
				try {
					synchronized (readyLock) {
						readyLock.wait(1000L);
					}
				} catch (InterruptedException _ex) {
				}
			}
			if (l + keyCheckTimeout < System.currentTimeMillis()) {
				keyCheckRetry = false;
				keyCheckFailed = true;
			}
		} while (keyCheckRetry);

		if (!keyCheckFailed)
			return true;
		else
			return false;
	}

	/**
	 * Frames inner as -7, the inner bytes, then the target byte; inner {5, 6} with target 3 gives
	 * {-7, 5, 6, 3}.
	 */
	private static byte[] wrapPacket(byte[] inner, byte target) {
		byte[] s;
		(s = new byte[inner.length + 2])[0] = -7;
		s[s.length - 1] = target;
		System.arraycopy(inner, 0, s, 1, inner.length);
		return s;
	}

	/**
	 * Returns true only if the socket is open and the server address
	 * of the channel is known.
	 */
	private boolean hasChannel(int channelId) {
		String s = null;
		if (channelId == CHANNEL_GAME && gameServer != null)
			s = gameServer.address;
		else if (channelId == CHANNEL_LOUNGE && loungeServer != null)
			s = loungeServer.address;

		if (socket != null && s != null)
			return true;

		return false;
	}

	/**
	 * Unreliable send with no stream header; returns false when the socket or the channel's server
	 * address is missing.
	 */
	public final boolean sendData(byte[] arr, int channelId) {
		if (!hasChannel(channelId))
			return false;
		enqueueDatagram(buildDatagram(arr, channelId));
		return true;
	}

	/**
	 * Puts the payload in a -7 frame and sends it reliably on stream -43 + type.
	 */
	private boolean sendPacket(byte[] payload, int type, byte target, int channelId) {
		if (payload == null) {
			return false;
		}

		if (payload.length <= 0) {
			return false;
		}

		return queueReliable(wrapPacket(payload, target), type, channelId);
	}

	/**
	 * Rejects a null or empty payload, then sends the framed payload on stream -43.
	 */
	public final boolean sendMessage(byte[] payload, byte target, int channelId) {
		if (payload == null) {
			return false;
		}

		if (payload.length <= 0) {
			return false;
		}

		return sendPacket(payload, 0, target, channelId);
	}

	/**
	 * Reliable send on stream -43 without framing.
	 */
	public final boolean sendReliable(byte[] payload, int channelId) {
		return queueReliable(payload, 0, channelId);
	}

	public final boolean send(byte[] payload, int channelId) {
		return sendReliable(payload, channelId);
	}

	/**
	 * Sends {@code arr} reliably on the channel: prefixes the stream id,
	 * channel sequence and stream counter, enqueues the datagram and keeps
	 * a copy for retransmission.
	 */
	private synchronized boolean queueReliable(byte[] arr, int type, int channelId) {
		// Synchronized on this instance; queueRequest uses the same monitor.
		if (!hasChannel(channelId)) {
			return false;
		}
		synchronized (reliableLock) {
			// Stream ids are -43 + type; on receipt dispatchPacket treats only -43 to -34 as
			// ordered.
			byte streamId = (byte) (-43 + type);

			ChannelState stream = getStream(streamId, channelId);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(streamId);
			baos.write(channelId == CHANNEL_LOUNGE
					? secondarySeq : primarySeq);
			// Only the low byte of the counter goes on the wire; the receiver rebuilds the full
			// value with absoluteReceivedSeq.
			baos.write((byte) (stream.sendSeq % 256));
			stream.sendSeq++;
			baos.write(arr, 0, arr.length);

			byte full[] = baos.toByteArray();

			enqueueDatagram(buildDatagram(full, channelId));
			// A reliable lounge send switches the lounge keep-alive to 6500 ms for the next three
			// keep-alives. The server then gets the new counter within 6.5 s instead of 30 s.
			if (channelId == CHANNEL_LOUNGE) {
				loungeKeepAliveShort = true;
				shortKeepAlivesLeft = 3;
				loungeKeepAliveInterval = 6500;
			}

			// The packet is kept in a ring of windowSize slots, and sendIndex points just past the
			// newest one; handleResendRequest relies on both.
			stream.sentPackets[stream.sendIndex] = full;
			stream.sendIndex = ++stream.sendIndex % ChannelState.windowSize;
		}
		return true;
	}

	/**
	 * Returns the oldest queued packet of the channel, or null when the queue is empty.
	 */
	public final byte[] pollReceived(int channelId) {
		Vector v = channelId == CHANNEL_GAME ? gameQueue : loungeQueue;
		if (v.size() > 0) {
			try {
				byte[] s = (byte[]) v.firstElement();
				v.removeElementAt(0);
				return s;
			} catch (Exception _ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Called by the receiver thread for every inbound datagram.
	 * Dispatches by type to the appropriate handlers.
	 */
	private void dispatchPacket(byte[] arr, int channelId) {
		try {
			// arr is the datagram without its channel byte, so arr[0] is the packet type.
			byte pktType = arr[0];
			// Non-negative types and the types listed in isPassThroughType go straight to the
			// receive queue without being parsed here.
			if (pktType < 0 && !isPassThroughType(pktType)) {
				ByteArrayInputStream bais = new ByteArrayInputStream(arr);
				DataInputStream dis = new DataInputStream(bais);
				dis.readByte();
				if (pktType == -15) {
					// -15 goes to the join handshake and is dropped when none is running.
					if (chargeHandler == null)
						return;

					chargeHandler.receive(dis);
				} else if (pktType == CMD_QUERY) {
					handleQueryReply(dis, channelId);
				} else if (pktType == -86) {
					recordRespondingKind(dis);
				} else if (pktType >= -43 && pktType <= -34) {
					// Ordered packets and every type after this point need the channel's key, so
					// they are ignored before a session exists.
					if (keyFor(channelId) == null)
						return;
					handleOrderedPacket(arr, channelId);
				} else {
					if (keyFor(channelId) == null)
						return;
					if (pktType == -30) {
						// -30 sets a new channel sequence: the streams are cleared and the
						// channel's queued datagrams dropped. A one-byte -30 marker then goes to
						// the receive queue for the reader.
						byte newSeq = dis.readByte();
						if (channelId == CHANNEL_GAME) {
							if (primarySeq != newSeq)
								synchronized (keyLock) {
									synchronized (reliableLock) {
										primarySeq = newSeq;
										clearChannel(CHANNEL_GAME);
									}
								}
						} else if (secondarySeq != newSeq)
							synchronized (keyLock) {
								synchronized (reliableLock) {
									secondarySeq = newSeq;
									clearChannel(CHANNEL_LOUNGE);
								}
							}
						removeDatagrams(channelId);
						(channelId == CHANNEL_GAME ? gameQueue : loungeQueue)
								.addElement(new byte[]{-30});
					} else if (pktType == CMD_PING) {
						handlePong();
					} else if (pktType == CMD_ACK) {
						handleTimeSync(dis);
					} else if (pktType == -9) {
						// A body longer than one byte carries a key to compare while a check is
						// pending. A shorter one asks for a key check, which is answered unless a
						// lounge connect or charge is running.
						if (dis.available() > 1) {
							if (keyCheckPending) {
								boolean matches = true;
								for (int i = 0; i < 8; i++) {
									byte keyByte = dis.readByte();
									if (channelId == CHANNEL_GAME) {
										if (keyByte != gameKey[i])
											matches = false;
									} else {
										if (keyByte != loungeKey[i])
											matches = false;
									}
								}
								if (matches) {
									keyCheckPending = false;
									if (keyCheckRetry) {
										keyCheckRetry = false;
									}
								}
								// readyLock is notified whether or not the key matched, so
								// awaitKeyCheck moves on to its next round early.
								synchronized (readyLock) {
									readyLock.notify();
								}
							}
						} else if (getQueryState() == 1
								|| getChargeState() == 1)
							return;
						else
							sendKeyCheck(false, channelId);
					} else if (pktType == -10) {
						// The server asks for a session packet carrying this command byte.
						sendHandshake(dis.readByte(), channelId);
					} else if (pktType == -12) {
						// Session reply, ignored unless it names the pending command. A matching
						// token under command 1 fails the key check or drops the channel, and
						// under command 2 passes the held login error to performLogin.
						if (sessionCmd != dis.readByte())
							return;
						if (dis.available() > 1) {
							if (sessionToken == dis.readLong()) {
								if (sessionCmd == 1) {
									keyCheckPending = false;
									if (keyCheckRetry) {
										keyCheckFailed = true;
										keyCheckRetry = false;
									} else {
										markCancelled(channelId);
									}
								} else if (sessionCmd == 2) {
									loginError = pendingLoginError;
									pendingLoginError = null;
									synchronized (loginLock) {
										loginLock.notify();
									}
									waitingForLogin = false;
								}
							}
						} else if (sessionCmd == 2) {
							pendingLoginError = null;
						}
						// The session state is cleared after any reply for the pending command,
						// matching token or not.
						clearHandshake();
					} else if (pktType == -11) {
						// Login reply: a short body means success. Otherwise the error text is
						// held and a session command 2 is sent on the game channel, and the login
						// waits for that to be confirmed.
						if (!waitingForLogin) {
							return;
						}
						if (dis.available() <= 1) {
							loginError = null;
							waitingForLogin = false;
							synchronized (loginLock) {
								loginLock.notify();
							}
						} else {
							pendingLoginError = dis.readUTF();
							sendHandshake((byte) 2, 0);
						}
					} else if (pktType == -8) {
						handleKeepAlive(dis, channelId);
					} else if (pktType == -7) {
						// The whole -7 frame, including its header and target byte, goes to the
						// receive queue.
						if (channelId == CHANNEL_GAME)
							gameQueue.addElement(arr);
						else
							loungeQueue.addElement(arr);
					} else if (pktType == -17) {
						handleResendRequest(dis, channelId);
					}
				}
			} else if (channelId == CHANNEL_GAME)
				gameQueue.addElement(arr);
			else
				loungeQueue.addElement(arr);
		} catch (Throwable _ex) {
		}
	}

	/**
	 * Layout: status byte, a second byte stored in lastStatus, then an optional text that is read
	 * and discarded.
	 */
	private void handleStatusReply(DataInputStream ds) throws IOException {
		statusCode = ds.readByte();
		lastStatus = ds.readByte();
		try {
			ds.readUTF();
		} catch (Throwable _ex) {
		}
		synchronized (statusWaitLock) {
			statusWaitLock.notify();
		}
	}

	/**
	 * Removes the pending datagrams of the channel being reset.
	 */
	private void removeDatagrams(int channelId) {
		// Packets addressed to the game server are treated as game-channel packets and all others
		// as lounge packets; with no game server set, all are lounge packets.
		for (int i = 0; i < pendingDatagrams.size(); i++)
			if (gameServer != null && ((Datagram) pendingDatagrams.elementAt(i)).getAddress().equals(
					gameServer.address)
					? channelId == CHANNEL_GAME : channelId == CHANNEL_LOUNGE) {
				// The index steps back after a removal so the element shifted into place is also
				// checked.
				pendingDatagrams.removeElementAt(i);
				i--;
			}
	}

	/**
	 * Handles a resend request (-17) and re-sends the buffered outbound
	 * packets for the requested sequence numbers.
	 */
	private void handleResendRequest(DataInputStream ds, int channelId) {
		// Request layout: channel sequence, stream count, then for each stream its id, a counter
		// count and the low counter bytes.
		try {
			byte channelSeq = 0;
			if (channelId == CHANNEL_GAME)
				channelSeq = primarySeq;
			else if (channelId == CHANNEL_LOUNGE)
				channelSeq = secondarySeq;
			if (ds.readByte() != channelSeq)
				return;
			byte streamCount = ds.readByte();
			for (int n = 0; n < streamCount; n++) {
				byte id = ds.readByte();
				byte seqCount = ds.readByte();
				for (int k = 0; k < seqCount; k++) {
					synchronized (resendLock) {
						byte seq = ds.readByte();
						ChannelState s = getStream(id, channelId);
						int i;
						if ((i = absoluteSentSeq(seq, s)) != -1) {
							// Example: sendSeq 10 and a requested counter 7 give j = 3. Slot
							// sendIndex - 1 holds counter 9, so the slot three before sendIndex
							// holds counter 7.
							int j = s.sendSeq - i;
							j = (ChannelState.windowSize + (s.sendIndex - j))
									% ChannelState.windowSize;
							sendData(s.sentPackets[j], channelId);
						}
					}
				}
			}
			return;
		} catch (IOException _ex) {
			return;
		}
	}

	// Ordered packets (-43 ... -34) carry a 3-byte header:
	//   [0] stream id, [1] channel sequence, [2] stream counter
	// followed by the payload. Out-of-order packets are buffered and
	// missing ones are requested again.

	private void handleOrderedPacket(byte[] arr, int channelId) {
		try {
			byte packetSeq = arr[1];
			byte channelSeq = 0;
			if (channelId == CHANNEL_GAME)
				channelSeq = primarySeq;
			else if (channelId == CHANNEL_LOUNGE)
				channelSeq = secondarySeq;
			// Packets from an earlier channel sequence are dropped.
			if (packetSeq != channelSeq)
				return;
			byte streamId = arr[0];
			byte counter = arr[2];
			ChannelState stream = getStream(streamId, channelId);
			int i = absoluteReceivedSeq(counter, stream);
			// While a gap is open, packets are buffered at their offset from expectedSeq. One
			// maxGap or more ahead instead requests expectedSeq again, and a negative offset is a
			// duplicate.
			if (stream.outOfOrder) {
				int j;
				if ((j = i - stream.expectedSeq) >= ChannelState.maxGap) {
					requestResend(stream.expectedSeq, stream.id, channelId);
					return;
				}
				if (j < 0)
					return;
				stream.pendingPackets[j] = arr;
				stream.highestSeq = i > stream.highestSeq ? i : stream.highestSeq;
				deliverPending(false, stream, channelId);
				return;
			}
			// In-order packet: delivered directly and the expected counter advances.
			if (i == stream.expectedSeq) {
				stream.expectedSeq++;
				unwrapPacket(arr, channelId);
				return;
			}
			if (i < stream.expectedSeq)
				return;
			if (i <= stream.expectedSeq)
				return;
			// The first packet past expectedSeq opens a gap; it is buffered and every hole before
			// it is requested. One maxGap or more ahead is dropped while the gap stays open.
			stream.outOfOrder = true;
			int k;
			if ((k = i - stream.expectedSeq) < ChannelState.maxGap) {
				stream.pendingPackets[k] = arr;
				stream.highestSeq = i;
				deliverPending(true, stream, channelId);
				return;
			}
		} catch (ArrayIndexOutOfBoundsException _ex) {
			// A packet shorter than its 3-byte header, or an offset past the buffer, is dropped
			// here.
			return;
		}
	}

	/**
	 * Strips the 3-byte ordered header and decodes the rest.
	 */
	private void unwrapPacket(byte[] arr, int channelId) {
		byte payload[] = new byte[arr.length - 3];
		System.arraycopy(arr, 3, payload, 0, payload.length);

		processReliable(payload, channelId);
	}

	/**
	 * Decodes a reliable payload and dispatches it to the matching
	 * handler; other packets go to the channel's receive queue.
	 */
	private void processReliable(byte[] b, int channelId) {
		byte pktType = b[0];

		// Non-negative types, -82, pass-through types and -7 frames are queued for the reader as
		// they are; other types are decoded here.
		if (pktType >= 0 || pktType == -82) {
			if (channelId == CHANNEL_GAME)
				gameQueue.addElement(b);
			else
				loungeQueue.addElement(b);

			return;
		}

		if (isPassThroughType(pktType)) {
			if (channelId == CHANNEL_GAME)
				gameQueue.addElement(b);
			else
				loungeQueue.addElement(b);

			return;
		}

		if (pktType == -7) {
			if (channelId == CHANNEL_GAME)
				gameQueue.addElement(b);
			else
				loungeQueue.addElement(b);

			return;
		}
		// An unknown type throws inside the try and is swallowed, so the packet is dropped.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			dis.readByte();
			switch (pktType) {
				case -54:
					handleChatReply(dis);
					break;

				case -53:
					handleResultRows(dis);
					break;

				case -52:
				case -51:
					handlePlayerList(dis);
					break;

				case -50:
					handleRoomInfo(dis);
					break;

				case -31:
					// A -31 chunk: the completed buffer comes back through processReliable with
					// its own type byte.
					assembleChunk(dis, channelId);
					break;

				case -23:
					handleItemChunk(dis);
					break;

				case -22:
					handleItemHeader(dis, channelId);
					break;

				case -20:
					readResourceSums(dis);
					break;

				case -16:
					handleStatusReply(dis);
					break;

				default:
					throw new Exception(
							"NetworkManager.processReliable():  Don't know comm type "
									+ pktType);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns true for packet types that are passed straight to the
	 * receive queue.
	 */
	private static boolean isPassThroughType(byte b) {
		if (b == -94 || b == -26 || b == -24 ||
				b == -4 || b == -5 || b == -6 ||
				b == -25 || b == -27 || b == -21) {
			return true;
		}
		return false;
	}

	/**
	 * Delivers the buffered packets that are now in order and, if
	 * {@code requestHoles} is set, requests the missing ones.
	 */
	private void deliverPending(boolean requestHoles, ChannelState stream, int channelId) {
		int j = 0;
		boolean contiguous = true;
		// Counts the leading run of buffered packets with no hole; slot 0 is expectedSeq. Holes
		// are requested again only when requestHoles is set.
		for (int i = 0; i <= stream.highestSeq - stream.expectedSeq; i++) {
			if (stream.pendingPackets[i] == null) {
				contiguous = false;
				if (requestHoles) {
					requestResend(stream.expectedSeq + i, stream.id, channelId);
				}
			} else if (contiguous) {
				j++;
			}
		}

		// Example: expectedSeq 5, highestSeq 8, slots {P5, P6, null, P8}: j = 2, so P5 and P6 are
		// delivered, P8 moves to slot 1 and expectedSeq becomes 7.
		if (j > 0) {
			for (int i = 0; i < j; i++) {
				unwrapPacket(stream.pendingPackets[i], channelId);
				stream.pendingPackets[i] = null;
			}

			if (stream.highestSeq > stream.expectedSeq + j) {
				for (int i = 0; i < stream.highestSeq - stream.expectedSeq
						&& i + j < stream.pendingPackets.length - 1; i++) {
					stream.pendingPackets[i] = stream.pendingPackets[i + j];
					stream.pendingPackets[i + j] = null;
				}
			}

			stream.expectedSeq += j;

			// Everything buffered has been delivered, so the gap closes and highestSeq resets.
			if (stream.highestSeq < stream.expectedSeq) {
				stream.highestSeq = 0;
				stream.outOfOrder = false;
			}
		}
	}

	/**
	 * Sends a 4-byte resend request (-17) for sequence {@code seq} of
	 * stream {@code streamId}.
	 */
	private void requestResend(int seq, byte streamId, int channelId) {
		byte[] arr;
		if (channelId == CHANNEL_GAME) {
			arr = new byte[4];
			arr[0] = -17;
			arr[1] = primarySeq;
		} else {
			arr = new byte[4];
			arr[0] = -17;
			arr[1] = secondarySeq;
		}

		arr[2] = streamId;
		// Only the low byte goes on the wire; the sender maps it back with absoluteSentSeq.
		arr[3] = (byte) (seq % 256);

		sendData(arr, channelId);
	}

	/**
	 * Returns the unsigned value (0-255) of a byte.
	 */
	private static int unsignedByte(byte b) {
		if (b < 0)
			return 256 + b;
		else
			return b;
	}

	/**
	 * Computes the absolute outbound sequence number for a byte counter,
	 * or -1 if it falls outside the retransmission window.
	 */
	private static int absoluteSentSeq(byte b, ChannelState stream) {
		int j;
		// Maps the 8-bit counter into the current 256-block of sendSeq; e.g. sendSeq 300 and byte
		// 40 give 256+40 = 296. A value at or above sendSeq was sent in the block before; e.g.
		// sendSeq 257 and byte 250 give 250. One below 0 was never sent and yields -1.
		if ((j = unsignedByte(b) + stream.sendSeq / 256 * 256) >= stream.sendSeq)
			j -= 256;
		if (j >= 0) {
			// Counters more than windowSize behind sendSeq have been overwritten in the ring, so
			// they return -1.
			if (j + ChannelState.windowSize > stream.sendSeq)
				return j;
			else
				return -1;
		}

		return -1;
	}

	/**
	 * Converts a byte counter to the absolute sequence number near the
	 * stream's expected sequence.
	 */
	private static int absoluteReceivedSeq(byte b, ChannelState stream) {
		// Adds 256 until the value is at most 30 below expectedSeq. Example: expectedSeq 250 and
		// byte -6 give -6, then 250; results fall in expectedSeq - 30 to expectedSeq + 225.
		int i = stream.expectedSeq;
		int j = b;
		do {
			if (i - j <= 30)
				break;
			j += 256;
		} while (true);
		return j;
	}

	/**
	 * Returns the stream state for the given id on the channel, creating
	 * it if it does not exist yet.
	 */
	private ChannelState getStream(byte b, int channelId) {
		Hashtable streams;
		Integer integer;
		if (channelId == CHANNEL_LOUNGE) {
			streams = secondaryChannels;
			integer = new Integer(b);
		} else {
			streams = primaryChannels;
			integer = new Integer(b);
		}
		ChannelState stream;
		// A stream id seen for the first time gets fresh state, so counters start at zero.
		if ((stream = (ChannelState) streams.get(integer)) == null) {
			stream = new ChannelState(b);
			if (channelId == CHANNEL_LOUNGE)
				secondaryChannels.put(new Integer(b), stream);
			else
				primaryChannels.put(new Integer(b), stream);
		}

		return stream;
	}

	/**
	 * Resets both channels and fails every operation still in progress,
	 * waking the threads waiting for them.
	 */
	private void abortPending() {
		cancelRequested = false;
		resetPrimary();
		resetSecondary();
		clearChannel(CHANNEL_GAME);
		clearChannel(CHANNEL_LOUNGE);
		// Each running operation gets its failure state and its waiting thread is woken to read
		// it; the login thread is woken with loginError set to the connect failure text.
		if (chargeState == 1) {
			errorText = connectFailedText;
			errorTitle = errorTitleText;
			chargeState = 3;
			chargeHandler = null;
		}
		if (connectState == 1)
			connectState = 3;
		if (loginState == 1) {
			loginError = connectFailedText;
			synchronized (loginLock) {
				loginLock.notify();
			}
		}
		if (resourceState == 1) {
			resourceState = 3;
			synchronized (resourceLock) {
				resourceLock.notify();
			}
		}
		if (playerListState == 1) {
			playerListDeadline = 0L;
			playerListState = 3;
			synchronized (playerListLock) {
				playerListLock.notify();
			}
		}
		if (roomInfoState == 1) {
			roomInfoDeadline = 0L;
			roomInfoState = 3;
			synchronized (roomInfoLock) {
				roomInfoLock.notify();
			}
		}

		// Queued items still pending (1) are failed (3); finished ones are kept.
		for (int i = 0; i < itemStates.size(); i++)
			if (((Integer) itemStates.elementAt(i)).intValue() == 1) {
				itemStates.setElementAt(new Integer(3), i);
			}
	}

	/**
	 * Resets the channel and marks its status as lost.
	 */
	private void markCancelled(int channelId) {
		if (channelId == CHANNEL_GAME) {
			resetPrimary();
			primaryStatus = 9;
			return;
		}
		if (channelId == CHANNEL_LOUNGE) {
			resetSecondary();
			secondaryStatus = 9;
		}
	}

	/**
	 * taskType is copied before releaseTaskLock, since the next starter may overwrite it as soon
	 * as the lock is free.
	 */
	@Override
	public final void run() {
		int j = taskType;
		try {
			releaseTaskLock();
			if (j == 16) {
				refreshServers();
				refreshThread = null;
			}
			if (j == 0) {
				runSendLoop();
				senderThread = null;
				return;
			}
			if (j == 1) {
				// The receiver waits for a socket, then starts the sender and runs its loop; woken
				// by shutdown, it finds the socket gone and exits.
				if (socket == null) {
					synchronized (readyLock) {
						readyLock.wait();
					}
					if (instance == null || socket == null)
						return;
				}
				startSender();
				runReceiveLoop();
				receiverThread = null;
				return;
			}
			if (j == 3) {
				waitRoomInfo();
				roomInfoThread = null;
				return;
			}
			if (j == 4) {
				runPlayerList();
				playerListThread = null;
				return;
			}
			if (j == 2) {
				performLogin();
				loginThread = null;
				return;
			}
			if (j == 5) {
				performDownload(downloadName);
				downloadThread = null;
				return;
			}
			if (j == 6) {
				fetchResourceStatus();
				return;
			}
			if (j == 8) {
				waitForResult();
				return;
			}
			if (j == 9) {
				waitQueue(false);
				// Cleared under downloadLock so queueRequest never sees a thread reference that is
				// about to be dropped.
				synchronized (downloadLock) {
					queueThread = null;
				}
			} else {
				if (j == 11) {
					chargeHandler.runHandshake();
					chargeThread = null;
					return;
				}
				if (j == 12) {
					// Task 12 runs the lounge connection and clears its thread reference
					// afterwards.
					new LoungeConnector(this, preferredLounge).run();
					connectThread = null;
					System.gc();
				}
			}
		} catch (Throwable _ex) {
		}
	}

	/**
	 * Loads the stored game list unless a game list was parsed last, falls back to the bundled
	 * list, then sends one timed round with no retries or spacing.
	 */
	private void refreshServers() {
		if (lastParsedGroup != 0 && !instance.loadServerInfo(false, false))
			instance.loadServerList(false);
		sendQueryPackets(true, 0, 0);
	}

	public static void shutdown() {
		// The disconnect goes out while socket and gameServer still exist, then every channel and
		// operation is aborted.
		if (instance != null) {
			instance.sendDisconnect();
			instance.abortPending();
			instance.playerRows = null;
			instance.roomInfoRows = null;
			instance.gameQueue.removeAllElements();
			instance.loungeQueue.removeAllElements();
			instance.receiving = false;
			instance.running = false;
			instance.clearMessages();
			// Closing the socket makes a blocked receive throw. reopenSocket then does nothing
			// because running is false, and the receive loop ends.
			instance.closeSocket();

			// Wakes a receiver still waiting for a socket, which then exits because the socket is
			// null.
			synchronized (instance.readyLock) {
				instance.readyLock.notify();
			}
			// The receiver is joined before the singleton is dropped, so no dispatch runs on a
			// half-torn-down instance.
			if (instance.receiverThread != null) {
				try {
					instance.receiverThread.join();
				} catch (Throwable _ex) {
				}
				instance.receiverThread = null;
			}
			instance.senderThread = null;
			instance.loginThread = null;
			instance.connectThread = null;
			if (instance.primaryChannels != null)
				instance.primaryChannels.clear();
			if (instance.secondaryChannels != null)
				instance.secondaryChannels.clear();
			instance.primaryChannels = null;
			instance.secondaryChannels = null;
			if (instance.pendingDatagrams != null) {
				instance.pendingDatagrams.removeAllElements();
				instance.pendingDatagrams = null;
			}
			if (instance.cache != null) {
				instance.cache.clear();
				instance.cache = null;
			}
			instance.clearQueue();
			if (instance.resourceVersions != null) {
				instance.resourceVersions.clear();
				instance.resourceVersions = null;
			}
			instance = null;
		}
	}

	/** Sends the disconnect packet to the game server three times, 300 ms apart. */
	private void sendDisconnect() {
		// Sends {-5, -2} three times straight on the socket, 300 ms apart, holding sendLock for
		// the whole series.
		if (socket == null || gameServer == null || gameServer.address == null)
			return;
		Object obj = new Object();
		try {
			byte packet[] = new byte[]{-5, -2};
			synchronized (sendLock) {
				Datagram datagram;
				(datagram = socket.newDatagram(packet, packet.length))
						.setAddress(gameServer.address);
				int i = 0;
				while (i < 3) {
					socket.send(datagram);
					synchronized (obj) {
						obj.wait(300L);
						i++;
					}
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		cancelRequested = false;
	}

	/**
	 * A ping reply ends sendQueryPackets' wait between packets.
	 */
	private void handlePong() {
		synchronized (ackLock) {
			ackLock.notify();
		}
	}

	/**
	 * The time value is read and discarded; only the wake-up of ackLock is used.
	 */
	private void handleTimeSync(DataInputStream ds) {
		try {
			ds.readLong();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		synchronized (ackLock) {
			ackLock.notify();
		}
	}

	/**
	 * Reads the server's keep-alive (-8) listing the last counter it
	 * received for each stream, and requests the missing packets.
	 */
	private void handleKeepAlive(DataInputStream ds, int channelId) throws IOException {
		// An empty list is ignored, and the list is checked against the channel sequence only
		// after it has been fully read.
		byte channelSeq = ds.readByte();
		byte cnt;
		if ((cnt = ds.readByte()) == 0)
			return;
		Vector streamIds = new Vector(cnt);
		Vector counters = new Vector(cnt);
		int j = channelId == CHANNEL_LOUNGE ? 1 : 0;

		for (int index = 0; index < cnt; index++) {
			byte b = ds.readByte();
			streamIds.addElement(new Byte(b));
			counters.addElement(new Byte(ds.readByte()));
		}

		if (channelSeq != (j == 0 ? primarySeq : secondarySeq))
			return;
		Enumeration enumeration = (j == 0 ? primaryChannels
				: secondaryChannels).elements();

		while (enumeration.hasMoreElements()) {
			ChannelState s = (ChannelState) enumeration.nextElement();
			int index = streamIds.indexOf(new Byte(s.id));
			int expected = s.expectedSeq;
			if (index != -1) {
				int i;
				// Example: expectedSeq 5 and a reported counter 8 give i + 1 = 9 > 5, so counters
				// 5 to 8 are requested, or only the holes when a gap is open.
				if ((i = absoluteReceivedSeq(
						((Byte) counters.elementAt(index)).byteValue(), s)) + 1 != expected
						&& i + 1 > expected) {
					if (i + 1 - expected > ChannelState.maxGap) {
						requestResend(expected, s.id, channelId);
					} else if (!s.outOfOrder) {
						for (int k = 0; k <= i - expected; k++)
							requestResend(expected + k, s.id, channelId);
					} else {
						for (int k = 0; k <= s.highestSeq - expected; k++)
							if (s.pendingPackets[k] == null)
								requestResend(expected + k, s.id, channelId);
					}
				}
				// Matched entries are removed, leaving only streams this side has never received.
				streamIds.removeElementAt(index);
				counters.removeElementAt(index);
			}
		}

		int size;
		// For unknown streams, counters 0 up to the reported one are requested, or only 0 when
		// that is more than maxGap; a report of 2 requests 0, 1 and 2.
		if ((size = streamIds.size()) > 0) {
			for (int n = 0; n < size; n++) {
				byte b2 = (byte) (((Byte) counters.elementAt(n))
						.byteValue() + 1);
				byte streamId = ((Byte) streamIds.elementAt(n)).byteValue();
				if (b2 > ChannelState.maxGap) {
					requestResend(0, streamId, channelId);
				} else {
					for (int seq = 0; seq < b2; seq++)
						requestResend(seq, streamId, channelId);
				}
			}
		}
	}

	/**
	 * Sends a session packet (-12): command byte, session token and the
	 * channel key. The token is created on the first call and kept until
	 * clearHandshake().
	 */
	private void sendHandshake(byte cmd, int channelId) throws IOException {
		// The token mixes free memory and the clock, and it stays the same on repeated sends until
		// clearHandshake.
		if (!sessionSent) {
			sessionCmd = cmd;
			sessionSent = true;
			sessionToken = Runtime.getRuntime().freeMemory()
					^ System.currentTimeMillis();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos;
		(dos = new DataOutputStream(baos)).writeByte(-12);
		dos.writeByte(sessionCmd);
		dos.writeLong(sessionToken);
		dos.write(keyFor(channelId));
		sendData(baos.toByteArray(), channelId);
	}

	/**
	 * Clears the session command, sent flag and session token.
	 */
	private void clearHandshake() {
		sessionCmd = -1;
		sessionSent = false;
		sessionToken = -1L;
	}

	/** Sends the leave packet (-84) with the lounge key twice. */
	private void sendLeave() {
		if (loungeKey == null || loungeServer == null) {
			return;
		}
		Object obj = new Object();
		// A key check without sequence goes out first, then two -84 packets, each after a 100 ms
		// pause.
		sendKeyCheck(false, CHANNEL_LOUNGE);
		byte packet[];
		(packet = new byte[9])[0] = -84;
		for (int i = 0; i < loungeKey.length; i++)
			packet[i + 1] = loungeKey[i];

		for (int j = 0; j < 2; j++) {
			try {
				synchronized (obj) {
					obj.wait(100L);
				}
			} catch (InterruptedException _ex) {
			}
			sendData(packet, CHANNEL_LOUNGE);
		}
	}

	/**
	 * Fails at once with the connect error text when the game channel is busy; otherwise task 11
	 * runs the Exchange's handshake.
	 */
	public final void requestCharge(Record server) {
		if (isBusy(CHANNEL_GAME)) {
			errorText = connectFailedText;
			errorTitle = errorTitleText;
			chargeState = 3;
			return;
		}
		chargeHandler = new Exchange(this, server);
		acquireTaskLock();
		chargeThread = new Thread(this);
		taskType = 11;
		chargeThread.start();
	}

	public final void cancelCharge() {
		chargeState = 0;
		chargeHandler = null;
		clearMessages();
	}

	public final int getChargeState() {
		return chargeState;
	}

	final void clearMessages() {
		errorText = null;
		errorTitle = null;
		labelRight = null;
		labelLeft = null;
	}

	/**
	 * The answer is forwarded only while chargeState is 6, 7 or 9, and the handler is dropped when
	 * the answer leaves chargeState at 2.
	 */
	public final void answerCharge(int answer) {
		if (chargeHandler != null && (chargeState == 7 || chargeState == 6 ||
				chargeState == 9)) {
			chargeHandler.onAnswer(answer);
			if (NetworkManager.instance.chargeState == 2) {
				chargeHandler = null;
			}
			return;
		}
	}

	/**
	 * Fails at once with state 3 when there is no game key, even when channelId names the lounge,
	 * since the login packet carries the game key.
	 */
	public final void requestLogin(int channelId) {
		if (isBusy(channelId)) {
			return;
		}
		if (loginThread == null) {
			if (gameKey == null) {
				loginError = connectFailedText;
				loginState = 3;
				waitingForLogin = false;
				return;
			}
			loginChannel = channelId;
			acquireTaskLock();
			taskType = 2;
			loginState = 1;
			waitingForLogin = true;
			loginThread = new Thread(this);
			loginThread.start();
		}
	}

	/**
	 * Main loop for the sender thread: sends queued datagrams and
	 * keep-alives and calls checkTimeouts() on every cycle.
	 * Loops until shutdown() clears the running flag.
	 */
	private void runSendLoop() {
		running = true;
		do {
			try {
				// A requested reset is taken once per cycle: the socket is closed here and
				// reopened on the same port just below.
				if (socketResetRequested) {
					socketResetRequested = false;
					closeSocket();
				}
				reopenSocket();
				try {
					synchronized (queueLock) {
						// Sleeps at most 2 s, so keep-alives and timeouts are checked at least
						// that often even when there is nothing to send.
						if (pendingDatagrams.size() == 0) {
							queueLock.wait(2000L);
						}
					}
				} catch (InterruptedException _ex) {
				}
				// Game keep-alives come every keepAliveInterval, which task threads lower to 800
				// ms while they wait for replies.
				if (gameKey != null && primaryLastKeepAlive + keepAliveInterval < System.currentTimeMillis()) {
					primaryLastKeepAlive = System.currentTimeMillis();
					sendKeepAlive(CHANNEL_GAME);
				}
				if (loungeKey != null && secondaryLastKeepAlive + loungeKeepAliveInterval < System.currentTimeMillis()) {
					// Example: with 3 left, the next three lounge keep-alives come 6500 ms apart,
					// and the third sets 30000 ms for the ones after.
					if (loungeKeepAliveShort) {
						shortKeepAlivesLeft--;
						if (shortKeepAlivesLeft == 0) {
							loungeKeepAliveShort = false;
							loungeKeepAliveInterval = 30000;
						}
					}
					secondaryLastKeepAlive = System.currentTimeMillis();
					sendKeepAlive(CHANNEL_LOUNGE);
				}
				// Drained outside queueLock; each datagram is removed before it is sent, so one
				// that fails to send is lost.
				while (pendingDatagrams.size() > 0) {
					Datagram datagram = (Datagram) pendingDatagrams.firstElement();
					pendingDatagrams.removeElementAt(0);
					synchronized (sendLock) {
						socket.send(datagram);
					}
				}
				checkTimeouts();
			} catch (IOException _ex) {
				closeSocket();
				reopenSocket();
			} catch (Throwable _ex) {
			}
		} while (running);
		closeSocket();
	}

	/** The first byte of each datagram names the channel (0 = game, 1 = lounge). */
	private void runReceiveLoop() {
		receiving = true;
		do {
			try {
				// Any datagram stamps the receive time of the channel named in its first byte,
				// which checkTimeouts reads; a one-byte datagram only updates that time.
				Datagram datagram = socket.newDatagram(512);
				socket.receive(datagram);
				byte ch = datagram.readByte();
				byte pkt[] = new byte[datagram.getLength() - 1];
				datagram.readFully(pkt);
				if (ch == CHANNEL_LOUNGE)
					secondaryLastReceive = System.currentTimeMillis();
				else if (ch == CHANNEL_GAME)
					primaryLastReceive = System.currentTimeMillis();
				if (pkt.length > 0) {
					dispatchPacket(pkt, ch);
				}
			} catch (IOException _ex) {
				closeSocket();
				reopenSocket();
			} catch (Throwable _ex) {
			}
		} while (receiving);
		closeSocket();
	}

	private void performLogin() {
		pendingLoginError = null;
		loginError = null;
		boolean failed = false;
		byte packet[] = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeByte(-11);
			dos.write(gameKey, 0, 8);
			packet = baos.toByteArray();
		} catch (Throwable _ex) {
			loginError = connectFailedText;
			failed = true;
		}
		long l = System.currentTimeMillis();
		if (!failed) {
			waitingForLogin = true;
			// loginError starts as the failure text, and only a success reply (null) or a
			// confirmed error replaces it, so a timeout reports connect failure.
			loginError = connectFailedText;
			// Resends every second until a reply clears waitingForLogin or 36 s have passed.
			do {
				sendData(packet, loginChannel);
				try {
					synchronized (loginLock) {
						loginLock.wait(1000L);
					}
				} catch (InterruptedException _ex) {
				}
				if (l + 36000L < System.currentTimeMillis()) {
					waitingForLogin = false;
				}
			} while (waitingForLogin);
		}

		if (loginError != null) {
			loginState = 3;
		} else {
			keepAliveInterval = 6500;
			loginState = 2;
		}
	}

	public final void resetLoginState() {
		loginState = 0;
	}

	public final int getLoginState() {
		return loginState;
	}

	/**
	 * Calls the MIDlet's getAppProperty(), swallowing any exception.
	 */
	public static String getAppProperty(MIDlet midlet, String key) {
		String appProperty = null;
		try {
			appProperty = midlet.getAppProperty(key);
		} catch (Exception e) {
		}
		return appProperty;
	}

	/**
	 * Reads the MIDlet version and the device name.
	 */
	private void readDeviceInfo() {
		try {
			midletVersion = getAppProperty(midlet, "MIDlet-Version");
			deviceName = System.getProperty("device.name");
		} catch (Throwable _ex) {
		}
	}

	private void readResourceSums(DataInputStream ds) {
		// One checksum per requested name, in order; a missing one stays 0, which
		// fetchResourceStatus reads as removed when a cached copy exists.
		remoteChecksums = new long[resourceNames.length];
		for (int i = 0; i < resourceNames.length; i++)
			try {
				remoteChecksums[i] = ds.readLong();
			} catch (Throwable _ex) {
			}

		synchronized (resourceLock) {
			resourceLock.notify();
		}
	}

	private byte[] keyFor(int channel) {
		if (channel == CHANNEL_GAME)
			return gameKey;
		if (channel == CHANNEL_LOUNGE)
			return loungeKey;
		return null;
	}

	/**
	 * Compares the cached versions of resourceNames with the server's and
	 * fills resourceStatus (1 = gone, 2 = up to date, 3 = changed or new).
	 */
	private void fetchResourceStatus() {
		int length = resourceNames.length;
		int savedInterval = keepAliveInterval;
		// Keep-alives go out every 800 ms while the reply is awaited; the old interval is restored
		// on every exit path that returns normally.
		keepAliveInterval = 800;
		if (resourceVersions == null) {
			resourceVersions = new Hashtable();
		}
		for (int i = 0; i < length; i++) {
			DataInputStream dis;
			// A cached record starts with its 8-byte version, as storeResource writes it.
			if ((dis = com.altatro.redstar.client.extra.RecordStorage.readRecord(recordPrefix + resourceNames[i])) != null) {
				try {
					long version = dis.readLong();
					resourceVersions.put(resourceNames[i], new Long(version));
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeByte(-20);
			for (int i = 0; i < resourceNames.length; i++)
				dos.writeUTF(resourceNames[i]);

			try {
				// sent under the lock, so the reply's notify cannot come before the wait
				synchronized (resourceLock) {
					sendReliable(baos.toByteArray(), resourceChannel);
					// No timeout: only readResourceSums or abortPending wakes this thread.
					resourceLock.wait();
				}
			} catch (InterruptedException _ex) {
			}

			// State 3 here comes from abortPending, which means the channels were torn down.
			if (resourceState == 3) {
				keepAliveInterval = savedInterval;
				return;
			}
		} catch (IOException ioexception) {
		}
		resourceStatus = new byte[length];
		for (int j = 0; j < length; j++) {
			Long cached;
			// Example: cached 7 and remote 7 give 2; remote 0 gives 1; remote 9 gives 3 and the
			// version becomes 9.
			if ((cached = (Long) resourceVersions.get(resourceNames[j])) == null) {
				resourceStatus[j] = 3;
				resourceVersions.put(resourceNames[j], new Long(remoteChecksums[j]));
			} else if (remoteChecksums[j] == cached.longValue()) {
				resourceStatus[j] = 2;
			} else if (remoteChecksums[j] == 0L) {
				resourceStatus[j] = 1;
			} else {
				resourceStatus[j] = 3;
				resourceVersions.put(resourceNames[j], new Long(remoteChecksums[j]));
			}
		}
		keepAliveInterval = savedInterval;
		resourceState = 2;
	}

	/**
	 * Record layout: the version long, then the data. Returns false when the name has no version
	 * entry; a full record store is rethrown and other errors are swallowed.
	 */
	private boolean storeResource(String s, byte data[], boolean flush) throws RecordStoreFullException {
		if (resourceVersions == null)
			return false;
		Object obj;
		if ((obj = resourceVersions.get(s)) == null)
			return false;
		try {
			long l = ((Long) obj).longValue();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeLong(l);
			dos.write(data);
			com.altatro.redstar.client.extra.RecordStorage.putRecord((recordPrefix + s),
					baos.toByteArray(), flush);
		} catch (RecordStoreFullException recordstorefullexception) {
			throw recordstorefullexception;
		} catch (Exception _ex) {
		}
		return true;
	}

	public static void deleteRecord(String s, boolean flag) {
		com.altatro.redstar.client.extra.RecordStorage.removeRecord((recordPrefix + s), flag);
	}

	/**
	 * Loads a cached resource from the record store, skipping the
	 * 8-byte version stamp.
	 */
	private static byte[] loadResource(String s) {
		byte data[] = null;
		try {
			DataInputStream dis;
			if ((dis = com.altatro.redstar.client.extra.RecordStorage.readRecord((recordPrefix + s))) == null) {
				return null;
			}
			dis.readLong();
			// available() serves as the remaining length after the version.
			data = new byte[dis.available()];
			dis.read(data);
		} catch (Exception _ex) {
		}
		return data;
	}

	/**
	 * Starts a background download of a single named resource.
	 */
	public final void requestDownload(String name, int channelId) {
		if (isBusy(channelId)) {
			return;
		}
		downloadChannel = channelId;
		acquireTaskLock();
		downloadState = 1;
		downloadedData = null;
		downloadName = name;
		downloadThread = new Thread(this);
		taskType = 5;
		downloadThread.start();
	}

	/**
	 * Uses the cached copy when the channel is not connected; otherwise
	 * checks the resource version and downloads it when it changed.
	 */
	private void performDownload(String name) {
		try {
			// Without a live channel (status 0) only the cached copy is tried.
			if (getPrimaryStatus() == 0 && downloadChannel == CHANNEL_GAME
					|| getSecondaryStatus() == 0 && downloadChannel == CHANNEL_LOUNGE) {
				downloadedData = loadResource(name);
				if (downloadedData != null) {
					downloadState = 2;
					return;
				}
				downloadState = 3;
				return;
			}

			resourceChannel = downloadChannel;
			resourceNames = new String[]{name};
			fetchResourceStatus();
			resourceState = 0;
			// downloadState 0 means resetDownloadState was called meanwhile, so the result is
			// dropped.
			if (downloadState == 0) {
				return;
			}
			if (resourceState == 3) {
				downloadState = 3;
				return;
			}
			// Removed on the server (1) fails; up to date (2) uses the cached copy.
			if (resourceStatus[0] == 1) {
				downloadState = 3;
				return;
			}
			if (resourceStatus[0] != 3) {
				downloadedData = loadResource(name);
				downloadState = 2;
				return;
			}
			try {
				// Changed or new: the item is queued with size 0 until its header arrives, and
				// chunk 0 is requested with -22, name and chunk number.
				itemData.addElement(new byte[]{0, 0});
				itemInfo.addElement(new int[]{0, downloadChannel, 0, 0});
				itemStates.addElement(new Integer(1));
				itemTimes.addElement(new Long(System.currentTimeMillis()));
				itemNames.addElement(name);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos;
				(dos = new DataOutputStream(baos)).writeByte(-22);
				dos.writeUTF(name);
				dos.writeShort(0);
				sendReliable(baos.toByteArray(), downloadChannel);
				// Returns once no item is pending, or when the download is reset.
				waitQueue(true);
				int j;
				// A finished item is stored under the new version taken from resourceVersions; a
				// failed one is removed.
				if ((j = getItemState(name)) == 2) {
					downloadedData = takeItem(name);
					storeResource(name, downloadedData, false);
				} else {
					removeItem(name);
				}
				// The item state, 2 or 3, becomes downloadState unless the download was reset.
				if (downloadState != 0) {
					downloadState = j;
				}
				return;
			} catch (IOException ioexception) {
				downloadState = 3;
				return;
			}
		} catch (Exception ex) {
			downloadState = 3;
		}
	}

	/**
	 * Hands the data over once; a second call returns null.
	 */
	public final byte[] takeDownloadedData() {
		byte[] data = downloadedData;
		downloadedData = null;
		return data;
	}

	public final int getDownloadState() {
		return downloadState;
	}

	public final void resetDownloadState() {
		downloadState = 0;
		// Wakes waitQueue so a single-item wait sees the reset within the current cycle.
		synchronized (downloadLock) {
			downloadLock.notify();
		}
	}

	public final void waitForDownload() {
		if (downloadThread == null)
			return;
		try {
			downloadThread.join();
		} catch (InterruptedException _ex) {
		}
	}

	/**
	 * Sends an upload packet (-49) with the given id and data on the game channel.
	 */
	public final void sendUpload(String memberId, byte[] data) throws IOException {
		// Packet: -49, the id as UTF, then the raw data, sent reliably on the game channel.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos;
		(dos = new DataOutputStream(baos)).writeByte(-49);
		dos.writeUTF(memberId);
		dos.write(data);
		sendReliable(baos.toByteArray(), CHANNEL_GAME);
	}

	/**
	 * Requests the player list (-52 extended, -51 short) on the lounge channel.
	 */
	public final void requestPlayerList(boolean extended) {
		if (isBusy(CHANNEL_LOUNGE)) {
			return;
		}
		// Without a lounge key the request fails at once and no thread starts.
		if (loungeKey == null) {
			playerListState = 3;
			return;
		}
		if (playerListThread == null) {
			acquireTaskLock();
			playerListExtended = extended;
			playerListThread = new Thread(this);
			playerListState = 1;
			if (playerRows == null) {
				playerRows = new Vector();
			} else {
				playerRows.removeAllElements();
			}
			taskType = 4;
			playerListDeadline = 0L;
			playerListThread.start();
		}
	}

	private void runPlayerList() {
		int savedInterval = keepAliveInterval;
		keepAliveInterval = 800;
		playerListPending = true;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte((playerListExtended ? -52 : -51));
			sendReliable(baos.toByteArray(), CHANNEL_LOUNGE);
			// The deadline is set only after a successful send; a reply sets it back to 0.
			playerListDeadline = System.currentTimeMillis() + 36000L;
		} catch (IOException _ex) {
			playerListPending = false;
			keepAliveInterval = savedInterval;
			if (playerListState == 0) {
				return;
			}
			playerListState = 3;
			return;
		}
		try {
			synchronized (playerListLock) {
				playerListLock.wait(36000L);
			}
		} catch (InterruptedException _ex) {
		}
		// Failure is set only if no reply zeroed the deadline and it has passed, and not after a
		// reset to state 0.
		if (playerListDeadline != 0L && playerListDeadline < System.currentTimeMillis() && playerListState != 0) {
			playerListState = 3;
		}
		keepAliveInterval = savedInterval;
	}

	private void waitForResult() {
		resultPending = true;
		try {
			synchronized (resultLock) {
				resultLock.wait(36000L);
			}
		} catch (InterruptedException _ex) {
		}
		// A result reply zeroes resultDeadline, so a deadline still set after the wait means no
		// reply came.
		if (resultDeadline != 0L) {
			resultState = 3;
			resultPending = false;
			resultDeadline = 0L;
		}
	}

	private void handleResultRows(DataInputStream ds) {
		// The waiting thread is woken before parsing, and states are not changed after a reset to
		// 0.
		resultDeadline = 0L;
		synchronized (resultLock) {
			resultLock.notify();
		}
		if (resultState == 0) {
			return;
		}
		try {
			short count;
			// An empty body or no pending request counts as done and leaves the old rows.
			if (ds.available() == 0 ||
					!resultPending) {
				if (resultState == 0) {
					return;
				}
				resultState = 2;
				resultPending = false;
				return;
			}
			// A negative count reports failure.
			if ((count = ds.readShort()) < 0) {
				if (resultState == 0) {
					return;
				}
				resultState = 3;
				resultPending = false;
				return;
			}
			resultRows.removeAllElements();
			for (int j = 0; j < count; j++) {
				byte b;
				resultRows.addElement(new Integer(ds.readInt()));
				resultRows.addElement(new Integer(ds.readInt()));
				resultRows.addElement(new Byte(b = ds.readByte()));
				resultRows.addElement(new Integer(ds.readInt()));
				resultRows.addElement(new Integer(ds.readInt()));
				if (b == 1) {
					resultRows.addElement(ds.readUTF());
				}
			}
			if (resultState == 0) {
				return;
			}
			resultState = 2;
			resultPending = false;
			return;
		} catch (IOException ioexception) {
			if (resultState == 0) {
				return;
			}
			ioexception.printStackTrace();
			resultState = 3;
			resultPending = false;
			return;
		}
	}

	public final void resetPlayerList() {
		playerListState = 0;
		playerListPending = false;
		playerListDeadline = 0L;
		playerListThread = null;
	}

	public final int getPlayerListState() {
		return playerListState;
	}

	/** Reads the player list reply into playerRows. */
	private void handlePlayerList(DataInputStream ds) {
		// Replies arriving after a reset to state 0 are ignored.
		if (playerListState == 0) {
			return;
		}
		try {
			int i = ds.available();
			playerListDeadline = 0L;
			synchronized (playerListLock) {
				playerListLock.notify();
			}
			if (!playerListPending ||
					i == 0) {
				if (playerListState == 0) {
					return;
				}
				playerListState = 3;
				playerListPending = false;
				return;
			}

			// The count is stored as the first element of playerRows; a count of 0 ends the list
			// as done.
			short j = ds.readShort();
			playerRows.addElement(new Short(j));
			if (j == 0) {
				if (playerListState == 0) {
					return;
				}
				playerListState = 2;
				playerListPending = false;
				return;
			}

			for (int k = 0; k < j; k++) {
				if (playerListExtended) {
					int id = ds.readInt();
					String s = ds.readUTF();
					String s1 = ds.readUTF();
					String s2 = ds.readUTF();
					String s3 = ds.readUTF();
					String s4 = ds.readUTF();
					int readInt1 = ds.readInt();
					String s5 = ds.readUTF();
					String s6 = ds.readUTF();
					String s7 = ds.readUTF();
					String s8 = ds.readUTF();
					char c = ds.readChar();
					int readInt2 = ds.readInt();
					Integer integer = new Integer(ds.readInt());
					byte b = ds.readByte();
					Integer integer1 = new Integer(ds.readInt());
					Object value = new Integer(ds.readInt());
					if (b == 1) {
						value = ds.readUTF();
					}
					int pairCount = ds.readInt();
					// Each pair is two ints (8 bytes), so a count above the remaining bytes
					// divided by 8 cannot be valid and is rejected before the array is built.
					if (pairCount < 0 || pairCount > ds.available() / 8) {
						throw new IOException("invalid pair count " + pairCount);
					}
					int pairs[][] = new int[pairCount][2];
					for (int i2 = 0; i2 < pairCount; i2++) {
						pairs[i2] = new int[2];
						pairs[i2][0] = ds.readInt();
						pairs[i2][1] = ds.readInt();
					}
					boolean flag = ds.readBoolean();
					playerRows.addElement(new Integer(id));
					playerRows.addElement(s);
					playerRows.addElement(s1);
					playerRows.addElement(s2);
					playerRows.addElement(s3);
					playerRows.addElement(s4);
					playerRows.addElement(new Integer(readInt1));
					playerRows.addElement(s5);
					playerRows.addElement(s6);
					playerRows.addElement(s7);
					playerRows.addElement(s8);
					playerRows.addElement(new Character(c));
					playerRows.addElement(new Integer(readInt2));
					playerRows.addElement(integer);
					playerRows.addElement(new Byte(b));
					playerRows.addElement(integer1);
					playerRows.addElement(value);
					playerRows.addElement(pairs);
					playerRows.addElement(new Boolean(flag));
				} else {
					int id = ds.readInt();
					String s1 = ds.readUTF();
					Integer integer = new Integer(ds.readInt());
					byte b1 = ds.readByte();
					Integer integer1 = new Integer(ds.readInt());
					Integer integer2 = new Integer(ds.readInt());
					playerRows.addElement(new Integer(id));
					playerRows.addElement(s1);
					playerRows.addElement(integer);
					playerRows.addElement(new Byte(b1));
					playerRows.addElement(integer1);
					playerRows.addElement(integer2);
				}
			}
			if (playerListState == 0) {
				return;
			}
			playerListState = 2;
			playerListPending = false;
			return;
		} catch (IOException ioexception) {
			if (playerListState == 0) {
				return;
			}
			ioexception.printStackTrace();
			playerListState = 3;
			playerListPending = false;
			return;
		}
	}

	/**
	 * Sends a room info request (-50) on the lounge channel; the reply is
	 * handled by handleRoomInfo(). At most 30 rows are requested.
	 */
	public final void requestRoomInfo(int mode, int offset, int count) {
		if (isBusy(CHANNEL_LOUNGE)) {
			return;
		}
		if (loungeKey == null) {
			roomInfoState = 3;
			return;
		}
		// At most 30 rows are requested, and an offset of 0 becomes 1.
		if (count > 30) {
			count = 30;
		}
		if (offset == 0) {
			offset = 1;
		}
		if (roomInfoThread == null) {
			acquireTaskLock();
			roomInfoThread = new Thread(this);
			roomInfoState = 1;
			roomInfoPending = true;
			// The 36 s deadline is checked by waitRoomInfo; a reply zeroes it.
			roomInfoDeadline = System.currentTimeMillis() + 36000L;
			if (roomInfoRows == null) {
				roomInfoRows = new Vector();
			} else {
				roomInfoRows.removeAllElements();
			}
			taskType = 3;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// Layout: -50, mode int, count byte, offset int, then a fixed UTF string.
				dos.writeByte(-50);
				dos.writeInt(mode);
				dos.writeByte(count);
				dos.writeInt(offset);
				dos.writeUTF("Demo");
				sendReliable(baos.toByteArray(), CHANNEL_LOUNGE);
			} catch (IOException _ex) {
				roomInfoState = 3;
				roomInfoPending = true;
			}
			// The thread starts even when building the request failed; it then waits with state 3
			// already set.
			roomInfoThread.start();
		}
	}

	public final int getRoomInfoState() {
		return roomInfoState;
	}

	public final void resetRoomInfo() {
		roomInfoState = 0;
		roomInfoPending = false;
		roomInfoThread = null;
		roomInfoDeadline = 0L;
	}

	private void waitRoomInfo() {
		// Keep-alives go out every 800 ms while the reply is awaited.
		int savedInterval = keepAliveInterval;
		keepAliveInterval = 800;
		try {
			synchronized (roomInfoLock) {
				roomInfoLock.wait(36000L);
			}
		} catch (InterruptedException _ex) {
		}
		if (roomInfoDeadline != 0L && System.currentTimeMillis() > roomInfoDeadline && roomInfoState != 0) {
			roomInfoState = 3;
			roomInfoPending = false;
		}
		keepAliveInterval = savedInterval;
	}

	private void handleRoomInfo(DataInputStream ds) {
		if (roomInfoState == 0) {
			return;
		}
		try {
			int i = ds.available();
			roomInfoDeadline = 0L;
			synchronized (roomInfoLock) {
				roomInfoLock.notify();
			}
			// A body of at most one byte, or a reply nobody waits for, fails the request.
			if (i <= 1 || !roomInfoPending) {
				if (roomInfoState == 0) {
					return;
				}
				roomInfoState = 3;
				roomInfoPending = false;
				return;
			}
			// Header: two UTF strings, an int, a flag byte, an int, then an int or (when the flag
			// is 1) a UTF, then the row count and the first row index.
			String s = ds.readUTF();
			String s1 = ds.readUTF();
			Integer integer = new Integer(ds.readInt());
			byte b = ds.readByte();
			Integer integer1 = new Integer(ds.readInt());
			Object value = new Integer(ds.readInt());
			if (b == 1) {
				value = ds.readUTF();
			}
			byte rowCount = ds.readByte();
			int j = ds.readInt();
			if (rowCount <= 0) {
				if (roomInfoState == 0) {
					return;
				}
				roomInfoState = 2;
				roomInfoPending = false;
				return;
			}
			// Rows take indices from the first index on; rowCount 2 with first index 11 gives rows
			// 11 and 12.
			if (rowCount > 0) {
				roomInfoRows.addElement(integer);
				roomInfoRows.addElement(new Byte(b));
				roomInfoRows.addElement(integer1);
				roomInfoRows.addElement(value);
				roomInfoRows.addElement(s);
				roomInfoRows.addElement(s1);
				for (int k = 0; k < rowCount; k++) {
					roomInfoRows.addElement(new Integer(k + j));
					roomInfoRows.addElement(ds.readUTF());
					roomInfoRows.addElement(new Integer(ds.readInt()));
					byte b1 = ds.readByte();
					roomInfoRows.addElement(new Byte(b1));
				}
			}
			if (roomInfoState == 0) {
				return;
			}
			roomInfoState = 2;
			roomInfoPending = false;
		} catch (Throwable _ex) {
			if (roomInfoState == 0) {
				return;
			}
			roomInfoState = 3;
			roomInfoPending = false;
		}
	}

	/**
	 * A caller takes the lock when it is free. Later callers block until the previously started
	 * thread has read taskType in run() and called releaseTaskLock, so taskType is never
	 * overwritten before it is read; one of them then takes it.
	 */
	private void acquireTaskLock() {
		synchronized (taskGate) {
			while (taskLock != null) {
				try {
					taskGate.wait();
				} catch (InterruptedException _ex) {
				}
			}
			// Holds until the started thread's run() releases it, so at most one task start is in
			// flight at a time.
			taskLock = taskGate;
		}
	}

	/**
	 * notifyAll wakes every blocked starter; each rechecks taskLock and only one takes it.
	 */
	private void releaseTaskLock() {
		synchronized (taskGate) {
			taskLock = null;
			taskGate.notifyAll();
		}
	}

	/**
	 * Collects a chunked packet (-31): the first chunk starts with the
	 * total length; once complete the packet is processed.
	 */
	private void assembleChunk(DataInputStream ds, int channelId) {
		byte buffer[];
		int pos;
		if (channelId == CHANNEL_LOUNGE) {
			buffer = secondaryBuffer;
			pos = secondaryBufferPos;
		} else {
			buffer = primaryBuffer;
			pos = primaryBufferPos;
		}
		try {
			// available() is measured before the length is read, so 4 is subtracted from the first
			// chunk.
			int j = ds.available();
			if (buffer == null) {
				int total = ds.readInt();
				// A length that is negative or larger than free memory is rejected before
				// allocation.
				if (total < 0 || total > Runtime.getRuntime().freeMemory()) {
					throw new IOException("invalid chunked packet length " + total);
				}
				buffer = new byte[total];
				pos = 0;
				j -= 4;
			}
			for (int l = 0; l < j; l++)
				buffer[pos++] = ds.readByte();

			// Example: a 250-byte packet whose first chunk holds 100 bytes after the length,
			// followed by chunks of 100 and 50, is decoded once pos reaches 250.
			if (pos >= buffer.length) {
				processReliable(buffer, channelId);
				buffer = null;
				pos = 0;
			}
		} catch (Exception _ex) {
			// A chunk that overruns the buffer, or any read error, discards the partial packet.
			buffer = null;
			pos = 0;
		}
		if (channelId == CHANNEL_LOUNGE) {
			secondaryBuffer = buffer;
			secondaryBufferPos = pos;
			return;
		}
		primaryBuffer = buffer;
		primaryBufferPos = pos;
	}

	/**
	 * Adds an item to the download queue, requests its first chunk and
	 * starts queueThread if it is not running.
	 */
	public final synchronized void queueRequest(String name, int channelId) {
		// Synchronized on this instance, the same monitor as queueReliable.
		if (isBusy(channelId)) {
			return;
		}
		// A null or empty name is stored as a failed item and nothing is sent.
		if (name == null) {
			name = "";
		}
		// A name already queued is not requested again.
		if (itemNames.contains(name)) {
			return;
		}
		itemData.addElement(new byte[]{0, 0});
		// Size -1 until handleItemHeader stores the real size and chunk count.
		itemInfo.addElement(new int[]{-1, channelId, 0, 0});
		if (name.length() == 0) {
			itemStates.addElement(new Integer(3));
		} else {
			itemStates.addElement(new Integer(1));
		}
		itemTimes.addElement(new Long(System.currentTimeMillis()));
		itemNames.addElement(name);
		if (name.length() == 0) {
			return;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(-22);
			dos.writeUTF(name);
			dos.writeShort(0);
			sendReliable(baos.toByteArray(), channelId);
		} catch (IOException _ex) {
		}
		// The thread check and start happen under downloadLock, which run() also holds when it
		// clears queueThread.
		synchronized (downloadLock) {
			if (queueThread == null) {
				acquireTaskLock();
				taskType = 9;
				queueThread = new Thread(this);
				queueThread.start();
			}
		}
	}

	private void clearQueue() {
		itemNames.removeAllElements();
		itemData.removeAllElements();
		itemInfo.removeAllElements();
		itemTimes.removeAllElements();
		itemStates.removeAllElements();
		queueThread = null;
	}

	/**
	 * Waits until no item is pending; an item idle for 20 s fails.
	 * With {@code singleMode}, returns and drops the downloadName item
	 * once the download was reset.
	 */
	private void waitQueue(boolean singleMode) {
		int savedInterval = keepAliveInterval;
		keepAliveInterval = 800;
		boolean stillPending = true;
		while (stillPending) {
			stillPending = false;
			for (int i = 0; i < itemStates.size(); i++) {
				if (((Integer) itemStates.elementAt(i)).intValue() == 1) {
					// An item idle for more than 20 s fails; the header and each chunk request
					// refresh its time.
					if (((Long) itemTimes.elementAt(i)).longValue() < System.currentTimeMillis() - 20000L) {
						itemStates.setElementAt(new Integer(3), i);
					} else
						stillPending = true;
				}
			}
			if (singleMode && downloadState == 0) {
				// In single mode a reset drops the downloadName item from all five vectors before
				// returning.
				int downIdx = itemNames.indexOf(downloadName);
				itemNames.removeElementAt(downIdx);
				itemData.removeElementAt(downIdx);
				itemInfo.removeElementAt(downIdx);
				itemTimes.removeElementAt(downIdx);
				itemStates.removeElementAt(downIdx);
				keepAliveInterval = savedInterval;
				return;
			}
			try {
				synchronized (downloadLock) {
					// Polls every 2 s; finished or failed items and resets wake it early.
					downloadLock.wait(2000L);
				}
			} catch (InterruptedException _ex) {
			}
		}
		keepAliveInterval = savedInterval;
	}

	/**
	 * Returns true if the download queue holds any items.
	 */
	public final boolean hasPendingRequests() {
		// Counts finished and failed items too, until they are taken or removed.
		if (itemNames.size() > 0)
			return true;
		return false;
	}

	/** Handles the item header (-22): size and chunk count. */
	private void handleItemHeader(DataInputStream ds, int channelId) {
		int i = -1;
		try {
			// Layout: name, int size, short chunk count; a name not in the queue is ignored, and
			// an empty rest fails the item.
			String s1 = ds.readUTF();
			if ((i = itemNames.indexOf(s1)) < 0) {
				return;
			}
			if (ds.available() == 0) {
				markItemFailed(i);
				return;
			}
			int j = ds.readInt();
			short chunkCount = ds.readShort();
			int info[] = {j, channelId, chunkCount, 0};
			itemInfo.setElementAt(info, i);
			Long now = new Long(System.currentTimeMillis());
			itemTimes.setElementAt(now, i);
			return;
		} catch (Throwable _ex) {
			if (i != -1) {
				markItemFailed(i);
			}
		}
	}

	/**
	 * Appends a chunk to the item buffer and requests the next chunk;
	 * marks the item done when the declared size is reached.
	 */
	private void handleItemChunk(DataInputStream ds) {
		int i = -1;
		try {
			String s = ds.readUTF();
			short chunk = ds.readShort();
			if ((i = itemNames.indexOf(s)) == -1) {
				return;
			}
			int info[] = (int[]) itemInfo.elementAt(i);
			int size = info[0];
			int channel = info[1];
			int nextChunk = info[3];
			// Chunks must arrive in order; one out of order or past the count fails the whole
			// item.
			if (chunk > info[2] || nextChunk != chunk) {
				markItemFailed(i);
				return;
			}
			info[3]++;
			itemInfo.setElementAt(info, i);
			byte chunkData[] = new byte[ds.available()];
			ds.readFully(chunkData, 0, chunkData.length);
			byte data[];
			// Example: size 300 in 3 chunks. Chunk 0 is stored, chunks 1 and 2 are appended, and
			// after chunk 2 the total must be exactly 300.
			if (nextChunk == 0) {
				itemData.setElementAt(chunkData, i);
				// A first chunk that already holds size bytes marks the item done.
				if (chunkData.length == size) {
					itemStates.setElementAt(new Integer(2), i);
				}
				data = chunkData;
			} else {
				byte previous[] = (byte[]) itemData.elementAt(i);
				byte joined[] = new byte[previous.length + chunkData.length];
				for (int pos = 0; pos < joined.length; pos++)
					joined[pos] = pos >= previous.length ? chunkData[pos
							- previous.length] : previous[pos];

				itemData.setElementAt(joined, i);
				data = joined;
			}
			if (info[2] == nextChunk + 1) {
				if (data.length != size) {
					markItemFailed(i);
					return;
				}
				itemStates.setElementAt(new Integer(2), i);
				synchronized (downloadLock) {
					downloadLock.notify();
				}
			} else {
				// Not the last chunk: the next one is requested and the idle timer refreshed.
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos;
					(dos = new DataOutputStream(baos)).writeByte(-22);
					dos.writeUTF(s);
					dos.writeShort(info[3]);
					sendReliable(baos.toByteArray(), channel);
					Long now = new Long(System.currentTimeMillis());
					itemTimes.setElementAt(now, i);
					return;
				} catch (IOException _ex) {
				}
			}
			return;
		} catch (Throwable _ex) {
			if (i != -1) {
				markItemFailed(i);
			}
			return;
		}
	}

	/** Marks the item failed and wakes the thread waiting on the queue. */
	private void markItemFailed(int i) {
		// A time of -1 marks a failed item.
		itemTimes.setElementAt(new Long(-1L), i);
		itemStates.setElementAt(new Integer(3), i);
		synchronized (downloadLock) {
			downloadLock.notify();
		}
	}

	public final byte[] takeItem(String key) {
		int i = itemNames.indexOf(key);
		// Only finished items are handed over; the entry then leaves all five vectors.
		if (((Integer) itemStates.elementAt(i)).intValue() != 2) {
			return null;
		}
		byte data[] = (byte[]) itemData.elementAt(i);
		removeItem(key);
		return data;
	}

	public final boolean removeItem(String name) {
		int i;
		if ((i = itemNames.indexOf(name)) != -1) {
			// All five vectors are kept aligned by index.
			itemData.removeElementAt(i);
			itemNames.removeElementAt(i);
			itemInfo.removeElementAt(i);
			itemStates.removeElementAt(i);
			itemTimes.removeElementAt(i);
			return true;
		} else {
			return false;
		}
	}

	public final int getItemState(String name) {
		int i;
		if ((i = itemNames.indexOf(name)) == -1) {
			return 0;
		}
		Integer integer = (Integer) itemStates.elementAt(i);
		return integer.intValue();
	}

	/** Returns {bytes received, declared size} of an item, or null. */
	public final int[] getProgress(String name) {
		int i;
		if ((i = itemNames.indexOf(name)) == -1) {
			return null;
		}
		int length;
		// The 2-byte placeholder from queueing reports 0; any other length is reduced by one.
		if ((length = ((byte[]) itemData.elementAt(i)).length) == 2) {
			length = 0;
		} else {
			length--;
		}
		int size = ((int[]) itemInfo.elementAt(i))[0];
		return new int[]{length, size};
	}

	/**
	 * Sends a chat query (-54) on the lounge channel; the reply is
	 * handled by handleChatReply() and polled with getChatState().
	 */
	public final void sendChat(int participantId, String query) {
		// Fails at once without a lounge key; otherwise getChatState fails the query after 10 s
		// with no reply.
		if (loungeKey == null) {
			chatState = 3;
			return;
		}
		chatState = 1;
		chatTime = System.currentTimeMillis();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos;
			(dos = new DataOutputStream(baos)).writeByte(-54);
			dos.writeInt(participantId);
			dos.writeUTF(query);
			sendReliable(baos.toByteArray(), CHANNEL_LOUNGE);
		} catch (Throwable _ex) {
			chatState = 3;
		}
	}

	private void handleChatReply(DataInputStream ds) {
		if (chatState == 0) {
			return;
		}
		try {
			// The leading int is skipped; more than 5 bytes left carry an error text, otherwise
			// the query succeeded.
			ds.readInt();
			if (ds.available() > 5) {
				statusText = ds.readUTF();
				chatState = 3;
				return;
			}
			chatState = 2;
			return;
		} catch (IOException _ex) {
			chatState = 3;
			return;
		}
	}

	/**
	 * Returns the chat query state; a pending query fails after 10 s.
	 */
	public final int getChatState() {
		if (chatState == 1 && chatTime + 10000L < System.currentTimeMillis()) {
			chatState = 3;
		}
		return chatState;
	}

	public final void resetChat() {
		statusText = null;
		chatTime = 0L;
		chatState = 0;
	}

	/**
	 * Inserts the prefix "240_" before the file name of a path.
	 */
	public static String insertPlatformPrefix(String path) {
		// Example: "img/a.png" becomes "img/240_a.png" and "a.png" becomes "240_a.png". The scan
		// starts at the first '.', so "v1.0/a.png" becomes "240_v1.0/a.png".
		if (path == null || path.length() == 0) {
			return path;
		}
		int dot = path.indexOf(".");
		if (dot == -1) {
			dot = path.length();
		}
		int slash;
		for (slash = dot; slash > 0; --slash) {
			if (path.charAt(slash - 1) == '/') {
				break;
			}
		}

		if (slash == 0) {
			return "240_" + path;
		}
		return path.substring(0, slash) + "240_" + path.substring(slash, path.length());
	}

	private static byte[] readResource(String s) {
		InputStream is = null;
		try {
			// A leading '/' is added so getResourceAsStream resolves from the root.
			if (s.charAt(0) != '/')
				s = '/' + s;
			if ((is = NetworkManager.class.getResourceAsStream(s)) == null)
				return null;
			DataInputStream dis;
			// available() sizes the buffer, and bytes are then read one at a time until end of
			// stream.
			byte[] buffer = new byte[(dis = new DataInputStream(is)).available()];
			int i = 0;
			int j;
			do {
				if ((j = dis.read()) != -1)
					buffer[i++] = (byte) j;
			} while (j != -1);
			return buffer;
		} catch (Throwable _ex) {
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException _ex) {
			}
		}
	}

	static final Vector shuffleVector(Vector vector) {
		try {
			if (vector == null) {
				return new Vector(0);
			}
			// The input is copied first, so it is left unchanged.
			Vector remaining = new Vector(vector.size());
			for (int i = 0; i < vector.size(); i++) {
				remaining.addElement(vector.elementAt(i));
			}
			Vector shuffled = new Vector();
			Random random = new Random(System.currentTimeMillis());
			int size = remaining.size();
			for (int i = 0; i < vector.size(); i++) {
				// Draws a random remaining element each step, giving the same elements in random
				// order.
				int j = Math.abs(random.nextInt() % size);
				shuffled.addElement(remaining.elementAt(j));
				remaining.removeElementAt(j);
				size--;
			}
			return shuffled;
		} catch (Exception exception) {
			exception.printStackTrace();
			return new Vector(0);
		}
	}

	/**
	 * URL-encodes a string.
	 */
	public static final String urlEncode(String s) {
		StringBuffer stringbuffer = new StringBuffer();
		int i = 0;

		for (int j = s.length(); i < j; ) {
			char c = s.charAt(i++);
			try {
				// Letters, digits and . - * _ are kept, and a space becomes '+'.
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '-' || c == '*' || c == '_')
					stringbuffer.append(c);
				else if (c == ' ')
					stringbuffer.append('+');
				else if (c < '\200') {
					appendHexEscape(c, stringbuffer);
				} else if (c < '\340') {
					appendHexEscape(c, stringbuffer);
					c = s.charAt(i++);
					appendHexEscape(c, stringbuffer);
				} else if (c < '\360') {
					appendHexEscape(c, stringbuffer);
					c = s.charAt(i++);
					appendHexEscape(c, stringbuffer);
					c = s.charAt(i++);
					appendHexEscape(c, stringbuffer);
				}
			} catch (Throwable _ex) {
			}
		}
		return stringbuffer.toString();
	}

	/**
	 * Appends one byte in %XX hex-escape form to a StringBuffer.
	 */
	private static void appendHexEscape(int i, StringBuffer stringbuffer) {
		// Values below 16 are padded: 10 becomes "%0a"; the mask keeps only the low byte.
		stringbuffer.append('%');
		if (i < 16 && i >= 0)
			stringbuffer.append('0');
		stringbuffer.append(Integer.toHexString(i & 0xff));
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuffer hex = new StringBuffer();
		// Example: {-1, 10} gives "ff0a".
		for (int i = 0; i < data.length; ++i) {
			byte high = 0x00;
			byte low = 0x00;
			high = (byte) ((data[i] & 0xF0) >> 4);
			low = (byte) (data[i] & 0x0F);
			hex.append(hexDigit(high)).append(hexDigit(low));
		}
		return hex.toString();
	}

	/**
	 * Returns the lowercase hex character for the given nibble value.
	 */
	private static String hexDigit(byte i) {
		// Values outside 0 to 15 give an empty string.
		if (i >= 0 && i <= 9) {
			return String.valueOf(i);
		}
		switch (i) {
			case 10:
				return "a";

			case 11:
				return "b";

			case 12:
				return "c";

			case 13:
				return "d";

			case 14:
				return "e";

			case 15:
				return "f";

			default:
				return "";
		}
	}
}
