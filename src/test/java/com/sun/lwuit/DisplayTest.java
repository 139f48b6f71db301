/*
 * Runs Display on TestImplementation, with no Android, and checks three behaviours of its event
 * thread (EDT). Work queued with callSerially runs in FIFO order, and callSeriallyAndWait blocks
 * the caller until that work is done. invokeAndBlock lets the EDT keep handling events while its
 * body waits. Key and scale input reaches the current form translated into game actions and
 * integer factors. All tests share one Display, set up once per class, so the current form and the
 * queue carry over from one test to the next.
 */
package com.sun.lwuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EDT runs queued work in order and hands input to the current form.
 */
public class DisplayTest {

    @BeforeClass
    public static void initDisplay() {
        // The factory must be installed before Display.init, which builds its implementation
        // through it.
        ImplementationFactory.setInstance(new ImplementationFactory() {
            public LWUITImplementation createImplementation() {
                return new TestImplementation();
            }
        });
        // The null context is accepted because TestImplementation.init ignores its argument.
        Display.init(null);
    }

    @Test
    public void callSeriallyRunsOnTheEdtInOrderAndAndWaitBlocksUntilDone() {
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        // A one-element array lets the anonymous Runnable hand a result back to the test thread.
        final boolean[] onEdt = new boolean[1];
        // The test runs on the JUnit thread, so this also proves the check is not always true.
        assertFalse(Display.getInstance().isEdt());
        for (int i = 0; i < 5; i++) {
            final int n = i;
            Display.getInstance().callSerially(new Runnable() {
                public void run() {
                    runs.add("s" + n);
                }
            });
        }
        // Because this call blocks until its Runnable has finished, and the five entries were
        // queued before it, the final list proves both the FIFO order and the wait.
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                onEdt[0] = Display.getInstance().isEdt();
                // A wait from the EDT itself runs at once instead of deadlocking.
                Display.getInstance().callSeriallyAndWait(new Runnable() {
                    public void run() {
                        runs.add("nested");
                    }
                });
                runs.add("wait");
            }
        });
        assertTrue(onEdt[0]);
        assertEquals("[s0, s1, s2, s3, s4, nested, wait]", runs.toString());
    }

    /**
     * If the EDT were blocked while the body waits, the queued countDown could never run and the
     * await would time out.
     */
    @Test
    public void invokeAndBlockKeepsTheEdtRunning() throws Exception {
        final boolean[] ranMeanwhile = new boolean[1];
        Display.getInstance().callSeriallyAndWait(new Runnable() {
            public void run() {
                Display.getInstance().invokeAndBlock(new Runnable() {
                    public void run() {
                        final CountDownLatch latch = new CountDownLatch(1);
                        Display.getInstance().callSerially(new Runnable() {
                            public void run() {
                                latch.countDown();
                            }
                        });
                        try {
                            // await returns false after 5 seconds rather than hanging the test,
                            // and an interrupt also leaves the flag false, so either case fails
                            // the assert.
                            ranMeanwhile[0] = latch.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                        }
                    }
                });
            }
        });
        assertTrue(ranMeanwhile[0]);
    }

    @Test
    public void inputReachesTheCurrentFormWithGameActionsAndScaledGestures() {
        final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
        Form form = new Form(false) {
            public void keyPressed(int keyCode) {
                keys.add("press " + Display.getInstance().getGameAction(keyCode));
            }
            public void keyReleased(int keyCode) {
                keys.add("release " + Display.getInstance().getGameAction(keyCode));
            }
            public void scaleGestureOccured(int x, int y, int scaleX, int scaleY) {
                keys.add("scale " + x + "," + y + "," + scaleX);
            }
        };
        Display display = Display.getInstance();
        display.setCurrent(form);
        // The test expects -23450 to map to game action 8, -23449 to 6, and the plain character
        // 'a' to 0.
        display.keyPressed(-23450);
        display.keyReleased(-23450);
        display.keyPressed(-23449);
        display.keyPressed('a');
        // Factors reach the form times 10,000,000.
        display.scaleGestureOccured(10.7f, 20f, 1.1f, 1.1f);
        // An empty wait drains the EDT queue, so the input posted above has reached the form
        // before the asserts read the list.
        display.callSeriallyAndWait(new Runnable() {
            public void run() {
            }
        });
        assertSame(form, display.getCurrent());
        assertEquals("[press 8, release 8, press 6, press 0, scale 10,20,11000000]", keys.toString());
        assertEquals(-23448, display.getKeyCode(Display.GAME_UP));
        // Mapping GAME_LEFT to a key code and back must give GAME_LEFT again.
        assertEquals(Display.GAME_LEFT, display.getGameAction(display.getKeyCode(Display.GAME_LEFT)));
    }
}
