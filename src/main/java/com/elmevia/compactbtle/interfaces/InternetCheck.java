/*
 * Pings a host once, named by a system property or a default; true only on exit code 0, false on
 * any exception.
 */
package com.elmevia.compactbtle.interfaces;

public interface InternetCheck {

    static boolean internetIsConnected() {
        try {
            String command = "ping -c 1 " + System.getProperty("compactbtle.ping.host", "google.com");
            return (Runtime.getRuntime().exec(command).waitFor() == 0);
        } catch (Exception e) {
            return false;
        }
    }
}
