package util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The packets of a context, in the order they were added. The packet at position i has the
 * serial i + 1, so the packets after serial n are those from position n on.
 */
public class ContextBuffer {
	private final ArrayList<HashMap<String, Object>> packets = new ArrayList<HashMap<String, Object>>();

	public HashMap<String, Object> newMessagePacket(String kind, String text) {
		HashMap<String, Object> packet = new HashMap<String, Object>();
		packet.put("kind", kind);
		packet.put("output", text);
		return packet;
	}

	public HashMap<String, Object> newStatusPacket(String kind, Object value) {
		HashMap<String, Object> status = new HashMap<String, Object>();
		status.put(kind, value);
		HashMap<String, Object> packet = new HashMap<String, Object>();
		packet.put("kind", "STATUS");
		packet.put("status", status);
		return packet;
	}

	public synchronized void addPacket(HashMap<String, Object> packet) {
		// The serial is assigned under the lock, so serials run 1, 2, 3 and so on, with no gap and
		// no duplicate.
		packet.put("serial", packets.size() + 1);
		packets.add(packet);
		// This wakes every thread blocked in waitForInput.
		notifyAll();
	}

	public ArrayList<HashMap<String, Object>> toJSONArray() {
		return toJSONArrayWithIndex(0, -1);
	}

	/**
	 * begin is a position, which is also the serial to read after. A begin of 3 returns the
	 * packets from serial 4 on.
	 */
	public ArrayList<HashMap<String, Object>> toJSONArray(int begin) {
		return toJSONArrayWithIndex(begin, -1);
	}

	public ArrayList<HashMap<String, Object>> toJSONArray(int begin, int num) {
		return toJSONArrayWithIndex(begin, num);
	}

	/**
	 * Returns at most length packets from position index on, or all of them to the end when
	 * length is negative.
	 */
	public synchronized ArrayList<HashMap<String, Object>> toJSONArrayWithIndex(int index, int length) {
		// Out-of-range values are clamped. With 10 packets, index 8 and length 5 give positions 8
		// to 10, and index -2 starts at 0.
		int from = Math.min(Math.max(index, 0), packets.size());
		int to = length < 0 ? packets.size() : Math.min(packets.size(), from + length);
		// The result is a copy, so callers can iterate it while packets are being added.
		return new ArrayList<HashMap<String, Object>>(packets.subList(from, to));
	}

	/**
	 * Blocks until a packet with a serial greater than the given one exists.
	 */
	public synchronized void waitForInput(int serial) throws IOException {
		try {
			// A serial of 3 waits until 4 packets exist. The loop checks again after every wakeup.
			while (packets.size() <= serial) {
				wait();
			}
		} catch (InterruptedException e) {
			// The interrupt becomes an IOException, so callers only have to handle IOException.
			throw new InterruptedIOException(e.getMessage());
		}
	}

	public void waitForPacket(int serial) throws IOException {
		waitForInput(serial);
	}
}
