// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart v3, which no
// registry here serves). The app only switches it off, so this replacement carries no text and
// draws nothing.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
