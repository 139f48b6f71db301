package com.sun.lwuit;

import com.sun.lwuit.animations.Animation;
import com.sun.lwuit.impl.ImplementationFactory;
import com.sun.lwuit.impl.LWUITImplementation;

import java.util.Vector;

/**
 * The toolkit's hub: it owns the port (LWUITImplementation) and the UI thread (EDT). Input from
 * the port is queued and handed to the current form on the EDT; repaints and animation ticks of
 * the current form run there too.
 *
 * Form.show() calls setCurrent(form); Component.repaint() calls repaint(Animation) and
 * repaint(int, int, int, int); Form.registerAnimated/deregisterAnimated call
 * registerAnimated(Form, Animation)/deregisterAnimated(Form, Animation).
 */
public class Display {

    /**
     * Game actions, the J2ME values (Button treats 8 as fire).
     */
    public static final int GAME_UP = 1;
    public static final int GAME_LEFT = 2;
    public static final int GAME_RIGHT = 5;
    public static final int GAME_DOWN = 6;
    public static final int GAME_FIRE = 8;

    /**
     * Key codes the Android view sends (see dalranor.impl.AndroidView).
     */
    public static final int KEY_LEFT = -23446;
    public static final int KEY_RIGHT = -23447;
    public static final int KEY_UP = -23448;
    public static final int KEY_DOWN = -23449;
    public static final int KEY_FIRE = -23450;
    public static final int KEY_BACK = -23452;
    public static final int KEY_DELETE = -23453;
    public static final int KEY_CLEAR = -23454;
    public static final int KEY_SEARCH = -23455;
    public static final int KEY_CALL = -23456;
    public static final int KEY_VOLUME_UP = -23457;
    public static final int KEY_VOLUME_DOWN = -23458;
    public static final int KEY_MUTE = -23459;

    /**
     * Time between two animation ticks, in milliseconds.
     */
    private static final int FRAME_TIME = 30;

    /**
     * Drags older than this are left out of the drag speed, in milliseconds.
     */
    private static final int DRAG_SPEED_WINDOW = 150;

    private static final Display s_instance = new Display();

    private static boolean s_edtExceptionDialog;

    private LWUITImplementation m_impl;
    private ImplementationFactory m_factory;
    private Thread m_edt;
    private boolean m_running;

    /**
     * Runnables waiting for the EDT; guarded by m_lock, which the EDT waits on.
     */
    private final Object m_lock = new Object();
    private Vector m_pending = new Vector();

    private volatile Form m_current;

    /**
     * Registered animations and the form each belongs to, at the same index.
     */
    private final Vector m_animations = new Vector();
    private final Vector m_animationForms = new Vector();

    /**
     * Dirty state: the union of the areas to repaint (m_dirtyW < 0 means none) and the
     * animations that are not components and paint themselves over the form.
     */
    private int m_dirtyX, m_dirtyY, m_dirtyW = -1, m_dirtyH;
    private final Vector m_paintAnimations = new Vector();

    private Graphics m_graphics;

    private TextArea m_editing;
    private boolean m_thirdSoftButton = true;

    /**
     * The last drag positions and times used for the drag speed, oldest first.
     */
    private boolean m_calcDragSpeed;
    private boolean m_dragSpeedY;
    private final int[] m_dragPos = new int[10];
    private final long[] m_dragTime = new long[10];
    private int m_dragCount;

    private Display() {
    }

    public static Display getInstance() {
        return s_instance;
    }

    /**
     * Creates the port through ImplementationFactory and starts the EDT. Later calls do nothing
     * unless another factory was installed since, which then replaces the port.
     * @param context handed to the port's init (the Android activity)
     */
    public static void init(Object context) {
        synchronized (s_instance.m_lock) {
            ImplementationFactory factory = ImplementationFactory.getInstance();
            if (s_instance.m_impl != null && factory == s_instance.m_factory) {
                return;
            }
            LWUITImplementation impl = factory.createImplementation();
            impl.init(context);
            s_instance.m_impl = impl;
            s_instance.m_factory = factory;
        }
        if (SystemFont.defaultFont == null) {
            SystemFont.defaultFont = new SystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        if (s_instance.m_edt == null) {
            s_instance.startEdt();
        }
    }

    /**
     * When set, EDT exceptions would be shown in a dialog; this toolkit only logs them.
     */
    public static void setEdtExceptionDialog(boolean show) {
        s_edtExceptionDialog = show;
    }

    public LWUITImplementation getImplementation() {
        return m_impl;
    }

    private void startEdt() {
        m_running = true;
        m_edt = new Thread(new Runnable() {
            public void run() {
                while (m_running) {
                    edtLoopIteration(true);
                }
            }
        }, "EDT");
        // The app's own threads decide when the process ends.
        m_edt.setDaemon(true);
        m_edt.start();
    }

    /**
     * Stops the EDT; queued work is dropped.
     */
    public void onExit() {
        synchronized (m_lock) {
            m_running = false;
            m_pending.removeAllElements();
            m_lock.notifyAll();
        }
    }

    /**
     * One pass of the EDT: runs the queued runnables, ticks the animations of the current form
     * and paints what is dirty. With wait set it first waits for work, or for the next tick
     * while animations are registered.
     */
    private void edtLoopIteration(boolean wait) {
        Vector pending;
        synchronized (m_lock) {
            if (wait && m_pending.isEmpty() && m_dirtyW < 0 && m_paintAnimations.isEmpty() && m_running) {
                try {
                    m_lock.wait(hasAnimations() ? FRAME_TIME : 0);
                } catch (InterruptedException e) {
                }
            }
            pending = m_pending;
            m_pending = new Vector();
        }
        for (int i = 0; i < pending.size(); i++) {
            runSafely((Runnable) pending.elementAt(i));
        }
        animateCurrent();
        paintDirty();
    }

    private boolean hasAnimations() {
        return m_current != null && m_animationForms.contains(m_current);
    }

    private void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            // The EDT survives a failing runnable.
            t.printStackTrace();
        }
    }

    public boolean isEdt() {
        return Thread.currentThread() == m_edt;
    }

    /**
     * Queues the runnable to run on the EDT after the ones queued before it.
     */
    public void callSerially(Runnable r) {
        synchronized (m_lock) {
            m_pending.addElement(r);
            m_lock.notifyAll();
        }
    }

    /**
     * Runs the runnable on the EDT and returns when it has run. On the EDT it runs at once.
     */
    public void callSeriallyAndWait(final Runnable r) {
        if (isEdt() || m_edt == null || !m_running) {
            r.run();
            return;
        }
        final boolean[] done = new boolean[1];
        callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0] && m_running) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the runnable on another thread and returns when it has finished. Called on the EDT,
     * the EDT keeps handling events, repaints and animations meanwhile.
     */
    public void invokeAndBlock(Runnable r) {
        if (!isEdt()) {
            r.run();
            return;
        }
        Thread t = new Thread(r, "invokeAndBlock");
        t.start();
        while (t.isAlive() && m_running) {
            edtLoopIteration(false);
            try {
                t.join(FRAME_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- current form and painting ----

    public Form getCurrent() {
        return m_current;
    }

    /**
     * Makes the form the current one; Form.show() calls this after laying itself out. The form
     * is current at once; it gets showNotify() and is painted on the EDT.
     */
    public void setCurrent(final Form form) {
        // a native edit of a field of another form ends (its editor would stay over this form)
        if (m_editing != null && m_editing.getComponentForm() != form) {
            m_impl.setShowVirtualKeyboard(false);
        }
        m_current = form;
        if (!isEdt() && m_edt != null) {
            callSerially(new Runnable() {
                public void run() {
                    notifyShown(form);
                }
            });
        } else {
            notifyShown(form);
        }
    }

    private void notifyShown(Form form) {
        if (form != null && form == m_current) {
            form.showNotify();
        }
        repaintCurrent();
    }

    /**
     * Repaints the whole current form.
     */
    public void repaintCurrent() {
        repaint(0, 0, getDisplayWidth(), getDisplayHeight());
    }

    /**
     * Queues a repaint of the animation: a component repaints its area of the form, another
     * animation paints itself over the form.
     */
    public void repaint(Animation a) {
        if (a instanceof Component) {
            Component c = (Component) a;
            repaint(c.getAbsoluteX(), c.getAbsoluteY(), c.getWidth(), c.getHeight());
            return;
        }
        synchronized (m_lock) {
            if (!m_paintAnimations.contains(a)) {
                m_paintAnimations.addElement(a);
            }
            m_lock.notifyAll();
        }
    }

    /**
     * Queues a repaint of the screen area, in absolute coordinates.
     */
    public void repaint(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        synchronized (m_lock) {
            if (m_dirtyW < 0) {
                m_dirtyX = x;
                m_dirtyY = y;
                m_dirtyW = width;
                m_dirtyH = height;
            } else {
                int x2 = Math.max(m_dirtyX + m_dirtyW, x + width);
                int y2 = Math.max(m_dirtyY + m_dirtyH, y + height);
                m_dirtyX = Math.min(m_dirtyX, x);
                m_dirtyY = Math.min(m_dirtyY, y);
                m_dirtyW = x2 - m_dirtyX;
                m_dirtyH = y2 - m_dirtyY;
            }
            m_lock.notifyAll();
        }
    }

    /**
     * Paints the dirty area of the current form into the screen buffer, then the overlay and
     * the self-painting animations, and flushes it.
     */
    private void paintDirty() {
        int x, y, w, h;
        Object[] animations;
        synchronized (m_lock) {
            x = m_dirtyX;
            y = m_dirtyY;
            w = m_dirtyW;
            h = m_dirtyH;
            m_dirtyW = -1;
            animations = new Object[m_paintAnimations.size()];
            m_paintAnimations.copyInto(animations);
            m_paintAnimations.removeAllElements();
        }
        Form form = m_current;
        if (form == null || m_impl == null || (w < 0 && animations.length == 0)) {
            return;
        }
        int screenW = getDisplayWidth();
        int screenH = getDisplayHeight();
        if (w < 0 || animations.length > 0) {
            x = 0;
            y = 0;
            w = screenW;
            h = screenH;
        }
        // what was marked for layout since (a dialog or layer set on the screen) is placed first
        form.layoutContainer();
        synchronized (m_impl.getDrawingLock()) {
            Graphics g = getGraphics();
            g.setClip(x, y, w, h);
            if (w > 0 && h > 0) {
                form.paintComponent(g);
            }
            g.setClip(0, 0, screenW, screenH);
            for (int i = 0; i < animations.length; i++) {
                ((Animation) animations[i]).paint(g);
            }
            int overlay = m_impl.m_overlayAlpha & 0xff;
            if (overlay != 0) {
                g.setClip(x, y, w, h);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH, (byte) overlay);
            }
        }
        m_impl.flushGraphics(x, y, w, h);
    }

    /**
     * The graphics of the screen buffer, translated to 0 and clipped to the screen.
     */
    private Graphics getGraphics() {
        Object nativeGraphics = m_impl.getNativeGraphics();
        if (m_graphics == null || m_graphics.getNativeGraphics() != nativeGraphics) {
            m_graphics = new Graphics(m_impl, nativeGraphics, getDisplayWidth(), getDisplayHeight());
        }
        m_graphics.translate(-m_graphics.getTranslateX(), -m_graphics.getTranslateY());
        return m_graphics;
    }

    // ---- animations ----

    /**
     * Registers an animation of the form; it is ticked while the form is current.
     */
    public void registerAnimated(Form form, Animation a) {
        synchronized (m_lock) {
            for (int i = 0; i < m_animations.size(); i++) {
                if (m_animations.elementAt(i) == a && m_animationForms.elementAt(i) == form) {
                    return;
                }
            }
            m_animations.addElement(a);
            m_animationForms.addElement(form);
            m_lock.notifyAll();
        }
    }

    public void deregisterAnimated(Form form, Animation a) {
        synchronized (m_lock) {
            for (int i = m_animations.size() - 1; i >= 0; i--) {
                if (m_animations.elementAt(i) == a && m_animationForms.elementAt(i) == form) {
                    m_animations.removeElementAt(i);
                    m_animationForms.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Calls animate() on every animation of the current form and repaints those that changed.
     */
    private void animateCurrent() {
        Form form = m_current;
        if (form == null) {
            return;
        }
        Object[] animations;
        synchronized (m_lock) {
            Vector list = new Vector();
            for (int i = 0; i < m_animations.size(); i++) {
                if (m_animationForms.elementAt(i) == form) {
                    list.addElement(m_animations.elementAt(i));
                }
            }
            animations = new Object[list.size()];
            list.copyInto(animations);
        }
        for (int i = 0; i < animations.length; i++) {
            Animation a = (Animation) animations[i];
            try {
                if (a.animate()) {
                    repaint(a);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // ---- screen ----

    public int getDisplayWidth() {
        return m_impl == null ? 0 : m_impl.getDisplayWidth();
    }

    public int getDisplayHeight() {
        return m_impl == null ? 0 : m_impl.getDisplayHeight();
    }

    /**
     * The width available to the form: the whole screen.
     */
    public int getDisplayWidth(Form form) {
        return getDisplayWidth();
    }

    public int getDisplayHeight(Form form) {
        return getDisplayHeight();
    }

    public int getFullScreenWidth() {
        return getDisplayWidth();
    }

    public int getFullScreenHeight() {
        return getDisplayHeight();
    }

    /**
     * The screen size changed: the current form lays out again and is repainted.
     */
    public void sizeChanged(final int width, final int height) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.sizeChanged(width, height);
                    repaintCurrent();
                }
            }
        });
    }

    /**
     * Keeps the screen from going idle; the Android screen has no idle timer of the toolkit's,
     * so there is nothing to reset.
     */
    public void resetDisplay() {
    }

    // ---- keys ----

    public void keyPressed(final int keyCode) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.keyPressed(keyCode);
                }
            }
        });
    }

    public void keyReleased(final int keyCode) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.keyReleased(keyCode);
                }
            }
        });
    }

    /**
     * The game action of a key code, or 0 when it has none.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_UP:
                return GAME_UP;
            case KEY_DOWN:
                return GAME_DOWN;
            case KEY_LEFT:
                return GAME_LEFT;
            case KEY_RIGHT:
                return GAME_RIGHT;
            case KEY_FIRE:
                return GAME_FIRE;
            default:
                return 0;
        }
    }

    /**
     * The key code of a game action, or 0 when none sends it.
     */
    public int getKeyCode(int gameAction) {
        switch (gameAction) {
            case GAME_UP:
                return KEY_UP;
            case GAME_DOWN:
                return KEY_DOWN;
            case GAME_LEFT:
                return KEY_LEFT;
            case GAME_RIGHT:
                return KEY_RIGHT;
            case GAME_FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    public int getCallKeyCode() {
        return KEY_CALL;
    }

    public int getMuteKeyCode() {
        return KEY_MUTE;
    }

    public int getVolumeUpKeyCode() {
        return KEY_VOLUME_UP;
    }

    public int getVolumeDownKeyCode() {
        return KEY_VOLUME_DOWN;
    }

    /**
     * Symbol input of the phone keypad; touch screens type symbols through the native editor.
     */
    public void activateSymbols() {
    }

    public void deactivateSymbols() {
    }

    public boolean isThirdSoftButton() {
        return m_thirdSoftButton;
    }

    public void setThirdSoftButton(boolean thirdSoftButton) {
        m_thirdSoftButton = thirdSoftButton;
    }

    // ---- pointer ----

    /**
     * The port reuses its arrays, so they are copied before the event is queued.
     */
    public void pointerPressed(int[] x, int[] y) {
        final int[] px = x.clone();
        final int[] py = y.clone();
        callSerially(new Runnable() {
            public void run() {
                m_dragCount = 0;
                Form form = m_current;
                if (form != null) {
                    form.pointerPressed(px, py);
                }
            }
        });
    }

    public void pointerReleased(int[] x, int[] y) {
        final int[] px = x.clone();
        final int[] py = y.clone();
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.pointerReleased(px, py);
                }
            }
        });
    }

    public void pointerDragged(int[] x, int[] y) {
        final int[] px = x.clone();
        final int[] py = y.clone();
        final long time = System.currentTimeMillis();
        callSerially(new Runnable() {
            public void run() {
                addDragSample(m_dragSpeedY ? py[0] : px[0], time);
                Form form = m_current;
                if (form != null) {
                    form.pointerDragged(px, py);
                }
            }
        });
    }

    /**
     * Starts or stops collecting drag positions along one axis for getLastDragSpeed.
     */
    public void setShouldCalcDragSpeed(boolean yAxis, boolean calc) {
        m_dragSpeedY = yAxis;
        m_calcDragSpeed = calc;
        m_dragCount = 0;
    }

    private void addDragSample(int pos, long time) {
        if (!m_calcDragSpeed) {
            return;
        }
        if (m_dragCount == m_dragPos.length) {
            System.arraycopy(m_dragPos, 1, m_dragPos, 0, m_dragCount - 1);
            System.arraycopy(m_dragTime, 1, m_dragTime, 0, m_dragCount - 1);
            m_dragCount--;
        }
        m_dragPos[m_dragCount] = pos;
        m_dragTime[m_dragCount] = time;
        m_dragCount++;
    }

    /**
     * The speed of the last drag along the axis, in pixels per millisecond, in the scroll
     * direction: a finger moving toward smaller coordinates gives a positive speed. Only the
     * drags of the last DRAG_SPEED_WINDOW milliseconds count; 0 when there are fewer than two.
     */
    public float getLastDragSpeed(boolean yAxis) {
        if (yAxis != m_dragSpeedY || m_dragCount < 2) {
            return 0;
        }
        int last = m_dragCount - 1;
        int first = last;
        while (first > 0 && m_dragTime[last] - m_dragTime[first - 1] <= DRAG_SPEED_WINDOW) {
            first--;
        }
        long time = m_dragTime[last] - m_dragTime[first];
        if (first == last || time <= 0) {
            return 0;
        }
        return (m_dragPos[first] - m_dragPos[last]) / (float) time;
    }

    // ---- gestures: positions as ints, factors and angles (radians) times 10,000,000 ----

    private static int gestureValue(float value) {
        return (int) (value * 10000000f);
    }

    public void scaleGestureStarted(final float x, final float y) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.scaleGestureStarted((int) x, (int) y);
                }
            }
        });
    }

    public void scaleGestureOccured(final float x, final float y, final float scaleX, final float scaleY) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.scaleGestureOccured((int) x, (int) y, gestureValue(scaleX), gestureValue(scaleY));
                }
            }
        });
    }

    public void scaleGestureCompleted(final float totalScaleX, final float totalScaleY) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.scaleGestureCompleted(gestureValue(totalScaleX), gestureValue(totalScaleY));
                }
            }
        });
    }

    public void rotateGestureStarted(final float x, final float y) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.rotateGestureStarted((int) x, (int) y);
                }
            }
        });
    }

    public void rotateGestureOccured(final float x, final float y, final float angle) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.rotateGestureOccured((int) x, (int) y, gestureValue(angle));
                }
            }
        });
    }

    public void rotateGestureCompleted(final float totalAngle) {
        callSerially(new Runnable() {
            public void run() {
                Form form = m_current;
                if (form != null) {
                    form.rotateGestureCompleted(gestureValue(totalAngle));
                }
            }
        });
    }

    // ---- native text editing ----

    /**
     * Starts a native edit of the text area. The port's blocking edit runs on its own thread;
     * the edited text is set on the EDT when it ends.
     */
    public void editString(final TextArea textArea) {
        if (m_impl == null || m_editing != null) {
            return;
        }
        m_editing = textArea;
        final int constraint = textArea.getConstraint();
        new Thread(new Runnable() {
            public void run() {
                String text = null;
                try {
                    text = m_impl.editString(textArea, constraint);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                final String result = text;
                callSerially(new Runnable() {
                    public void run() {
                        m_editing = null;
                        if (result != null && !result.equals(textArea.getText())) {
                            textArea.setText(result);
                        }
                        textArea.repaint();
                    }
                });
            }
        }, "edit").start();
    }

    /**
     * Opens the native editor on the text field, e.g. when a search bar is shown.
     */
    public void requestEdit(TextField textField) {
        editString(textField);
    }

    /**
     * True while the text area is edited natively; it then doesn't paint its text.
     */
    public boolean isEditing(TextArea textArea) {
        return textArea != null && m_editing == textArea;
    }
}
