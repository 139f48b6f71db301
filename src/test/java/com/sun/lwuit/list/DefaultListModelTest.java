/*
 * Logs each event a DefaultListModel sends, as type and index for data changes and as old>new for
 * selection moves, then compares the whole log after a series of edits. The comparison checks the
 * order of the events along with their values.
 */
package com.sun.lwuit.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.events.SelectionListener;
import org.junit.Test;

/** The list model tells its listeners of added and removed items and of the selection. */
public class DefaultListModelTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with an empty
     * log.
     */
    private final StringBuffer m_log = new StringBuffer();

    private DefaultListModel listenedModel(Object[] items) {
        DefaultListModel model = new DefaultListModel(items);
        model.addDataChangedListener(new DataChangedListener() {
            public void dataChanged(int type, int index) {
                // ADDED and REMOVED are the listener interface's constants, visible because the
                // anonymous class implements it; any other type is logged as chg.
                m_log.append(type == ADDED ? "add" : type == REMOVED ? "rem" : "chg").append(index).append(' ');
            }
        });
        model.addSelectionListener(new SelectionListener() {
            public void selectionChanged(int oldSelected, int newSelected) {
                m_log.append("sel").append(oldSelected).append('>').append(newSelected).append(' ');
            }
        });
        return model;
    }

    @Test
    public void addRemoveAndSelectionFireTheirEvents() {
        DefaultListModel model = listenedModel(new Object[] {"a", "b"});
        model.addItem("c");
        model.setSelectedIndex(2);
        model.setSelectedIndex(2); // unchanged: no event
        // removing before the selection keeps the same item selected
        model.removeItem(0);
        // The selection starts at 0, so selecting 2 logs sel0>2. Removing index 0 moves c down,
        // and the selection follows it to 1.
        assertEquals("add2 sel0>2 rem0 sel2>1 ", m_log.toString());
        assertEquals("c", model.getItemAt(model.getSelectedIndex()));
        assertEquals(2, model.getSize());
        assertNull(model.getItemAt(5));
    }

    @Test
    public void removingTheLastSelectedItemMovesTheSelectionBack() {
        DefaultListModel model = listenedModel(new Object[] {"a", "b"});
        model.setSelectedIndex(1);
        model.removeItem(1);
        assertEquals("sel0>1 rem1 sel1>0 ", m_log.toString());
    }

    @Test
    public void removeAllRemovesFromTheEnd() {
        DefaultListModel model = listenedModel(new Object[] {"a", "b"});
        model.removeAll();
        assertEquals("rem1 rem0 ", m_log.toString());
        assertEquals(0, model.getSize());
    }
}
