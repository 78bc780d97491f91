/*
 * Serializable pair of width and height exposed only through getters. With no setters or
 * constructor, both read 0 unless deserialization fills them in.
 */
package app.model2;

import java.io.Serializable;

import logging.Logger2;
import logging.LoggerFactory;

public class SizeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger2 LOGGER = LoggerFactory.getLogger(SizeInfo.class);
    private int width;
    private int height;

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

}
