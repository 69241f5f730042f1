package com.altatro.redstar.client.core.multiplayer;

/**
 * State of one reliable stream of a channel: the outbound counter and resend ring, and the
 * inbound expected counter with its buffer of packets that arrived ahead of it.
 */
final class ChannelState {

	/** Slots in the resend ring; only packets this recent can be sent again. */
	static int windowSize = 32;
	/** Largest gap ahead of expectedSeq that is buffered. */
	static int maxGap = 16;

	/** Stream id (-43 .. -34). */
	byte id;

	/** Counter of the next packet sent. */
	int sendSeq = 0;
	/** Ring slot for the next sent packet. */
	int sendIndex = 0;
	/** Copies of the last windowSize packets sent. */
	byte[][] sentPackets = new byte[windowSize][];

	/** Counter of the next packet to deliver. */
	int expectedSeq = 0;
	/** Highest counter buffered while out of order. */
	int highestSeq = 0;
	/** Set while packets ahead of expectedSeq are buffered. */
	boolean outOfOrder = false;
	/** Slot i holds the packet with counter expectedSeq + i. */
	byte[][] pendingPackets = new byte[maxGap + 1][];

	ChannelState(byte id) {
		this.id = id;
	}
}
