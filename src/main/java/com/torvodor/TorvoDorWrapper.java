package com.torvodor;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

/** 
 * Wraps the TorvoDor class and makes all callbacks asynchronous. 
 */
public class TorvoDorWrapper extends Thread implements TorvoDorClient {
  private Context context;                              // Context passed on Start
  private SurfaceHolder surface;                        // Preview surface
  private TorvoDorAsyncClient client;                    // A reference to the asynchronous client
  private boolean autoStart;                            // Flag passed on to TorvoDor.Start
  private TorvoDor torvoDor = new TorvoDor();              // TorvoDor instance
  private volatile Handler workerHandler;               // A handler to the worker thread messages
  private final static int StopMsg                      = 70001;
  private final static int LocationMsg                  = 70002;
  private final static int StartedMsg                   = 70003;
  private final static int StoppedMsg                   = 70004;
  private final static int BlockedViewMsg               = 70005;
  private final static int ForwardCollisionAlertOnMsg   = 70006;
  private final static int ForwardCollisionAlertOffMsg  = 70007;
  private final static int HeadwayDistanceAlertMsg      = 70008;
  private final static int LaneDepartureAlertMsg        = 70009;
  private final static int DetectionMsg                 = 70010;
  private final static int DeviceTiltedMsg              = 70011;
  private final static int DeviceLeveledMsg             = 70012;
  
  // --------------------------------------------------------------------------------------------------------------------------
  // Public Interface
  // --------------------------------------------------------------------------------------------------------------------------
  
  /** 
   * Starts the TorvoDor module.
   * 
   * @param client an asynchronous callback interface provider
   * @param context the activity context
   * @param surface the surface passed on to the module for the camera preview
   * @param autoStart start flag passed on to the module
   */
  public void Start(TorvoDorAsyncClient client, Context context, SurfaceHolder surface, boolean autoStart) {
    this.client = client;
    this.context = context;
    this.surface = surface;
    this.autoStart = autoStart;
    start();
  }
  
  /** 
   * Stops the TorvoDor module.
   * 
   * @param timeout the maximum time (in milliseconds) the caller will wait for the module's completion 
   * @return whether the stop request was delivered to the worker thread
   */
  public boolean Stop(long timeout) {
    boolean result = false;
    if (workerHandler != null) {
      if (workerHandler.sendEmptyMessage(StopMsg)) {    
        if (timeout > 0) try { join(timeout); } catch (InterruptedException e) { }
        result = true;
      }
    }
    return result;
  }
  
  /** 
   * Forwards a location update to the worker thread.
   * 
   * @param location the location
   * @return the success of the operation
   */
  public boolean onLocationChanged(Location location) {
    boolean result = false;
    if (workerHandler != null) {
      if (location == null) result = true;
      else result = workerHandler.sendMessage(workerHandler.obtainMessage(LocationMsg, location));
    }
    return result;
  }

  /**
   * Sets the vehicle hood visibility.
   * 
   * @param value the hood visibility value
   */
  public void SetHoodVisibility(int value) {
    torvoDor.SetHoodVisibility(value);
  }

  /**
   * Retrieves the vehicle hood visibility.
   * 
   * @return the hood visibility value
   */
  public int GetHoodVisibility() {
    return torvoDor.GetHoodVisibility();
  }

  /**
   * Sets the warning yellow Forward Collision Alert (FCA) setting.
   * 
   * @param value the alert setting
   */
  public void SetYellowCrashAlert(float value) {
    torvoDor.SetYellowCrashAlert(value);
  }
  
  /**
   * Retrieves the warning yellow Forward Collision Alert setting.
   * 
   * @return the alert setting
   */
  public float GetYellowCrashAlert() {
    return torvoDor.GetYellowCrashAlert();
  }

  /**
   * Sets the critical red Forward Collision Alert setting.
   * 
   * @param value the alert setting
   */
  public void SetRedCrashAlert(float value) {
    torvoDor.SetRedCrashAlert(value);
  }
  
  /**
   * Retrieves the critical red Forward Collision Alert setting.
   * 
   * @return the alert setting
   */
  public float GetRedCrashAlert() {
    return torvoDor.GetRedCrashAlert();
  }

  /**
   * Sets the headway distance alert setting.
   * 
   * @param value headway distance setting
   */
  public void SetHeadwayDistanceAlert(float value) {
    torvoDor.SetHeadwayDistanceAlert(value);
  }
  
  /**
   * Retrieves the headway distance alert setting.
   * 
   * @return headway distance setting
   */
  public float GetHeadwayDistanceAlert() {
    return torvoDor.GetHeadwayDistanceAlert();
  }

  // --------------------------------------------------------------------------------------------------------------------------
  // Private Methods
  // --------------------------------------------------------------------------------------------------------------------------
  
  /** 
   * Worker thread loop.
   */
  @Override
  public void run() {
    TorvoDor.Error initError = torvoDor.Start(this, context, surface, autoStart);
    surface = null;
    if (initError != TorvoDor.Error.OK) {
      handler.sendMessage(handler.obtainMessage(StartedMsg, initError));
      return;
    }
    Looper.prepare();
    workerHandler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
        switch (msg.what) {
          case StopMsg:
            torvoDor.Stop(context);
            context = null;
            Looper.myLooper().quit();
            handler.sendEmptyMessage(StoppedMsg);
            break;
          case LocationMsg:
            torvoDor.onLocationChanged((Location)msg.obj);
            break;
        }
      }
    };
    handler.sendMessage(handler.obtainMessage(StartedMsg, initError));
    Looper.loop();
  }
  
  /**
   * Delivers TorvoDor events to the asynchronous client.
   */
  private Handler handler = new Handler() {
    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
      	case StartedMsg:                     client.onStarted((TorvoDor.Error)msg.obj); break;
      	case StoppedMsg:                     client.onStopped(); break;
        case BlockedViewMsg:                 client.onBlockedView(msg.arg1 == 1); break;
        case ForwardCollisionAlertOnMsg:     client.onForwardCollisionAlertOn(msg.arg1 == 1); break;
        case ForwardCollisionAlertOffMsg:    client.onForwardCollisionAlertOff(); break;
        case HeadwayDistanceAlertMsg:        client.onHeadwayDistanceAlert(); break;
        case LaneDepartureAlertMsg:          client.onLaneDepartureAlert(msg.arg1 == 1); break;
        case DetectionMsg:                   client.onDetection((DetectionInfo)msg.obj); break;
        case DeviceTiltedMsg:                client.onDeviceTilted((float)msg.arg1 / 1000.0f, (float)msg.arg2 / 1000.0f); break;
        case DeviceLeveledMsg:               client.onDeviceLeveled(); break;
      }
    }
  };
  
  // --------------------------------------------------------------------------------------------------------------------------
  // TorvoDorClient Implementation
  // --------------------------------------------------------------------------------------------------------------------------
  
  @Override
  public void onBlockedView(boolean yes) {
    handler.sendMessage(handler.obtainMessage(BlockedViewMsg, yes ? 1 : 0, 0));
  }
  
  @Override
  public void onForwardCollisionAlertOn(boolean critical) {
    handler.sendMessage(handler.obtainMessage(ForwardCollisionAlertOnMsg, critical ? 1 : 0, 0));    
  }

  @Override
  public void onForwardCollisionAlertOff() {
    handler.sendEmptyMessage(ForwardCollisionAlertOffMsg);    
  }
  
  @Override
  public void onHeadwayDistanceAlert() {
    handler.sendEmptyMessage(HeadwayDistanceAlertMsg);
  }
  
  @Override
  public void onLaneDepartureAlert(boolean left) {
    handler.sendMessage(handler.obtainMessage(LaneDepartureAlertMsg, left ? 1 : 0, 0));    
  }
  
  @Override
  public void onDetection(DetectionInfo info) {
    handler.sendMessage(handler.obtainMessage(DetectionMsg, info));    
  }

  @Override
  public void onDeviceTilted(float roll, float pitch) {
    handler.sendMessage(handler.obtainMessage(DeviceTiltedMsg, (int)(roll * 1000.0f), (int)(pitch * 1000.0f)));
  }

  @Override
  public void onDeviceLeveled() {
    handler.sendEmptyMessage(DeviceLeveledMsg);
  }
}
