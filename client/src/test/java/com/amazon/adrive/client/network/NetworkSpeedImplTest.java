/*
 * Checks which window and delay sizes NetworkSpeedImpl's constructor refuses, when it starts
 * reporting a nonzero speed, and that reset brings the speed back to zero.
 */
package com.amazon.adrive.client.network;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The speed behind the time remaining of the progress query.
 */
public class NetworkSpeedImplTest {

    @Test
    public void theWindowMustBeLargerThanTheDelay() {
        // Equal sizes, a negative delay, and a zero delay must each throw an
        // IllegalArgumentException.
        for (int[] sizes : new int[][] { { 20, 20 }, { 0, -1 }, { 5, 0 } }) {
            try {
                new NetworkSpeedImpl(sizes[0], sizes[1]);
                fail("accepted " + sizes[0] + "," + sizes[1]);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void speedIsBytesPerSecondOverTheHeldPointsOnceMoreThanTheDelayAreHeld() throws Exception {
        // With window 3 and delay 1, the reading stays 0 through three adds. The fourth add, made
        // at least 200 ms after the first, gives a rate the test bounds to between 5000 and 10000
        // bytes a second.
        NetworkSpeed speed = new NetworkSpeedImpl(3, 1);
        speed.add(1000);
        assertEquals(0, speed.getSpeed());
        Thread.sleep(200);
        speed.add(0);
        speed.add(500);
        assertEquals(0, speed.getSpeed());
        speed.add(3000);
        int measured = speed.getSpeed();
        assertTrue("speed " + measured, measured > 5000 && measured <= 10000);
        speed.reset();
        assertEquals(0, speed.getSpeed());
    }
}
