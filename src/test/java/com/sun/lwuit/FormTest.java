/*
 * Pins down core component behaviour that the app's screens depend on. Each test builds its own
 * components and runs its body through onEdt, so the assertions execute on the event thread and a
 * failure there is rethrown on the JUnit thread. formWith lays out fixed-size children in a box so
 * that hit tests and focus moves have known geometry. FixedFont's 10-pixel glyphs turn text
 * wrapping into character counts. The Display is initialised once for the class over
 * TestImplementation.
 */
package com.sun.lwuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.geom.Dimension;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;
import com.sun.lwuit.layouts.BoxLayout;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens rest on: pointer events reach the component under the pointer, the
 * focus moves with the arrow keys, a shown form replaces the current one, scrolling stays in its
 * bounds, a text area wraps its text into rows. Display runs on the test port and each test
 * runs on its EDT, as the app's events do.
 */
public class FormTest {

    /**
     * Every glyph is 10 × 10 and draws nothing, so a row 100 pixels wide holds exactly 10
     * characters.
     */
    static class FixedFont extends Font {
        public int getHeight() {
            return 10;
        }

        public int charWidth(char ch) {
            return 10;
        }

        public void drawChar(Graphics g, char character, int x, int y) {
        }
    }

    /**
     * Counts how often the command fires, so the test can tell which button received the pointer.
     */
    static class CountingCommand extends Command {
        int m_fired;

        CountingCommand(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent evt) {
            m_fired++;
        }
    }

    @BeforeClass
    public static void initDisplay() {
        ImplementationFactory.setInstance(new ImplementationFactory() {
            public LWUITImplementation createImplementation() {
                return new TestImplementation();
            }
        });
        Display.init(null);
    }

    /**
     * Runs the test body on the EDT and rethrows its failure here
     */
    private static void onEdt(final Runnable body) {
        final Throwable[] failure = new Throwable[1];
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                try {
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /**
     * A form of the given size holding the components one below the other, each 100 x 20.
     */
    private static Form formWith(Component[] cmps) {
        // The size is fixed at 200 × 300 whatever the children need, and layoutContainer runs
        // before returning so that positions are set before any hit test.
        Form f = new Form(true);
        f.setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        for (int i = 0; i < cmps.length; i++) {
            cmps[i].setPreferredSize(new Dimension(100, 20));
            f.addComponent(cmps[i]);
        }
        f.setWidth(200);
        f.setHeight(300);
        f.layoutContainer();
        return f;
    }

    @Test
    public void pointerPressAndReleaseFireTheComponentUnderThePointer() {
        onEdt(new Runnable() {
            public void run() {
                CountingCommand cmd1 = new CountingCommand("first");
                CountingCommand cmd2 = new CountingCommand("second");
                Button b1 = new Button(cmd1);
                Button b2 = new Button(cmd2);
                final Object[] source = new Object[1];
                b2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        source[0] = evt.getSource();
                    }
                });
                Form f = formWith(new Component[] {b1, b2});

                // The point lies 5 pixels inside b2's top-left corner, which is well within its
                // 100 × 20 box.
                int x = b2.getAbsoluteX() + 5;
                int y = b2.getAbsoluteY() + 5;
                assertSame(b2, f.getComponentAt(x, y));
                // The array form passes one pointer, and the int form further down must behave the
                // same way.
                f.pointerPressed(new int[] {x}, new int[] {y});
                assertSame(b2, f.getDragged());
                assertSame(b2, f.getFocused());
                f.pointerReleased(new int[] {x}, new int[] {y});

                assertEquals(1, cmd2.m_fired);
                assertEquals(0, cmd1.m_fired);
                // with a command the listeners receive the command as the source
                assertSame(cmd2, source[0]);
                // The release clears the dragged component, so a later press starts fresh.
                assertNull(f.getDragged());

                // a press outside every component reaches nobody
                f.pointerPressed(199, 299);
                f.pointerReleased(199, 299);
                assertEquals(1, cmd2.m_fired);
                assertEquals(0, cmd1.m_fired);
            }
        });
    }

    @Test
    public void arrowKeysMoveTheFocusAlongTheFocusOrder() {
        onEdt(new Runnable() {
            public void run() {
                Button b1 = new Button("1");
                Button b2 = new Button("2");
                Button b3 = new Button("3");
                b3.setEnabled(false);
                Form f = formWith(new Component[] {b1, b2, b3});
                // Key codes come from Display's mapping, so the test does not depend on particular
                // port values.
                int down = Display.getInstance().getKeyCode(Display.GAME_DOWN);
                int up = Display.getInstance().getKeyCode(Display.GAME_UP);

                // The form is never shown, so nothing has focus yet, and the first down key lands
                // on b1.
                f.keyPressed(down);
                assertSame(b1, f.getFocused());
                f.keyPressed(down);
                assertSame(b2, f.getFocused());
                assertTrue(b2.hasFocus());
                assertFalse(b1.hasFocus());
                // the disabled button is not focusable: the focus stays on the last one
                f.keyPressed(down);
                assertSame(b2, f.getFocused());
                f.keyPressed(up);
                assertSame(b1, f.getFocused());

                // an explicit next focus wins over the order; removing the focused component clears it
                b1.setNextFocusDown(b3);
                b3.setEnabled(true);
                f.keyPressed(down);
                assertSame(b3, f.getFocused());
                // Removing the focused component leaves the form with no focus at all, rather than
                // moving the focus to b2.
                f.removeComponent(b3);
                assertNull(f.getFocused());
                assertFalse(b3.hasFocus());
            }
        });
    }

    @Test
    public void showMakesTheFormCurrentAndReplacesThePreviousOne() {
        onEdt(new Runnable() {
            public void run() {
                final int[] notified = new int[2];
                // Each form counts its own showNotify calls, to prove that a show notifies only
                // the form being shown, and only once.
                Form first = new Form("first") {
                    protected void showNotify() {
                        notified[0]++;
                    }
                };
                Form second = new Form("second") {
                    protected void showNotify() {
                        notified[1]++;
                    }
                };
                Button b = new Button("b");
                second.addComponent(b);

                first.show();
                assertSame(first, Display.getInstance().getCurrent());
                second.show();
                assertSame(second, Display.getInstance().getCurrent());
                assertEquals(1, notified[0]);
                assertEquals(1, notified[1]);
                // showing sets the components up and focuses the first focusable one
                assertTrue(b.isInitializedImpl());
                assertSame(b, second.getFocused());
            }
        });
    }

    @Test
    public void scrollingStaysWithinTheContent() {
        onEdt(new Runnable() {
            public void run() {
                Container list = new Container(new BoxLayout(BoxLayout.Y_AXIS));
                list.setScrollableY(true);
                Label[] rows = new Label[10];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new Label("row " + i);
                    // Margins and padding are zeroed so that the sizes are exact: 10 rows of 20
                    // pixels make 200 pixels of content in a 50-pixel view.
                    rows[i].getStyle().setMargin(0, 0, 0, 0);
                    rows[i].setPreferredSize(new Dimension(100, 20));
                    list.addComponent(rows[i]);
                }
                list.getStyle().setPadding(0, 0, 0, 0);
                list.setWidth(100);
                list.setHeight(50);
                list.layoutContainer();
                assertTrue(list.isScrollableY());
                assertEquals(200, list.getScrollDimension().getHeight());

                // The largest scroll is 200 − 50 = 150, so 1000 is clamped to 150 and −5 is
                // clamped to 0.
                list.setScrollY(1000);
                assertEquals(150, list.getScrollY());
                list.setScrollY(-5);
                assertEquals(0, list.getScrollY());

                // scrolling a row into view moves just enough, within the bounds
                list.scrollComponentToVisible(rows[5]);
                assertEquals(70, list.getScrollY());
                assertEquals(30, rows[5].getAbsoluteY());
                list.scrollComponentToVisible(rows[0]);
                assertEquals(0, list.getScrollY());
                // rows[9] ends at 200, so showing it needs 200 − 50 = 150, the largest scroll.
                list.scrollComponentToVisible(rows[9]);
                assertEquals(150, list.getScrollY());
            }
        });
    }

    @Test
    public void textAreaWrapsLongTextIntoRows() {
        onEdt(new Runnable() {
            public void run() {
                TextArea ta = new TextArea();
                ta.getStyle().setPadding(0, 0, 0, 0);
                ta.getStyle().setFont(new FixedFont());
                ta.setWidth(100);
                // 10 characters fit a row
                ta.setText("one two three fourfivesixseven\nend");
                assertEquals(5, ta.getLines());
                assertEquals("one two", ta.getTextAt(0));
                assertEquals("three", ta.getTextAt(1));
                // a word wider than the row is cut
                assertEquals("fourfivesi", ta.getTextAt(2));
                assertEquals("xseven", ta.getTextAt(3));
                assertEquals("end", ta.getTextAt(4));
                assertEquals(5, ta.getActualRows());

                // a wider area rewraps
                ta.setWidth(300);
                assertEquals(2, ta.getLines());
                assertEquals("one two three fourfivesixseven", ta.getTextAt(0));
            }
        });
    }
}
