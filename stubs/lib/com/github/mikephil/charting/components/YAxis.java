// Stand-in for MPAndroidChart's YAxis (no registry serves it), written from its callers: only the axis
// side that a data set is drawn against.
package com.github.mikephil.charting.components;

public class YAxis {
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
