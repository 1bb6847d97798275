/*
 * Plain holder for one captured image of a set: its raw bytes and size, page, light, exposure and
 * type, plus optional ISO and exposure time.
 */
package com.ralnevio.documentreader.api;

/**
 * One image of a set sent to the core (main, UV, white and IR frames).
 */
public class CoreImageData {

    public byte[] imgBytes;
    public int height;
    public int width;
    public int pageIndex;
    public int light;
    public int exposure;
    public int type;
    public Integer iso;
    public Float exposureTime;
}
