package com.velmenex.imagesharelib;

/**
 * Settings the app gives the image library at start. Saved images go to
 * {@code <external storage>/<appName>/<imageFolder>/}.
 */
public class ImageConfig {
    public static boolean debug;
    public static String appName;
    public static String imageFolder;
}
