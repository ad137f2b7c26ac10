package com.sollario.reader_sdk.component.object.config;

/**
 * Corner radii of a rounded header background, used as pixel values by GradientDrawable.setCornerRadii.
 */
public class PSRadiusStyle {
    public int topLeft;
    public int topRight;
    public int bottomLeft;
    public int bottomRight;
}
