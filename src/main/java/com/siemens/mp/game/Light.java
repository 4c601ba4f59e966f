/*
 * Switches the display backlight on or off through two native static calls.
 */
package com.siemens.mp.game;

/**
 * The display backlight.
 */
public class Light
{
    public static native void setLightOn();
    public static native void setLightOff();
}
