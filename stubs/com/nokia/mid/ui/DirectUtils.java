/*
 * Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package
 * registry serves: built on MIDP's Graphics, with only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	private static final DirectGraphics SHARED = new DirectGraphics() {
	};

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return SHARED;
	}
}
