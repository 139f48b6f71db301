package com.sun.lwuit.animations;

/**
 * A value that moves over time from a source towards a destination, used to drive
 * animations: the caller starts it and reads getValue() on each frame until
 * isFinished(). Linear moves at a constant speed, spline eases in and out, and
 * friction starts at a given speed and slows down to a stop (flick scrolling).
 */
public class Motion {
    private static final int LINEAR = 0;
    private static final int SPLINE = 1;
    private static final int FRICTION = 2;

    private int m_type;
    private int m_sourceValue;
    private int m_destinationValue;
    private int m_duration;
    /**
     * Speed in units per millisecond, for friction
     */
    private float m_initVelocity;
    /**
     * Slow down in units per square millisecond, for friction
     */
    private float m_friction;
    /**
     * Time of start(), or -1 before it
     */
    long m_startTime = -1;

    private Motion(int type, int sourceValue, int destinationValue, int duration) {
        m_type = type;
        m_sourceValue = sourceValue;
        m_destinationValue = destinationValue;
        m_duration = duration;
    }

    /**
     * Creates a motion moving at a constant speed
     * @param sourceValue the value at start
     * @param destinationValue the value at the end
     * @param duration the time it takes, in milliseconds
     * @return the new motion
     */
    public static Motion createLinearMotion(int sourceValue, int destinationValue, int duration) {
        return new Motion(LINEAR, sourceValue, destinationValue, duration);
    }

    /**
     * Creates a motion that starts slowly, speeds up and slows down again at the end
     * @param sourceValue the value at start
     * @param destinationValue the value at the end
     * @param duration the time it takes, in milliseconds
     * @return the new motion
     */
    public static Motion createSplineMotion(int sourceValue, int destinationValue, int duration) {
        return new Motion(SPLINE, sourceValue, destinationValue, duration);
    }

    /**
     * Creates a motion that starts at the given speed and slows down until it stops.
     * With speed 1.2 and friction 0.0006 it takes 2000 ms and moves 1200 units.
     * @param sourceValue the value at start
     * @param initVelocity the speed at start in units per millisecond; negative moves down
     * @param friction the slow down in units per square millisecond
     * @return the new motion
     */
    public static Motion createFrictionMotion(int sourceValue, float initVelocity, float friction) {
        int duration = (int) (Math.abs(initVelocity) / friction);
        float distance = initVelocity * duration / 2;
        Motion m = new Motion(FRICTION, sourceValue, sourceValue + (int) distance, duration);
        m.m_initVelocity = initVelocity;
        m.m_friction = friction;
        return m;
    }

    /**
     * Starts the motion; starting it again restarts it from the source value
     */
    public void start() {
        m_startTime = System.currentTimeMillis();
    }

    /**
     * Returns the value the motion starts from
     * @return the source value
     */
    public int getSourceValue() {
        return m_sourceValue;
    }

    /**
     * Returns the value for the time passed since start(); the source value before
     * start() and the destination value once finished
     * @return the current value
     */
    public int getValue() {
        if (m_startTime < 0) {
            return m_sourceValue;
        }
        long elapsed = System.currentTimeMillis() - m_startTime;
        if (elapsed >= m_duration) {
            return m_destinationValue;
        }
        float t = (float) elapsed / m_duration;
        float progress;
        switch (m_type) {
            case SPLINE:
                // slow at both ends, fastest in the middle
                progress = t * t * (3 - 2 * t);
                break;
            case FRICTION:
                float v = m_initVelocity;
                float f = v < 0 ? -m_friction : m_friction;
                return m_sourceValue + (int) (v * elapsed - f * elapsed * elapsed / 2);
            default:
                progress = t;
                break;
        }
        return m_sourceValue + Math.round((m_destinationValue - m_sourceValue) * progress);
    }

    /**
     * Returns true once the duration has passed since start()
     * @return whether the motion is finished
     */
    public boolean isFinished() {
        return m_startTime >= 0 && System.currentTimeMillis() - m_startTime >= m_duration;
    }
}
