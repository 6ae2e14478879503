/*
 * Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no package
 * registry serves: built on MIDP's Canvas, with only the members the game calls.
 * Full screen comes from Canvas.setFullScreenMode(true).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
