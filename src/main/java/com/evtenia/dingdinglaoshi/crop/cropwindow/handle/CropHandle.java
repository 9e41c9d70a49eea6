/*
 * Base for a crop-window handle tied to one horizontal and one vertical Edge. A subclass's
 * updateCropWindow receives the touch point, the target aspect ratio, the image bounds and the
 * snap radius. adjustEdges moves the handle's edges freely, while getEdgePairForRatio first
 * decides which edge leads under a fixed ratio. Both work on one shared EdgePair, so the order set
 * by the ratio check stays in effect for later getEdgePair calls.
 */
package com.evtenia.dingdinglaoshi.crop.cropwindow.handle;

import android.graphics.Rect;

import com.evtenia.dingdinglaoshi.crop.cropwindow.edge.Edge;
import com.evtenia.dingdinglaoshi.crop.cropwindow.edge.EdgePair;
import com.evtenia.dingdinglaoshi.crop.util.AspectRatioUtil;

abstract class CropHandle
{


    private Edge horizontalEdge;


    private Edge verticalEdge;


    /**
     * Created once in the constructor and reordered in place by getEdgePairForRatio, never
     * replaced.
     */
    private EdgePair edgePair;

    CropHandle(final Edge horizontalEdge, final Edge verticalEdge)
    {
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
        this.edgePair = new EdgePair(horizontalEdge, verticalEdge);
    }




    abstract void updateCropWindow(float x,
                                   float y,
                                   float targetAspectRatio,
                                   Rect imageRect,
                                   float snapRadius);

    /**
     * Moves each non-null edge of the current pair toward the point. It passes the image rect and
     * snap radius on to Edge, with a fixed 1.0F as the last argument.
     */
    void adjustEdges(float x, float y, Rect imageRect, float snapRadius)
    {
        final EdgePair activeEdges = getEdgePair();

        final Edge primaryEdge = activeEdges.primary;
        final Edge secondaryEdge = activeEdges.secondary;

        if (primaryEdge != null)
        {
            primaryEdge.adjustCoordinate(x, y, imageRect, snapRadius, 1.0F);
        }
        if (secondaryEdge != null)
        {
            secondaryEdge.adjustCoordinate(x, y, imageRect, snapRadius, 1.0F);
        }
    }


    EdgePair getEdgePair()
    {
        return this.edgePair;
    }


    EdgePair getEdgePairForRatio(float x, float y, float targetAspectRatio)
    {
        // The vertical edge leads when the resulting ratio would be wider than the target
        final float potentialAspectRatio = calculateAspectRatio(x, y);
        if (potentialAspectRatio > targetAspectRatio)
        {
            this.edgePair.primary = verticalEdge;
            this.edgePair.secondary = horizontalEdge;
        }
        else
        {
            this.edgePair.primary = horizontalEdge;
            this.edgePair.secondary = verticalEdge;
        }
        return this.edgePair;
    }


    /**
     * Builds the rectangle the crop would have if this handle's edges moved to (x, y) and the
     * other edges stayed put. For example, a RIGHT/BOTTOM handle dragged to (300, 100), with LEFT
     * and TOP at 0, yields (0, 0, 300, 100).
     */
    private float calculateAspectRatio(float x, float y)
    {
        final float left = (this.verticalEdge == Edge.LEFT) ? x : Edge.LEFT.getCoordinate();
        final float top = (this.horizontalEdge == Edge.TOP) ? y : Edge.TOP.getCoordinate();
        final float right = (this.verticalEdge == Edge.RIGHT) ? x : Edge.RIGHT.getCoordinate();
        final float bottom = (this.horizontalEdge == Edge.BOTTOM) ? y : Edge.BOTTOM.getCoordinate();

        return AspectRatioUtil.calculateAspectRatio(left, top, right, bottom);
    }

}
