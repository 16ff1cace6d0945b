/*
 * Split pane that can collapse one side against its edge and later restore it. contract saves the
 * divider position and both children's minimum sizes, clears the collapsing child's minimum size,
 * and moves the divider to 0 or to the far edge. expand puts the divider and the minimum sizes
 * back. expand relies on what contract saved: before the first contract, the saved positions are 0
 * and the saved sizes are null.
 */
package com.pelsavex;

import java.awt.Dimension;

import javax.swing.JSplitPane;

public class JSplitPaneEx extends JSplitPane {
    /**
     * Index 0 holds the divider location from the left/top edge; index 1 holds its distance from
     * the right/bottom edge.
     */
    private int[] lastDividerLocation = new int[2];
    private Dimension[] lastMinimumSize = new Dimension[2];
    private boolean expandDirection = false; // true: collapse the left/top
                                             // component, false: the
                                             // right/bottom one

    public void setExpandDirection(boolean direction) {
        expandDirection = direction;
    }

    public void expand() {
        if (super.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            if (expandDirection == true) {
                super.setDividerLocation(lastDividerLocation[0]);
            } else {
                // Restoring from the far edge keeps the right pane's width even if the split pane
                // was resized while collapsed. For example, width 800 with the divider at 600
                // saves 200, and after the pane grows to 1000 the divider returns to 800.
                super.setDividerLocation(super.getSize().width - lastDividerLocation[1]);
            }
            super.getLeftComponent().setMinimumSize(lastMinimumSize[0]);
            super.getRightComponent().setMinimumSize(lastMinimumSize[1]);
        } else if (super.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            if (expandDirection == true) {
                super.setDividerLocation(lastDividerLocation[0]);
            } else {
                super.setDividerLocation(super.getSize().height - lastDividerLocation[1]);
            }
            super.getTopComponent().setMinimumSize(lastMinimumSize[0]);
            super.getBottomComponent().setMinimumSize(lastMinimumSize[1]);
        }
    }

    public void contract() {
        // Taken before the divider moves, whatever the direction; expand uses only the entry for
        // the current direction.
        lastDividerLocation[0] = super.getDividerLocation();
        if (super.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            lastDividerLocation[1] = super.getSize().width - super.getDividerLocation();
            lastMinimumSize[0] = this.getLeftComponent().getMinimumSize();
            lastMinimumSize[1] = this.getRightComponent().getMinimumSize();
            if (expandDirection == true) {
                // A zero minimum size lets the divider reach the edge, since the split pane
                // otherwise keeps each child at least at its minimum size.
                super.getLeftComponent().setMinimumSize(new Dimension());
                super.setDividerLocation(0);
            } else {
                super.getRightComponent().setMinimumSize(new Dimension());
                super.setDividerLocation(super.getSize().width);
            }
        } else if (super.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            lastDividerLocation[1] = super.getSize().height - super.getDividerLocation();
            lastMinimumSize[0] = this.getTopComponent().getMinimumSize();
            lastMinimumSize[1] = this.getBottomComponent().getMinimumSize();
            if (expandDirection == true) {
                super.getTopComponent().setMinimumSize(new Dimension());
                super.setDividerLocation(0);
            } else {
                super.getBottomComponent().setMinimumSize(new Dimension());
                super.setDividerLocation(super.getSize().height);
            }
        }
    }
}
