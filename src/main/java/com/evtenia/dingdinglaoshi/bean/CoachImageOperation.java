/*
 * Mutable transform state for an image: rotation, scale and translation. A new instance, a copy of
 * null and reset() all give the identity values (degree 0, scale 1.0, no translation).
 * isNoOperation detects that identity state.
 */
package com.evtenia.dingdinglaoshi.bean;

public class CoachImageOperation {

    private int degree;//图片旋转的角度
    private double scale = 1.0;//图片缩放值
    private double translateX;//图片X方向的位移
    private double translateY;//图片Y方向的位移

    public CoachImageOperation() {
    }

    /**
     * 复制CoachImageOperation
     */
    public CoachImageOperation(CoachImageOperation operation) {
        // A null source leaves the field defaults, which are the identity values.
        if (operation != null) {
            this.degree = operation.degree;
            this.scale = operation.scale;
            this.translateX = operation.translateX;
            this.translateY = operation.translateY;
        }
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double translateX) {
        this.translateX = translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double translateY) {
        this.translateY = translateY;
    }

    /**
     * 复制CoachImageOperation
     */
    public void setOperation(CoachImageOperation operation) {
        // Null resets the fields to identity instead of leaving the old values in place.
        if (operation == null) {
            reset();
        } else {
            this.degree = operation.degree;
            this.scale = operation.scale;
            this.translateX = operation.translateX;
            this.translateY = operation.translateY;
        }
    }

    private void reset() {
        this.degree = 0;
        this.scale = 1.0;
        this.translateX = 0;
        this.translateY = 0;
    }

    public boolean isNoOperation() {
        // True only when all four values exactly equal the identity; scale 0.9999 or degree 360
        // both count as an operation.
        return !(degree != 0 || scale != 1.0 || translateX != 0 || translateY != 0);

    }
}
