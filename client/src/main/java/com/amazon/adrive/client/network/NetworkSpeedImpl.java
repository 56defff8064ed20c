package com.amazon.adrive.client.network;

import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Keeps a sliding window of progress points and reports average speed across the oldest and newest
 * held points.
 */
public class NetworkSpeedImpl implements NetworkSpeed{

	/**
	 * one time point collected for network speed calculation.
	 * 
	 * @see NetworkSpeed
	 *
	 */
	private static class TimePoint {
		// time when monitor get this progress update
		long time = 0;
		
		// number of completed bytes
		long completedBytes = 0;

		public TimePoint(long time, long completedBytes) {
			super();
			this.time = time;
			this.completedBytes = completedBytes;
		}

		@Override
		public String toString() {
			return Long.toString(completedBytes);
		}

	}

	/**
	 * Need to hold some time points for network speed calculation.
	 * @see TimePoint
	 */
	public int winSize = 30;
	
	/**
	 * A speed is only reported once more than delaySize time points are held.
     */
	public int delaySize= 20;
	
	private final Deque<TimePoint> window;

	/**
	 * Throws IllegalArgumentException unless both values are positive and win is strictly greater
	 * than delay, e.g. (30, 20) is accepted but (20, 20) is not.
	 */
	public NetworkSpeedImpl(int win, int delay) {
		super();
		// make sure winSize is greater than delaySize
		if (win > 0 && delay > 0 && win > delay) {
			this.winSize = win;
			this.delaySize = delay;
			window = new LinkedList<TimePoint>();
		} else {
			throw new IllegalArgumentException(
					"Windowsize should be greater than delay and all of them should be greater than zero");
		}
	}

	public synchronized void add(long completedBytes) {
		// A zero count carries no progress and would only pull the window's start point back to
		// zero.
		if (completedBytes == 0) {
			return;
		}
		// Only strictly increasing counts are kept, so repeated or lower values are dropped and
		// the difference in getSpeed never goes negative from stored points.
		if(window.size() == 0 || completedBytes > window.getLast().completedBytes){
			window.addLast(new TimePoint(new Date().getTime(), completedBytes));
			// only hold winSize points at most
			while (window.size() > winSize) {
				window.removeFirst();
			}
		}
	}

	public synchronized int getSpeed() {
		int speed = 0;
		// With delaySize 20, a speed is reported only once 21 or more points are held.
		if (window.size() > delaySize) {
			TimePoint head = window.getFirst();
			TimePoint end = window.getLast();
			long time = end.time - head.time;
			if (time > 0) { // avoid division by zero
				// Bytes per millisecond times 1000 gives bytes per second, e.g. 500000 bytes over
				// 2000 ms gives 250000.
				speed = (int) (((end.completedBytes - head.completedBytes) * 1000) / time);
			}
		}
		// Clamps any negative result, including one from the int cast overflowing, to zero.
		speed = speed > 0 ? speed:0;
		return speed;
	}

    public synchronized void reset(){
        window.clear();
    }
}
