package dalranor.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.lwuit.Display;
import com.lanvino.navigator.AndroidActivity;

/**
 * 
 * This view provides a custom view on which all LWUIT components are displayed on.
 * 
 */
public class AndroidView extends View
{

    /**
     * A static instance of the drawing view.
     */
    private static AndroidView sInstance = null;
    private static final ViewGroup.LayoutParams DEFAULT_LAYOUT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                                            ViewGroup.LayoutParams.FILL_PARENT);
    /**
     * Guards mDrawingBitmap and mDrawingCanvas. onDraw and the bitmap swap both synchronize on it,
     * and since it is public and static, other drawing code can hold it too.
     */
    public static Object mDrawingLock = new Object();

    /**
     * LWUIT key codes the Android key codes are translated to.
     */
    private static final int KEY_MUTE = -23459;
    private static final int KEY_CALL = -23456;
    private static final int KEY_SEARCH = -23455;
    private static final int KEY_CLEAR = -23454;
    private static final int KEY_DELETE = -23453;
    private static final int KEY_BACK = -23452;
    private static final int KEY_FIRE = -23450;
    private static final int KEY_DOWN = -23449;
    private static final int KEY_UP = -23448;
    private static final int KEY_RIGHT = -23447;
    private static final int KEY_LEFT = -23446;

    /**
     * The actual canvas that is used for drawing offscreen.
     */
    private Canvas mDrawingCanvas;

    /**
     * This is set if onTouchEvent will try to discover if multi touch is
     * supported, the first time.
     */
    private boolean mMultiTouchSupported = true;

    /**
     * The coordinates of the pointer events
     */
    private int[] mPointerEventX = new int[1];
    private int[] mPointerEventY = new int[1];

    /**
     * The width of the drawing bitmap that will hold the current LWUIT screen
     */
    private int mWidth = 1;

    /**
     * The height of the drawing bitmap that will hold the current LWUIT screen
     */
    private int mHeight = 1;

    /**
     * The bitmap representing the current LWUIT screen.
     */
    private Bitmap mDrawingBitmap = null;

    /**
     * The implementation that contains the drawing code.
     */
    private AndroidGraphics mGraphics = null;

    /**
     * The implementation that this delegates all calls to for rendering.
     */
    private AndroidImplementation mImplementation = null;

    /**
     * Keep track of whether fire was pressed or released.
     */
    private boolean mFireKeyDown = false;

    private boolean mSurfaceValid = true;
    private MultiTouchGestureDetector mGestureDetector = null;
    private final KeyCharacterMap keyCharacterMap;

    /***
     * Create the view.
     * 
     * @param context
     *            Context for this view.
     */
    private AndroidView( Activity context )
    {
        super( context );

        // Display must already be initialized with an AndroidImplementation, otherwise this cast
        // fails.
        mImplementation = (AndroidImplementation) Display.getInstance().getImplementation();

        // Set some size properties
        setLayoutParams( DEFAULT_LAYOUT );
        // The view must be focusable to receive key events at all.
        setFocusable( true );
        setFocusableInTouchMode( true );
        setEnabled( true );

        // Specify if this view is clickable and if the long click event is triggered by the view
        setClickable( true );
        setLongClickable( false );

        // Set some key properties
        setWillNotCacheDrawing( false );
        setDrawingCacheEnabled( false );

        // The graphics object starts without a canvas and gets one when the first real size change
        // allocates the bitmap.
        mGraphics = new AndroidGraphics( mImplementation, null );

        keyCharacterMap = KeyCharacterMap.load( KeyCharacterMap.BUILT_IN_KEYBOARD );
    }

    public static AndroidView createInstance( Activity context )
    {
        if( sInstance == null )
        {
            // Only the first call creates the view; later calls ignore their context and return
            // the same instance.
            sInstance = new AndroidView( context );
        }
        return sInstance;
    }

    /**
     * Check the new width/height against the old width/height to ascertain what
     * has changed. A new bitmap is allocated for every real size change.
     * When the changed dimensions are known we notify the Display class that
     * the size has changed.
     */
    @Override
    protected void onSizeChanged( int width, int height, int oldw, int oldh )
    {
        Log.d( "AndroidView", "onSizeChanged width=" + width + ", height=" + height );

        boolean realSizeChanged = false;

        Configuration config = getResources().getConfiguration();
        
        // Only a change along the axis that differs between orientations counts. In portrait a
        // height-only change, such as 480x800 becoming 480x500, keeps the current bitmap and
        // stored size. Any other orientation value never counts. The initial 1x1 size makes the
        // first layout count.
        if( ( ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) && ( height != mHeight ) ) ||
            ( ( config.orientation == Configuration.ORIENTATION_PORTRAIT ) && ( width != mWidth ) ) )
        {
            realSizeChanged = true;

            // end the in-place editing before the layout changes
            if( mImplementation.editInProgress() )
            {
                InPlaceEditView.endEdit();
            }
        }

        if( realSizeChanged == true )
        {
            try
            {
                // create a new bitmap with a buffer of the right size
                initializeDrawingBitmap( width, height );

                // The stored size is only updated after the bitmap step returns, so an exception
                // keeps the old size and the next size change is compared against it.
                mWidth = mDrawingBitmap.getWidth();
                mHeight = mDrawingBitmap.getHeight();

                // inform LWUIT of the size of the bitmap actually in use
                Display.getInstance().sizeChanged( mWidth, mHeight );

            }
            catch( Throwable e )
            {
                Log.e( "AndroidView", e.toString() + " " + Log.getStackTraceString( e ) );
            }
        }
    }

    /*
     * Draws the offscreen bitmap that LWUIT renders into onto the view canvas.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
        // Holding the lock keeps a size change from replacing the bitmap while it is copied.
        synchronized( mDrawingLock )
        {
            canvas.drawBitmap( mDrawingBitmap, 0, 0, null );
        }

    }

    /**
     * Initialize the bitmap onto which LWUIT is drawn
     * 
     * @param width
     *            Required size of the buffer
     * @param height
     *            Required size of the buffer
     */
    private void initializeDrawingBitmap( int width, int height )
    {
        // Bitmap, canvas and graphics target are swapped under the lock onDraw uses, so a draw
        // never sees a half-replaced buffer.
        synchronized( mDrawingLock )
        {
            mDrawingBitmap = createBitmapSafely( width, height );
            mDrawingCanvas = new Canvas( mDrawingBitmap );
            mGraphics.setCanvas( mDrawingCanvas );
        }
    }

    /**
     * Create the bitmap to use as drawing surface. If unable to do it the
     * first time, do a thorough GC and try again.
     * 
     * @param width Required bitmap width.
     * @param height  Required bitmap height.
     * @return The requested bitmap, or the current bitmap in case of problems.
     */
    private Bitmap createBitmapSafely( int width, int height )
    {
        // ARGB_8888 is more memory consuming but supports transparency
        Bitmap.Config bitmapConfing = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;

        // Throwable is caught so that an OutOfMemoryError from a large ARGB_8888 bitmap leads to a
        // retry instead of aborting the size change.
        try
        {
            Log.d( "AndroidView", "createBitmapSafely: Trying to create a " + width + "x" + height + " bitmap" );
            bitmap = Bitmap.createBitmap( width, height, bitmapConfing );
        }
        catch( Throwable e )
        {
            Log.e( "AndroidView", "createBitmapSafely: Attempt 1 failed " + e.toString() );
            // Do a full GC and try again.
            try
            {
                // The collection requests give old bitmaps a chance to be freed before the single
                // retry.
                System.gc();
                System.gc();
                bitmap = Bitmap.createBitmap( width, height, bitmapConfing );
                Log.d( "AndroidView", "createBitmapSafely: GC Saved the day!" );
            }
            catch( Throwable e2 )
            {
                Log.e( "AndroidView", "createBitmapSafely: Attempt 2 failed " + e2.toString() );
                // recover by using the already allocated bitmap instead.
                bitmap = mDrawingBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Indicate if the view is ready to draw, eg if it has a valid
     * Surface to draw onto.
     * 
     * @return True if everything is fine, false otherwise.
     */
    public boolean  isReadyToDraw()
    {
        return mSurfaceValid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onWindowVisibilityChanged(int)
     * Overriding this member is necessary in order to get indication whether the screen
     * allocated for the canvas is hidden or whether it should be visible
     */
    @Override
    protected void onWindowVisibilityChanged( int visibility )
    {
        super.onWindowVisibilityChanged( visibility );

        // Only notify when a form is shown
        if( mImplementation.getCurrentForm() != null )
        {
            // Pass it on by making use of the public methods
            if( visibility == View.VISIBLE )
            {
                mImplementation.showNotifyPublic();
            }
            else
            {
                mImplementation.hideNotifyPublic();
            }
        }
    }

    /**
     * Flush the internal drawing buffer onto the view canvas.
     */
    public void flushGraphics()
    {
        // postInvalidate may be called from any thread; the copy happens later in onDraw on the UI
        // thread.
        postInvalidate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.KeyEvent.Callback#onKeyMultiple(int, int,
     * android.view.KeyEvent)
     * 
     * Multiple key events are consumed and ignored.
     */
    @Override
    public boolean onKeyMultiple( int keyCode, int repeatCount, KeyEvent event )
    {
        // Returning true consumes multiple-key events, so they reach neither LWUIT nor Android.
        return true;
    }

    /**
     * Translate key press events from Android to LWUIT.
     * 
     * @param keyCode
     *            The keycode of the key that was pressed.
     * 
     * @return
     *         true if the key event was handled; false for the menu and
     *         volume keys so that Android handles them.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Returning false for the menu and volume keys lets Android handle them. Every other key
        // reports handled whether or not LWUIT uses it.
        boolean propagate = true;

        switch( keyCode )
        {
            // propagate these keys
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                propagate = false;
            }
            break;

            default:
            {
                onKeyUpDown( true, keyCode, event );
            }
        }

        return propagate;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        boolean propagate;

        switch( keyCode )
        {
            // propagate these keys
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                propagate = false;
            }
            break;
            default:
                // Same split as onKeyDown, so a key's press and release are routed the same way.
                propagate = true;
                onKeyUpDown( false, keyCode, event );
        }

        return propagate;
    }

    /**
     * Translate the android keycode to the corresponding LWUIT key codes,
     * as fast as possible
     * @param keyCode
     * @return LWUIT keycode, or the given keycode if it needs no translation.
     */
    private final int internalKeyCodeTranslate( int keyCode )
    {
        // Codes not listed are returned unchanged. Android key codes are non-negative, so they
        // never collide with the negative LWUIT codes that onKeyUpDown switches on.
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                keyCode = KEY_BACK;
                break;

            case KeyEvent.KEYCODE_CALL:
                keyCode = KEY_CALL;
                break;

            // Deal with the arrow keys:
            case KeyEvent.KEYCODE_DPAD_UP:
                keyCode = KEY_UP;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCode = KEY_DOWN;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCode = KEY_LEFT;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCode = KEY_RIGHT;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyCode = KEY_FIRE;
                break;

            case KeyEvent.KEYCODE_CLEAR:
                keyCode = KEY_CLEAR;
                break;

            case KeyEvent.KEYCODE_ENTER:
                keyCode = KEY_FIRE;
                break;

            case KeyEvent.KEYCODE_DEL:
                keyCode = KEY_DELETE;
                break;

            case KeyEvent.KEYCODE_SEARCH:
                keyCode = KEY_SEARCH;
                break;

            case KeyEvent.KEYCODE_MUTE:
                keyCode = KEY_MUTE;
                break;

            default:
                break;
        }

        return keyCode;
    }

    /**
     * Handle KeyDown or KeyUp event so that internal states are kept
     * @param pressed
     *            true if this is a key press event, false if this is a key release event
     * @param keyCode
     *            KeyCode of the pressed/released key.
     * @param event
     *            KeyEvent object
     */
    public static final void onKeyUpDown( boolean pressed, int keyCode, KeyEvent event )
    {
        // Events arriving before the view exists are dropped. Repeats are dropped too, so holding
        // a key yields a single press and release.
        if( ( sInstance != null ) && ( event.getRepeatCount() <= 0 ) )//ignore the event if this is repeat count
        {
            // Only raise events when a form is shown
            if( sInstance.mImplementation.getCurrentForm() != null )
            {
                keyCode = sInstance.internalKeyCodeTranslate( keyCode );

                // Remember the fire key state; directional keys are ignored while fire is held
                if( keyCode == KEY_FIRE )
                {
                    sInstance.mFireKeyDown = pressed;
                }
                else if( ( ( keyCode == KEY_DOWN ) ||
                           ( keyCode == KEY_UP ) ||
                           ( keyCode == KEY_LEFT ) ||
                           ( keyCode == KEY_RIGHT ) ) &&
                         sInstance.mFireKeyDown )
                {
                    return;
                }

                // Fire events:
                switch( keyCode )
                {
                    case KEY_MUTE:
                    case KEY_CALL:
                    case KEY_SEARCH:
                    case KEY_CLEAR:
                    case KEY_DELETE:
                    case KEY_BACK:
                    case KEY_FIRE:
                    case KEY_DOWN:
                    case KEY_UP:
                    case KEY_RIGHT:
                    case KEY_LEFT:
                        // Translated keys are passed on with their LWUIT key codes
                        if( pressed )
                        {
                            Display.getInstance().keyPressed( keyCode );
                        }
                        else
                        {
                            Display.getInstance().keyReleased( keyCode );
                        }
                        break;
                    // Modifier keys send nothing themselves; their state reaches the next
                    // character through the meta flags.
                    case KeyEvent.KEYCODE_ALT_LEFT:
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    case KeyEvent.KEYCODE_SYM:
                        // Ignore...
                        break;

                    // Untranslated keys are sent only on press, as an immediate press and release
                    // of the character the built-in key map gives for the current meta state.
                    // Their key-up sends nothing.
                    default:
                        // Anything else is fed directly into the LWUIT:
                        if( pressed )
                        {
                            // Despite its name this holds meta-state flags, not a character.
                            int unicode = 0;
                            if( event.isShiftPressed() )
                            {
                                unicode |= KeyEvent.META_SHIFT_ON;
                            }
                            if( event.isAltPressed() )
                            {
                                unicode |= KeyEvent.META_ALT_ON;
                            }
                            if( event.isSymPressed() )
                            {
                                unicode |= KeyEvent.META_SYM_ON;
                            }

                            // A key with no character for this meta state gives 0, which is still
                            // sent.
                            int nextchar = sInstance.keyCharacterMap.get( keyCode, unicode );
                            Display.getInstance().keyPressed( nextchar );
                            Display.getInstance().keyReleased( nextchar );
                        }
                }
            }
        }
    }

    /**
     * Pass of the touch event to LWUIT for processing
     * 
     * @param event
     *            The motion event
     * 
     * @return Always true so that future touch events are also gotten.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // With no current form touches are dropped, but true is still returned so further events
        // keep arriving.
        if( mImplementation.getCurrentForm() != null )
        {
            // getAction() keeps the pointer index bits for secondary pointers. Their down and up
            // actions therefore match none of the cases below and are not passed on as presses or
            // releases.
            int typeMask = event.getAction();

            // Try multi touch first; fall back to single touch if it fails
            if( mMultiTouchSupported )
            {
                try
                {
                    // Called with null arrays only to obtain the pointer count; the arrays are
                    // reallocated only when that count changes.
                    int pointerCount = AndroidUtils20.fillTouchEvents( event, null, null );
                    if( pointerCount != mPointerEventX.length )
                    {
                        mPointerEventX = new int[pointerCount];
                        mPointerEventY = new int[pointerCount];
                    }
                    AndroidUtils20.fillTouchEvents( event, mPointerEventX, mPointerEventY );

                    // Created lazily on the first multi-touch event, using the activity's context
                    // rather than this view's constructor argument.
                    if( mGestureDetector == null )
                    {
                        Activity activity = AndroidActivity.getActivity();
                        Context context = ( (AndroidActivity) activity ).getContext();
                        mGestureDetector = new MultiTouchGestureDetector( context, new MultiTouchGestureListener() );
                    }
                    try
                    {
                        mGestureDetector.onTouchEvent( event );
                    }
                    catch( Throwable t )
                    {
                        t.printStackTrace();
                    }
                }
                catch( Throwable e )
                {
                    // The first failure turns multi-touch off for the lifetime of this view, and
                    // later events use only the first pointer. Errors inside the gesture detector
                    // are caught separately and do not do this.
                    mMultiTouchSupported = false;
                }
            }

            if( !mMultiTouchSupported )
            {
                // Only the first entry is written here; the arrays keep the length set by the last
                // multi-touch event.
                mPointerEventX[0] = (int) ( event.getX() );
                mPointerEventY[0] = (int) ( event.getY() );
            }

            switch( typeMask )
            {
                case MotionEvent.ACTION_DOWN:
                    mImplementation.pointerPressed( mPointerEventX, mPointerEventY );
                    break;
                case MotionEvent.ACTION_UP:
                    mImplementation.pointerReleased( mPointerEventX, mPointerEventY );
                    break;
                case MotionEvent.ACTION_MOVE:
                    mImplementation.pointerDragged( mPointerEventX, mPointerEventY );
                    break;
            }
        }

        return true;
    }

    public AndroidGraphics getGraphics()
    {
        return mGraphics;
    }

    /**
     * @return The height of the computed LWUIT 'screen'
     * 
     */
    public int getViewHeight()
    {
        return mHeight;
    }

    /**
     * @return The width of the computed LWUIT 'screen'
     */
    public int getViewWidth()
    {
        return mWidth;
    }

    /**
     * Passes multi touch scale and rotate gestures on to LWUIT.
     */
    private class MultiTouchGestureListener implements MultiTouchGestureDetector.OnMultiTouchGestureListener
    {
        // A gesture only starts once its scale or rotation exceeds these thresholds
        private final double SCALE_BEGIN_TRESHHOLD = 0.07; //7%
        /**
         * 7 degrees is about 0.122 radians, so the angle must leave the range -0.122..0.122 to
         * start a rotate.
         */
        private final double ROTATE_BEGIN_TRESHHOLD = Math.toRadians( 7 );

        private int STATE_UNKNOWN = 0;
        private int STATE_SCALE = 1;
        private int STATE_ROTATE = 2;

        private int mState = STATE_UNKNOWN;

        private float mTotalScale = 1.0f;
        private float mTotalRotate = 0.0f;

        public boolean onMultiTouchGestureBegin( MultiTouchGestureDetector detector )
        {
            // reset the state and the totals for the new gesture
            mState = STATE_UNKNOWN;
            // Totals restart at their identity values: scale 1, rotation 0.
            mTotalScale = 1;
            mTotalRotate = 0;
            return true;
        }

        public boolean onMultiTouchGesture( MultiTouchGestureDetector detector )
        {
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            float focusScale = detector.getScaleFactor();
            float rotateAngle = detector.getRotateAngle();

            // The first event that passes a threshold decides whether the whole gesture is a scale
            // or a rotate. Scale is checked first, so it wins when both pass. That event only
            // starts the gesture; its factor or angle is not added to the totals.
            if( mState == STATE_UNKNOWN )
            {
                // With a 0.07 threshold the factor must be above 1.07 or below 0.93.
                boolean scaleNeeded = ( ( focusScale > ( 1 + SCALE_BEGIN_TRESHHOLD ) ) ||
                                        ( focusScale < ( 1 - SCALE_BEGIN_TRESHHOLD ) ) );

                if( scaleNeeded )
                {
                    mState = STATE_SCALE;
                    Display.getInstance().scaleGestureStarted( focusX, focusY );
                }
                else if( ( rotateAngle > ROTATE_BEGIN_TRESHHOLD ) || ( rotateAngle < -ROTATE_BEGIN_TRESHHOLD ) )
                {
                    mState = STATE_ROTATE;
                    Display.getInstance().rotateGestureStarted( focusX, focusY );

                }
                else
                {
                    return false;
                }
            }
            else if( mState == STATE_SCALE )
            {

                // Per-event factors multiply, so 1.1 followed by 1.2 gives a total of 1.32.
                mTotalScale *= focusScale;
                // The same factor is passed for both axes.
                Display.getInstance().scaleGestureOccured( focusX, focusY, focusScale, focusScale );
            }
            else
            {
                // The rotation total is the sum of the per-event angles, in radians like the
                // threshold.
                mTotalRotate += rotateAngle;
                Display.getInstance().rotateGestureOccured( focusX, focusY, rotateAngle );
            }

            return true;
        }

        public void onMultiTouchGestureEnd( MultiTouchGestureDetector detector )
        {
            // A gesture that never passed a threshold ends without any completion call.
            if( mState == STATE_SCALE )
            {
                Display.getInstance().scaleGestureCompleted( mTotalScale, mTotalScale );
            }
            else if( mState == STATE_ROTATE )
            {
                Display.getInstance().rotateGestureCompleted( mTotalRotate );
            }
        }
    }
}
