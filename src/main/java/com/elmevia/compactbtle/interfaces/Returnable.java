/*
 * Lets a fragment react to a back press and hand back a boolean.
 */
package com.elmevia.compactbtle.interfaces;

public interface Returnable {
    boolean onFragmentBackPressed();
}
