package iu.ducret.MicrobeJ;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: the selected tab is white, the others take the panel background, all outlined in
 * the border colour; the content area has a single line on top.
 */
public class MicrobeJTabbedPaneUI extends BasicTabbedPaneUI {

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        g.setColor(isSelected ? Color.white : MJ.BACKGROUND);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        g.setColor(MJ.BORDER);
        // w - 1 and h - 1 keep the outline inside the tab's own bounds.
        g.drawRect(x, y, w - 1, h - 1);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    }

    @Override
    protected Insets getContentBorderInsets(int tabPlacement) {
        // Room only for the one-pixel line drawn by paintContentBorder.
        return new Insets(1, 0, 0, 0);
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        // The line sits just below the tab area, whose height counts every run of tabs.
        int y = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        g.setColor(MJ.BORDER);
        g.drawLine(0, y, tabPane.getWidth(), y);
    }
}
