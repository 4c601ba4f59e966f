/*
 * Stand-in for the vendor class com.hellomoto.fullscreen.FullCn, which the
 * phone firmware provides: a Canvas that covers the whole screen.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }
}
