// Stand-in for the phone's Nokia UI class, which no registry serves: a Canvas that takes the
// whole screen, so the two soft keys reach keyPressed as -6 and -7, as on the phone.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub defines no soft-key constants.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
