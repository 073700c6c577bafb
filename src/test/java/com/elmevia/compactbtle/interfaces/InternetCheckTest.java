/*
 * InternetCheck.internetIsConnected must return true when the host property names the loopback
 * address and false when it is empty; the property is cleared afterwards.
 */
package com.elmevia.compactbtle.interfaces;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class InternetCheckTest {

    @After
    public void clearHost() {
        System.clearProperty("compactbtle.ping.host");
    }

    @Test
    public void reportsThePingsExitStatus() {
        System.setProperty("compactbtle.ping.host", "127.0.0.1");
        assertTrue(InternetCheck.internetIsConnected());
        System.setProperty("compactbtle.ping.host", "");
        assertFalse(InternetCheck.internetIsConnected());
    }
}
