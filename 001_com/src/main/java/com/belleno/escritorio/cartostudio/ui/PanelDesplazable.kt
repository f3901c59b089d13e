/*
 * Defines a BorderLayout panel for a scroll pane that scrolls 20 pixels per unit step and 200 per
 * block step.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.Scrollable

private class PanelDesplazable(layout: BorderLayout) : JPanel(layout), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle?,
        orientation: Int,
        direction: Int
    ): Int = 20

    override fun getScrollableBlockIncrement(
        visibleRect: Rectangle?,
        orientation: Int,
        direction: Int
    ): Int = 200

    /**
     * Width follows the viewport and height does not, so the content stretches sideways and
     * scrolls only vertically.
     */
    override fun getScrollableTracksViewportWidth(): Boolean = true
    override fun getScrollableTracksViewportHeight(): Boolean = false
}
