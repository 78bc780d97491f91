/*
 * Serializable holder for a width, a height and an x/y position, each starting at -1.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import java.io.Serializable;

public class BitrateGraphPanelPosData implements Serializable {
    public int width  = -1;
    public int height = -1;
    public float x    = -1;
    public float y    = -1;
}
