/*
 * Shows a button in every cell of one table column and turns a click into an Action call. The
 * constructor installs the same instance as the column's renderer and editor. A click ends editing
 * and then calls the Action.
 */
package com.pelsavex;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Draws a button in one column of a table. A click fires the Action with the table as source and
 * the clicked model row as the action command; the column's cells must be editable.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
    /**
     * Painting uses its own button, so stamping the other cells never changes the live editor
     * button.
     */
    private final JButton renderButton = new JButton();
    private final JButton editButton = new JButton();
    private Object editorValue;

    public ButtonColumn(JTable table, Action action, int column) {
        editButton.setFocusPainted(false);
        editButton.addActionListener(e -> {
            // The row is read before editing stops, because stopping clears the editing row; the
            // conversion maps a sorted view row back to the model row.
            int row = table.convertRowIndexToModel(table.getEditingRow());
            // The table writes getCellEditorValue back into the cell, which is the value it handed
            // in, so the model keeps the same value.
            fireEditingStopped();
            action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
        });
        TableColumn tableColumn = table.getColumnModel().getColumn(column);
        tableColumn.setCellRenderer(this);
        tableColumn.setCellEditor(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        renderButton.setText(value == null ? "" : value.toString());
        return renderButton;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Kept so the cell gets the same value back when editing stops.
        editorValue = value;
        editButton.setText(value == null ? "" : value.toString());
        return editButton;
    }

    @Override
    public Object getCellEditorValue() {
        return editorValue;
    }
}
