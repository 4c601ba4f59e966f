package com.siemens.mp.lcdui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Pixel access and picture files for MIDP images.
 */
public class Image
{
    /** Sets one pixel of a mutable image */
    public static void setPixelColor(javax.microedition.lcdui.Image image, int x, int y, int color)
    {
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(x, y, 1, 1);
    }

    /**
     * Writes the image to a picture file of the phone; format 2 is JPEG.
     */
    public static void writeImageToFile(javax.microedition.lcdui.Image image, String path, int format) throws IOException
    {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        writeRGB(rgb, w, h, path, format);
    }

    private static native void writeRGB(int[] rgb, int width, int height, String path, int format) throws IOException;
}
