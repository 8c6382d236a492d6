// Stand-in for MPAndroidChart, which no registry here serves: the chart's x axis.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
