package com.amazon.adrive.client.network;

/**
 * add progress milestones to calculate network speed
 *
 */
public interface NetworkSpeed {
	
	/**
	 * Add a progress milestone.
	 * @param completedBytes number of bytes completed so far
	 */
	void add(long completedBytes);

	/**
	 * In this implementation of NetworkSpeedImpl, we caculate speed using simple method : speed=(bytesN - bytes1) / (timeN - time1)
	 * @return average speed in bytes/second
	 */
	int getSpeed();
	
	/**
	 * clear the progress milestones history which is used for network speed calculation
	 */
	void reset();
}
