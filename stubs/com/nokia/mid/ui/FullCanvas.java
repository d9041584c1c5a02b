/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no
 * registry serves: a plain MIDP Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
