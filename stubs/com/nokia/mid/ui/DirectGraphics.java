/*
 * Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package
 * registry serves: built on MIDP's Graphics, with only the members the game calls
 * (none: the game only obtains the object).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
