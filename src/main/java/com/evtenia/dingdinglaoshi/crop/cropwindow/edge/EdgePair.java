/*
 * Mutable pair of crop edges; CropHandle swaps which one is primary.
 */
package com.evtenia.dingdinglaoshi.crop.cropwindow.edge;

public class EdgePair
{

    public Edge primary;

    public Edge secondary;

    public EdgePair(Edge primary, Edge secondary)
    {
        this.primary = primary;
        this.secondary = secondary;
    }
}
