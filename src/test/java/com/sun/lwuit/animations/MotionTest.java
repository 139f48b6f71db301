package com.sun.lwuit.animations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Motion values over time for the kinds the app creates. */
public class MotionTest {

    /** Starts the motion as if it had been started the given time ago. */
    private static void startAgo(Motion m, long millis) {
        m.start();
        m.m_startTime = System.currentTimeMillis() - millis;
    }

    @Test
    public void linearMovesAtConstantSpeedAndStopsAtTheDestination() {
        Motion m = Motion.createLinearMotion(100, 200, 1000);
        assertEquals(100, m.getValue()); // before start
        assertFalse(m.isFinished());
        startAgo(m, 0);
        assertEquals(100, m.getValue(), 2);
        startAgo(m, 250);
        assertEquals(125, m.getValue(), 2);
        assertFalse(m.isFinished());
        startAgo(m, 1500);
        assertEquals(200, m.getValue());
        assertTrue(m.isFinished());
    }

    @Test
    public void splineIsSlowAtTheEndsAndHalfwayInTheMiddle() {
        Motion m = Motion.createSplineMotion(100, 0, 1000);
        startAgo(m, 100);
        int early = m.getValue();
        // a linear motion would be at 90 by now
        assertTrue(early >= 95 && early < 100);
        startAgo(m, 500);
        assertEquals(50, m.getValue(), 2);
        startAgo(m, 1000);
        assertEquals(0, m.getValue());
        assertTrue(m.isFinished());
    }

    @Test
    public void frictionSlowsTheFlickDownToAStop() {
        // speed 0.12 px/ms slowed by 0.00006 px/ms^2 stops after 2000 ms, 120 px on
        Motion m = Motion.createFrictionMotion(100, 0.12f, 0.00006f);
        startAgo(m, 1000);
        // 100 + 0.12 * 1000 - 0.00003 * 1000^2
        assertEquals(190, m.getValue(), 2);
        assertFalse(m.isFinished());
        startAgo(m, 3000);
        assertEquals(220, m.getValue(), 1);
        assertTrue(m.isFinished());

        Motion back = Motion.createFrictionMotion(0, -0.06f, 0.00006f);
        startAgo(back, 1000);
        assertEquals(-30, back.getValue(), 1);
        assertTrue(back.isFinished());
    }
}
