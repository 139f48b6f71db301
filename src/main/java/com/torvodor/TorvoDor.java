/*
 * Runs a camera-based driving assistant. Start resets all per-drive state, loads the native
 * library, checks permission, fills a drive statistics record with device details and opens the
 * camera with one callback buffer. Every preview frame reaches onPreviewFrame. At 10 km/h or more
 * it passes the frame and a 12-slot state array to native AnalyzeImage, then turns the result into
 * detection, forward collision, lane departure, headway and blocked-view callbacks.
 * onLocationChanged supplies the speed, acceleration, bearing rate and position that the frame
 * logic reads. Frame pacing comes from re-queuing the single buffer either at once or through
 * delayed handler messages, and Stop closes the statistics and releases the camera.
 */
package com.torvodor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Forward collision and lane departure warning for the road ahead.
 * 
 * Call Start() to start receiving detection callbacks.
 * Call Stop() to release resources.
 * 
 * Use SetHoodVisibility() to indicate how much of the bottom of the screen
 * is obscured by your dashboard.
 */
public class TorvoDor implements Camera.PreviewCallback {
	/**
	 * Result of Start. AlreadyRunning changes nothing; every other failure is returned after the
	 * tilt monitor is stopped, and only OK leaves the instance running.
	 */
	public static enum Error {
		OK,
		AlreadyRunning,
		LibraryNotFound,
		PermissionDenied,
		CameraNotAvailable,
		InsufficientCameraRes,
		StartPreviewFailed
	}

	/**
	 * Initial thresholds only: Start does not reset the four settings fields, so values given
	 * through the setters survive a Stop and a later Start.
	 */
	private final float    yellowCrashAlert_Default = 2.5f;
	private final float    redCrashAlert_Default = 1.5f;
	private final float    headwayDistanceAlert_Default = 0.5f;
	private final int      hoodVisibility_Default = 0;
	
	/**
	 * What identifies the handler's re-queue message; arg1 is 1 for the stable-state delay and 0
	 * for the other delays.
	 */
	private final int      MSG_UNBLOCK = 58674;

	private TorvoDorClient     client;
	private boolean           detectionEnabled;

	private TiltSensor        tiltMonitor;
	
	private Camera            camera;
	/**
	 * The only buffer handed to the camera; bufferQueued is true while the camera holds it, so the
	 * handler and the error path never queue it twice.
	 */
	private byte[]            frameBuffer;
	private boolean           bufferQueued;
	/**
	 * True until the first preview frame arrives; that frame is skipped and only re-queues the
	 * buffer.
	 */
	private boolean           previewStarting;
	private int               previewWidth;
	private int               previewHeight;
	private boolean           use800x600Preview;
	/**
	 * 0.8 for 800x600 and 1 for 640x480, so previewHeight * previewScale is 480 for both sizes
	 * before the hood share is cut.
	 */
	private float             previewScale;
	private float             speedKmh;
	private float             bearing;
	private float             bearingRate;
	private long              lastBearingTime;
	private long              lastSpeedTime;
	/**
	 * In km/h per second from the last two GPS speeds; below -3 it raises the collision warning
	 * speed from 25 to 35 km/h.
	 */
	private float             acceleration;
	/**
	 * Carries lane, horizon, car position, night mode and stable state from one processed frame
	 * into the next AnalyzeImage call.
	 */
	private SmoothingState    detectionResult;
	/**
	 * Closing speeds towards the car ahead, used to suppress collision warnings when the car
	 * closes slowly; created with 4 in Start and recreated with 5 when cleared.
	 */
	private MovingAverage     closingSpeedHistory;
	private float             previousDistance;
	/**
	 * Last state reported to onBlockedView; lastBlockCheckTime limits the black-image check to
	 * once per 500 ms.
	 */
	private boolean           blockedView;
	private long              lastBlockCheckTime;
	/**
	 * Count of consecutive processed frames with a car found; gap sampling needs 2 and the headway
	 * alert needs 5.
	 */
	private int               detectionStreak;
	private long              forwardAlertStartTime;
	private long              lastForwardAlertTime;
	private long              previousLaneDeparture;
	private long              laneAlertStartTime;
	private long              lastLaneAlertTime;
	private long              lastHeadwayAlertTime;
	/**
	 * True once an empty DetectionInfo has been sent, so a run of empty frames produces one empty
	 * update.
	 */
	private boolean           lastDetectionEmpty;
	private MovingAverage     processingTimes;
	private MovingAverage     frameRates;
	/**
	 * Time of the last processed frame in ms; 0 means the next frame has no interval to measure,
	 * so no frame rate or closing speed is added.
	 */
	private long              lastFrameTime;
	private long              lastLocationSaveTime;
	
	/**
	 * Set above 20 km/h; a later drop below 2 km/h opens a stop event and clears the flag, so one
	 * slow-down gives one stop.
	 */
	private boolean                  hadHighSpeed;
	/**
	 * Open events, null when none is in progress; processDetectionResult closes them after 1000 ms
	 * without an alerting frame.
	 */
	private DriveStatistics.Alert    forwardCollisionEvent;
	private DriveStatistics.LdwAlert laneDepartureEvent;
	private DriveStatistics.Stop     stopEvent;
	
	private double            longitude;
	private double            latitude;
	private int               altitude;
	private float             accuracy;

	private float             yellowCrashAlert = yellowCrashAlert_Default; // seconds before impact
	private float             redCrashAlert = redCrashAlert_Default; // seconds before impact
	private float             headwayDistanceAlert = headwayDistanceAlert_Default; // seconds
	private int               hoodVisibility = hoodVisibility_Default; // percentage

	/**
	 * Set only when startCamera returns OK and cleared by Stop.
	 */
	private boolean           running;
	
	/**
	 * Bound to the looper of the thread that creates this object; it re-queues the frame buffer
	 * when a delayed unblock message comes due.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public final boolean handleMessage(Message msg) {
			if (msg.what == MSG_UNBLOCK) {
				// After Stop the camera is null, so a late message does nothing. lastFrameTime = 0
				// keeps the throttle gap out of frameRates, except after the stable-state delay
				// (arg1 1).
				if (camera != null && !bufferQueued) {
					if (msg.arg1 == 0) {
						lastFrameTime = 0;
					}
					camera.addCallbackBuffer(frameBuffer);
					bufferQueued = true;
				}
			}
			return false;
		}
	});    

	/**
	 * @param client - callback interface for receiving alerts
	 * @param context - Android context
	 * @param previewDisplay - target for displaying the camera preview surface
	 * @param detectionEnabled - false to disable receiving detections via client interface
	 * @return Error.OK on success, otherwise the reason of the failure
	 */
	public Error Start(TorvoDorClient client, Context context, SurfaceHolder previewDisplay, boolean detectionEnabled) {
		Error status;
		
		if (running) {
			status = Error.AlreadyRunning;
		} else {
		    // Every per-drive field is reset here so a stopped instance can start again;
		    // frameBuffer set to null forces a new buffer sized for the chosen preview.
		    this.detectionEnabled = detectionEnabled;
		    this.camera = null;
		    this.frameBuffer = null;
		    this.bufferQueued = false;
		    this.previewStarting = false;
		    this.previewWidth = 0;
		    this.previewHeight = 0;
		    this.use800x600Preview = false;
		    this.previewScale = 0;
		    this.speedKmh = 0;
		    this.bearing = 0;
		    this.bearingRate = 0;
		    this.lastBearingTime = 0;
		    this.lastSpeedTime = 0;
		    this.acceleration = 0;
		    this.detectionResult = new SmoothingState();
		    this.closingSpeedHistory = new MovingAverage(4);
		    this.previousDistance = 0;
		    this.blockedView = false;
		    this.lastBlockCheckTime = 0;
		    this.detectionStreak = 0;
		    this.forwardAlertStartTime = 0;
		    this.lastForwardAlertTime = 0;
		    this.previousLaneDeparture = 0;
		    this.laneAlertStartTime = 0;
		    this.lastLaneAlertTime = 0;
		    this.lastHeadwayAlertTime = 0;
		    this.lastDetectionEmpty = false;
		    this.processingTimes = new MovingAverage(10);
		    this.frameRates = new MovingAverage(10);
		    this.lastFrameTime = 0;
		    this.lastLocationSaveTime = 0;
		    this.hadHighSpeed = false;
		    this.forwardCollisionEvent = null;
		    this.laneDepartureEvent = null;
		    this.stopEvent = null;
		    this.longitude = 0;
		    this.latitude = 0;
		    this.altitude = 0;
			this.accuracy = 0;

			this.client = client;
			// The tilt monitor starts before the library and permission checks, so each later
			// failure path has to stop it again.
			tiltMonitor = new TiltSensor();
			tiltMonitor.start(client, context);

	        try {
	    		System.loadLibrary("torvodor-jni");
	    	} catch (UnsatisfiedLinkError e) {
	    		stopTiltMonitor();
	    		return Error.LibraryNotFound;
	    	}

			PermissionChecker permissionChecker = new PermissionChecker(context);
			if (!permissionChecker.checkPermission(getUserId(context))) {
				stopTiltMonitor();
				return Error.PermissionDenied;
			}

			// Reuses an existing statistics record, otherwise takes the one from copyCurrent.
			DriveStatistics stats = DriveStatistics.getInstance();
			if (stats == null) {
				stats = DriveStatistics.copyCurrent();
			}
			// getUserId stores a new id on first use, so this second call returns the same id the
			// permission check used.
			stats.userId = getUserId(context);
			
			String versionTag = permissionChecker.getVersionTag();

			stats.appVersion = versionTag;
			stats.model = Build.MODEL;
			stats.firmwareVersion = Build.VERSION.RELEASE;

			String cpuFreq = readSysFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			String cpuCount = readSysFile("/sys/devices/system/cpu/present");
			
			// The present-cpu file holds a range; each digit is compared on its own and the
			// largest is taken as the highest core index. For example, "0-3" gives maxCpu 3, so a
			// frequency F becomes "Fx4"; with maxCpu 0 the frequency stays alone.
			int maxCpu = 0;
			for (int i = 0; i < cpuCount.length(); ++i) {
				char c = cpuCount.charAt(i);
				if (c >= '0' && c <= '9' && (c - '0') > maxCpu) {
					maxCpu = c - '0';
				}
			}
			if (maxCpu > 0) {
				cpuFreq = String.format(Locale.US, "%sx%d", cpuFreq, maxCpu + 1);
			}

			stats.cpu = cpuFreq;

			stats.memorySize = Runtime.getRuntime().maxMemory();

			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();			
			int width = display.getWidth();
			int height = display.getHeight();
			// Puts the larger side first so the string is landscape whatever the current
			// orientation.
			if (width < height) {
				width = display.getHeight();
				height = display.getWidth();
			}

			stats.screenResolution = String.format(Locale.US, "%dx%d", width, height);
			// Recorded as 640x480 first and overwritten with the configured size once startCamera
			// succeeds.
			stats.previewSize = String.format(Locale.US, "%dx%d", 640, 480);

			// Thresholds are copied once here; setter calls made during the drive are not
			// reflected in these statistics.
			stats.bubbleAlert = true;
			stats.ldwActive = true;
			stats.yellowAlert = this.yellowCrashAlert;
			stats.redAlert = this.redCrashAlert;
			stats.bubbleAlertTime = this.headwayDistanceAlert;
			stats.hoodVisibility = this.hoodVisibility;
			
			GetAccountInfo(context, stats);				

			stats.start();
			stats.startDrive();

			status = startCamera(previewDisplay);
			running = (status == Error.OK);
			if (running) {
				stats.previewSize = String.format(Locale.US, "%dx%d", previewWidth, previewHeight);
			} else {
				stopTiltMonitor();
			}
	    }

		return status;
	}

	public void Stop(Context context) {
		if (tiltMonitor != null) {
			tiltMonitor.stop();
		}
		
		DriveStatistics stats = DriveStatistics.getInstance();
		if (stats != null) {
			// An open stop event is closed before the totals are stored.
			if (stopEvent != null) {
				stats.endStop(stopEvent);
				stopEvent = null;
			}
			stats.averageAlgTime = this.processingTimes.totalAverage();
			stats.averageFrameRate = this.frameRates.totalAverage();

			stats.stop();
			stats.endCause = DriveStatistics.EndCause.Exit;
			stats.saveAsync(context);
			DriveStatistics.clearInstance();
		}

		// Camera callbacks are removed before the native Finalize call runs.
		releaseCamera();
		Finalize();
		running = false;
	}

	/**
	 * Called on location update
	 * @param location
	 */
	public void onLocationChanged(Location location) {
		if (location == null) return;
		
		DriveStatistics stats = DriveStatistics.getInstance();

		// Milliseconds from the monotonic clock, the same base as the frame timestamps.
		long time = System.nanoTime() / (1000 * 1000);
		
		// ignore obviously bogus values
		float newSpeedKmh = location.hasSpeed() ? location.getSpeed() * 3.6f : this.speedKmh;
		// A fix above 250 km/h is dropped whole, position and bearing included; a fix without
		// speed reuses the current speed here.
		if (newSpeedKmh > 250) return;
		
		if (location.hasSpeed()) {
			// Guards against a zero interval. Example: 50 to 47 km/h over 1000 ms gives (47 - 50)
			// / 1000 * 1000 = -3 km/h per second.
			if (time > lastSpeedTime) {
				acceleration = (newSpeedKmh - speedKmh) / (time - lastSpeedTime) * 1000;
			}
			speedKmh = newSpeedKmh;
			lastSpeedTime = time;
			if (stats != null) stats.addSpeedSample(speedKmh);
		}
		
		if (location.hasBearing()) {
			if (lastBearingTime > 0) {
				// Angle change folded into -180..180, then degrees per second. For example, 350 to
				// 10 gives -340, then +360 = 20. The first bearing only sets the baseline.
				float bearingDelta = location.getBearing() - bearing;
				
				if (bearingDelta > 180) {
					bearingDelta -= 360;
				}
				if (bearingDelta < -180) {
					bearingDelta += 360;
				}
				bearingRate = bearingDelta * 1000 / (time - lastBearingTime);

			}
			lastBearingTime = time;
			bearing = location.getBearing();
		}

		accuracy = location.getAccuracy();

		// A fix with zero longitude or zero latitude keeps the previous position and saves no
		// route point.
		if (location.getLongitude() != 0 && location.getLatitude() != 0) {
			this.longitude = location.getLongitude();
			this.latitude = location.getLatitude();
			if (location.hasAltitude()) {
				this.altitude = (int) location.getAltitude();
			}

			// save all points, including 0 speed
			if (time - lastLocationSaveTime > 5000) {
				// At most one route point per 5000 ms; the point takes speed and bearing from the
				// latest accepted values.
				lastLocationSaveTime = time;

				if (stats != null) {
					DriveStatistics.RoutePoint point = stats.addRoutePoint();
					point.speed = this.speedKmh;
					point.bearing = this.bearing;
					point.longitude = this.longitude;
					point.latitude = this.latitude;
					point.altitude = this.altitude;
					point.gpsAccuracy = this.accuracy;
				}
			}
		}
		
		// Example: 30 km/h sets hadHighSpeed, 1 km/h then opens a stop, 5 km/h closes it, and
		// another stop needs a speed above 20 first.
		if (newSpeedKmh > 20) {
			hadHighSpeed = true;
		}

		if (hadHighSpeed && newSpeedKmh < 2 && stopEvent == null) {
			if (stats != null) stopEvent = stats.startStop();
			hadHighSpeed = false;
		}

		if (newSpeedKmh > 2 && stopEvent != null) {
			if (stats != null) stats.endStop(stopEvent);
			stopEvent = null;
		}
	}

	/**
	 * @param percentage of bottom of the screen obscured by the dashboard
	 */
	public void SetHoodVisibility(int value) {
		// No range check; the value is read on each processed frame, so a change applies from the
		// next frame.
		hoodVisibility = value;
	}
	
	public int GetHoodVisibility() {
		return this.hoodVisibility;
	}

	/**
	 * @param value - timespan that will cause a collision warning, default - 2.5 seconds
	 */
	public void SetYellowCrashAlert(float value) {
		// Compared with impactTime on each fast frame; if it is not above redCrashAlert, every
		// forward collision alert is red.
		yellowCrashAlert = value;
	}
	
	public float GetYellowCrashAlert() {
		return this.yellowCrashAlert;
	}	
	
	/**
	 * @param value - timespan that will cause a severe collision warning, default - 1.5 seconds
	 */
	public void SetRedCrashAlert(float value) {
		redCrashAlert = value;
	}
	
	public float GetRedCrashAlert() {
		return this.redCrashAlert;
	}	

	/**
	 * @param value - timespan that will cause a headway distance warning, default - 0.5 seconds
	 */
	public void SetHeadwayDistanceAlert(float value) {
		// Compared with the headway gap in seconds that processDetectionResult computes.
		headwayDistanceAlert = value;
	}
	
	public float GetHeadwayDistanceAlert() {
		return this.headwayDistanceAlert;
	}	

	//
	// Miscellaneous
	//

	private void stopTiltMonitor() {
		// Unlike Stop, this also clears the field.
		if (tiltMonitor != null) {
			tiltMonitor.stop();
			tiltMonitor = null;
		}
	}

	/**
	 * Returns the id kept in default preferences, creating and committing one on first use: the
	 * telephony device id, or when that is null the secure Android id joined with the current
	 * nanoTime.
	 */
	private static String getUserId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefUserId = prefs.getString("IORUserId", "");

		if (prefUserId.equals("")) {
			TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telMgr.getDeviceId();
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Long.toString(System.nanoTime());
			}
			prefs.edit().putString("IORUserId", deviceId).commit();   		
			return deviceId;
		} else {
			return prefUserId;
		}
	}

	/**
	 * @param stats = statistics containing the account name and account type
	 * to be completed by reading Android account information
	 */
	public void GetAccountInfo(Context context, DriveStatistics stats) {
		// Takes the first account of the first preferred type that has any, then falls back to any
		// account; an exception leaves both fields unset.
		try {
			AccountManager accounts = AccountManager.get(context);
			Account [] accountList = accounts.getAccountsByType("com.google");
			if (accountList.length == 0) {
				accountList = accounts.getAccountsByType("com.facebook.auth.login");
			}
			if (accountList.length == 0) {
				accountList = accounts.getAccounts();
			}
			if (accountList.length != 0) {
				stats.accountName = accountList[0].name;
				stats.accountType = accountList[0].type;
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs cat on the path and reads one chunk of at most 16 bytes from its output; no output or
	 * an IOException gives an empty string.
	 */
	private static String readSysFile(String fileName) {
		String ret = "";
		
		try {
			ProcessBuilder pb = new ProcessBuilder(new String [] {"/system/bin/cat", fileName});
			Process p = pb.start();
			
			InputStream in = p.getInputStream();
			byte[] re = new byte [16];
			if (in.read(re) != -1) {

				// skip leading newlines and keep only the first line
				String cpuFreq = new String(re);
				int index = cpuFreq.indexOf('\n');
				// Strips leading newlines, then keeps text up to the next one. Example: "\n\n42\n"
				// gives "42"; a chunk with no newline is kept whole.
				while (index == 0) {
					cpuFreq = cpuFreq.substring(1);
					index = cpuFreq.indexOf('\n');
				}
	
				if (index != -1) {
					cpuFreq = cpuFreq.substring(0, index);
				}

				ret = cpuFreq;
			}
			
			in.close();
		} catch (IOException e) {}

		return ret;
	}

	//
	// Camera management
	//

	private Error startCamera(SurfaceHolder previewDisplay) {
		// Set first so the first preview callback only re-queues the buffer.
		previewStarting = true;

		try {
			this.camera = Camera.open();
		} catch (Exception e) {
			return Error.CameraNotAvailable;
		}

		try {
    		// A false result becomes an exception so it shares the release path with parameter
    		// errors.
    		if (!configurePreview()) {
    			throw new Exception();
    		}
		} catch (Exception e) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			return Error.InsufficientCameraRes;
		}

		try {
			camera.setPreviewCallbackWithBuffer(this);
		    
			if (frameBuffer == null) {
		        // Preview frames use the default NV21 layout at 12 bits per pixel: 640x480 needs
		        // 460800 bytes, 800x600 needs 720000.
		        frameBuffer = new byte[(int) (previewWidth * previewHeight * 1.5f)];
		    }
			// The buffer is queued before startPreview because a callback-with-buffer camera
			// delivers frames only into queued buffers.
			camera.addCallbackBuffer(frameBuffer);
			bufferQueued = true;
			camera.startPreview();
			camera.setPreviewDisplay(previewDisplay);
		} catch (Exception e) {
			if (camera != null) {
				releaseCamera();
				camera = null;
			}
			return Error.StartPreviewFailed;
		}

		return Error.OK;
	}

	private void releaseCamera() {
		if (camera != null) {
			// Each step has its own try so a failing stopPreview still lets release run.
			try {
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
			} catch (Exception e) {}
			try {
				camera.release();
			} catch (Exception e) {}
			camera = null;
		}
	}

    private boolean configurePreview() {
        boolean status = false;
		Camera.Parameters params = camera.getParameters();
		
		try {
			DriveStatistics.getInstance().viewAngle = String.format(Locale.US, "%3.2fx%3.2f",
					params.getHorizontalViewAngle(),
					params.getVerticalViewAngle());
		} catch (Exception e) {
		}

        // 640x480 wins as soon as it is seen; 800x600 is used only when 640x480 is absent. Neither
        // present returns false, which startCamera reports as InsufficientCameraRes.
        use800x600Preview = true;
        boolean found640x480 = false;
        boolean found800x600 = false;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
        	if (size.width == 640 && size.height == 480) {
        		use800x600Preview = false;
        		found640x480 = true;
        		break;
        	}

			if (size.width == 800 && size.height == 600) {
				found800x600 = true;
			}
        }
        
        if (found640x480 || found800x600) {
        	if (use800x600Preview) {
        		previewScale = 0.8f;
				previewWidth = 800;
				previewHeight = 600;
        	} else {        	
            	previewScale = 1f;
    			previewWidth = 640;
    			previewHeight = 480;
        	}
			params.setPreviewSize(previewWidth, previewHeight);
		    camera.setParameters(params);
            try {
            	// Set in a second call so a device that rejects this focus mode still keeps the
            	// preview size already applied.
            	params.set("focus-mode", "infinity");
            	camera.setParameters(params);
            } catch (Exception e) {
            	// ignore
            }
            status = true;
        }

		return status;
    }

	@Override
	public void onPreviewFrame(byte[] frameData, Camera camera) {
		if (previewStarting) {
			previewStarting = false;
			this.camera.addCallbackBuffer(frameBuffer);
			bufferQueued = true;
			return;
		}

		try {
			// The buffer is held here until the handler or a later branch queues it again.
			bufferQueued = false;
			// Below 10 km/h the frame is not analysed and frames are paced at 500 ms.
			if (this.speedKmh >= 10) {
				DriveStatistics stats = DriveStatistics.getInstance();
				stats.setAlgorithmActive(true);
	
				long time = System.nanoTime() / (1000 * 1000);
				
				// In/out array for AnalyzeImage. In order: nightMode, carDistance, impactTime,
				// offsetE, carX, horizonX, horizonY, laneLeftX, laneRightX, bottomRow, stable,
				// laneDeparture. Booleans are stored as 1/0.
				float[] previousState = new float[12];
				SmoothingState result = detectionResult;
				// Last usable image row above the hood. Example: 640x480 with hoodVisibility 20
				// gives (int) (480 * 1 * 80 / 100) = 384.
				int bottom = (int) (previewHeight * previewScale * (100 - hoodVisibility) / 100);
				// Distance, offsets and impact time are zeroed so the native call gets no
				// carry-over of them, while lanes, horizon, car position, night mode, stable state
				// and lane departure carry over.
				result.carDistance = 0;
				result.offsetB = 0;
				result.impactTime = 0;
				result.offsetE = 0;
				result.bottomRow = bottom;
				previousState[0] = result.nightMode ? 1 : 0;
				previousState[1] = result.carDistance;
				previousState[2] = result.impactTime;
				previousState[3] = result.offsetE;
				previousState[4] = result.carX;
				previousState[5] = result.horizonX;
				previousState[6] = result.horizonY;
				previousState[7] = result.laneLeftX;
				previousState[8] = result.laneRightX;
				previousState[9] = result.bottomRow;
				previousState[10] = result.stable ? 1 : 0;
				previousState[11] = result.laneDeparture;
				boolean reset = false;
	
			    // Speed and bearing rate are truncated to whole numbers, and the frame rate passed
			    // is the windowed average.
			    AnalyzeImage(frameData, previewWidth, previewHeight, this.frameRates.windowAverage(), (int) this.speedKmh, (int) this.bearingRate, use800x600Preview, reset, null, previousState);
	
			    // copy calculation results
				SmoothingState target = detectionResult;
			    target.nightMode = previousState[0] == 1;
			    target.offsetB = previousState[1];
			    // Slot 1 comes back into both offsetB and carDistance.
			    target.carDistance = previousState[1];
			    target.impactTime = previousState[2];
			    target.offsetE = previousState[3];
			    target.carX = (int) previousState[4];
			    target.horizonX = (int) previousState[5];
			    target.horizonY = (int) previousState[6];
			    target.laneLeftX = (int) previousState[7];
			    target.laneRightX = (int) previousState[8];
			    target.bottomRow = (int) previousState[9];
			    target.stable = previousState[10] == 1;
			    target.laneDeparture = (int) previousState[11];
	
			    detectionResult.update();
	
				long timeAfterFrame = System.nanoTime() / (1000 * 1000);
				processingTimes.add(timeAfterFrame - time);
			    
				// Stays false on the first frame after lastFrameTime was reset and when closing is
				// judged slow; false blocks the forward collision warning for this frame.
				boolean computingBrakes = false;
				if (lastFrameTime > 0 && timeAfterFrame > lastFrameTime) {
					// Frame interval in ms turned into frames per second, e.g. 100 ms gives 10.
					frameRates.add(1000f / (timeAfterFrame - lastFrameTime));
	
					// With no carDistance, the history restarts as an empty 5-sample window.
					if (detectionResult.carDistance <= 0) {
						if (closingSpeedHistory.hasSamples()) {
							closingSpeedHistory = new MovingAverage(5);
						}
						computingBrakes = true;
			    	} else if (previousDistance == 0) {
			    		previousDistance = detectionResult.carDistance;
			    		computingBrakes = true;
			    	} else {
			    		// Drop of carDistance per frame times frames per second. For example, 20 to
			    		// 19.5 at 10 fps adds 5.
			    		closingSpeedHistory.add((previousDistance - detectionResult.carDistance) * frameRates.windowAverage());
			    		previousDistance = detectionResult.carDistance;
			    		// With fewer than 4 samples or a zero average the warning is allowed.
			    		if (closingSpeedHistory.getCount() < 4 || closingSpeedHistory.windowAverage() == 0) {
			    			computingBrakes = true;
			    		} else {
			    			// the averaged closing speed gives a much later impact than the detector
				    		boolean slowClosing = detectionResult.carDistance / closingSpeedHistory.windowAverage() >= detectionResult.impactTime * 2.0f;
				    		// Example: distance 20 and average closing 5 give 4 s; with impactTime
				    		// 1.8 that is at least 3.6, so the warning is suppressed. A negative
				    		// average never counts as slow.
				    		if (!slowClosing) {
				    			computingBrakes = true;
				    		}
				    	}
			    	}
				}
				
				// Updated on every analysed frame; the handler resets it to 0 after a throttle
				// delay.
				lastFrameTime = timeAfterFrame;
	
				stats.setNightMode(detectionResult.nightMode);
	
				if (time - lastBlockCheckTime > 500) {
					lastBlockCheckTime = time;
					boolean blockedView = IsBlackImage(frameData, previewWidth, previewHeight) == 1;
					if (this.blockedView != blockedView) {
						this.blockedView = blockedView;
						client.onBlockedView(blockedView);
					}
				}
	
				if (detectionResult.stable) {
					// A stable result waits 100 ms before taking the next frame; several such
					// messages can pile up, but the handler's bufferQueued check queues the buffer
					// once.
					handler.sendMessageDelayed(handler.obtainMessage(MSG_UNBLOCK, 1, 0), 100);
				} else {
					// cancel a pending unblock and queue the buffer right away
					handler.removeMessages(MSG_UNBLOCK);
					this.camera.addCallbackBuffer(frameBuffer);
					bufferQueued = true;
				}

				if (detectionResult.horizonY <= 0) {
					// Example: height 480 gives 240; the value also goes back to the native code
					// on the next frame.
					detectionResult.horizonY = previewHeight / 2;
				}
	
				if (detectionResult.carDistance > 0 && detectionResult.carX > 0) {
					detectionStreak++;
				} else {
					detectionStreak = 0;
				}

				// Lane detection is judged from horizonX and laneRightX alone.
				boolean laneDetected = detectionResult.horizonX > 0 && detectionResult.laneRightX > 0;
				boolean carDetected = detectionResult.carDistance > 0 && detectionResult.carX > 0;
				
				stats.setLaneActive(laneDetected);
				stats.setCarActive(carDetected);

				if (detectionEnabled) {
					// don't send empty update for each frame
					if (laneDetected || carDetected || !lastDetectionEmpty) {
						client.onDetection(new DetectionInfo(
								laneDetected,
								detectionResult.laneLeftX,
								detectionResult.laneRightX,
								detectionResult.horizonX,
								detectionResult.horizonY,
								carDetected,
								detectionResult.carDistance,
								detectionResult.carX));
					}
					
					lastDetectionEmpty = !(laneDetected || carDetected);
				}
	
				// compute braking warnings
				int headwayThreshold = (acceleration >= -3) ? 25 : 35; // slightly increase threshold when we're braking
				// Warns when impactTime is in (0, yellowCrashAlert), speed is at least 25 km/h (35
				// when acceleration is below -3), and the closing check did not suppress it.
				if (this.speedKmh >= headwayThreshold && detectionResult.impactTime > 0 && detectionResult.impactTime < yellowCrashAlert && computingBrakes) {
					long timeStart = System.nanoTime() / (1000 * 1000);

					// Red when impactTime is below redCrashAlert, e.g. 1.2 with the default 1.5.
					boolean newRedAlert = detectionResult.impactTime < redCrashAlert;
					// The client hears On when an event opens and again only on an upgrade from
					// yellow to red, never on a downgrade.
					if (this.forwardCollisionEvent == null || (!forwardCollisionEvent.redAlert && newRedAlert)) {
						client.onForwardCollisionAlertOn(newRedAlert);
					}
					if (this.forwardCollisionEvent == null) {
						forwardAlertStartTime = timeStart;
						lastForwardAlertTime = forwardAlertStartTime;
						this.forwardCollisionEvent = DriveStatistics.getInstance().addAlert();
						this.forwardCollisionEvent.redAlert = newRedAlert;
						this.forwardCollisionEvent.distance = detectionResult.carDistance;
						this.forwardCollisionEvent.impactTime = detectionResult.impactTime;
						this.forwardCollisionEvent.minDistance = detectionResult.carDistance;
						this.forwardCollisionEvent.minImpactTime = detectionResult.impactTime;
						this.forwardCollisionEvent.speed = this.speedKmh;
						this.forwardCollisionEvent.bearing = this.bearing;
						this.forwardCollisionEvent.longitude = this.longitude;
						this.forwardCollisionEvent.latitude = this.latitude;
						this.forwardCollisionEvent.altitude = this.altitude;
						this.forwardCollisionEvent.gpsAccuracy = this.accuracy;
					} else {
						lastForwardAlertTime = timeStart;
						if (!forwardCollisionEvent.redAlert) {
							forwardCollisionEvent.redAlert = newRedAlert;
						}
						if (detectionResult.carDistance < forwardCollisionEvent.minDistance) {
							forwardCollisionEvent.minDistance = detectionResult.carDistance;
						}
						// responseTime is reset while impactTime keeps falling; on the first frame
						// it rises, it records ms since the alert began. Example: start 1000,
						// first rising frame 1600 gives 600.
						if (detectionResult.impactTime <= forwardCollisionEvent.minImpactTime) {
							forwardCollisionEvent.minImpactTime = detectionResult.impactTime;
							forwardCollisionEvent.responseTime = 0;
						} else if (forwardCollisionEvent.responseTime == 0) {
							forwardCollisionEvent.responseTime = (int) (lastForwardAlertTime - forwardAlertStartTime);
						}
						
					}
				} else {
					// Only frames without a collision warning reach this call, so lane alerts,
					// headway alerts and alert timeouts are handled only there.
					processDetectionResult(detectionResult);
				}
			} else {
				// not computing any brakes
				if (!lastDetectionEmpty) {
					// Sent whether or not detection was enabled.
					client.onDetection(new DetectionInfo(false, 0, 0, 0, 0, false, 0, 0));
					lastDetectionEmpty = true;
				}
	
				DriveStatistics.getInstance().setAlgorithmActive(false);
	
				detectionStreak = 0;
				// A null state lets open events time out and sets previousLaneDeparture to 0.
				processDetectionResult(null);
				
				// clear a reported blocked view
				if (blockedView) {
					blockedView = false;
					client.onBlockedView(false);
				}
				
				// slow down the processing while driving too slowly
				if (!handler.hasMessages(MSG_UNBLOCK)) {
					// Sent with arg1 0, so the handler resets lastFrameTime and the 500 ms pause
					// is not counted as a frame interval.
					handler.sendEmptyMessageDelayed(MSG_UNBLOCK, 500);
				}
			}
		} catch (Exception e) {
			// ensure new frames will constantly keep flowing
			if (this.camera != null && !bufferQueued) {
				// The pending unblock is removed because the buffer is queued here directly.
				handler.removeMessages(MSG_UNBLOCK);
				this.camera.addCallbackBuffer(frameBuffer);
				bufferQueued = true;
			}
		}
	}

	/**
	 * Called with detectionResult on fast frames without a collision warning, and with null on
	 * slow frames. It opens or extends lane departure events, samples and checks the headway gap,
	 * and closes forward and lane events 1000 ms after their last alerting frame.
	 */
	private void processDetectionResult(SmoothingState state) {
		DriveStatistics Stats = DriveStatistics.getInstance();
		long time = System.nanoTime() / (1000 * 1000);
		
		// No lane departure alert starts or extends while a forward collision event is open.
		if (forwardCollisionEvent == null && state != null) {
			// Reads as (previousLaneDeparture != 0 && over 1 s since the last lane alert) || event
			// open. A new event therefore needs two consecutive frames with nonzero laneDeparture.
			if (state.laneDeparture != 0 && (previousLaneDeparture != 0 && time - lastLaneAlertTime > 1000 || laneDepartureEvent != null)) {
				int newLaneAlert = state.laneDeparture;
				if (this.laneDepartureEvent == null) {
					// Direction is the sign of laneDeparture.
					client.onLaneDepartureAlert(newLaneAlert > 0);
					laneAlertStartTime = time;
					lastLaneAlertTime = laneAlertStartTime;
					this.laneDepartureEvent = Stats.addLdwAlert();
					this.laneDepartureEvent.startValue = detectionResult.laneDeparture;
					this.laneDepartureEvent.endValue = detectionResult.laneDeparture;
					this.laneDepartureEvent.speed = this.speedKmh;
					this.laneDepartureEvent.bearing = this.bearing;
					this.laneDepartureEvent.longitude = this.longitude;
					this.laneDepartureEvent.latitude = this.latitude;
					this.laneDepartureEvent.altitude = this.altitude;
					this.laneDepartureEvent.gpsAccuracy = this.accuracy;
				} else {
					lastLaneAlertTime = time;
					this.laneDepartureEvent.endValue = detectionResult.laneDeparture;
					// Duration in ms from the first alerting frame to the latest one.
					this.laneDepartureEvent.duration = (int) (lastLaneAlertTime - laneAlertStartTime);
				}
			}
		}
		// Holds this call's laneDeparture, or 0 without state.
		previousLaneDeparture = state != null ? state.laneDeparture : 0;

		float timeGap = 0;

		// headway in seconds: distance to the car ahead over own speed
		if (state != null && this.detectionStreak >= 2) {
			// Speed is at least 10 km/h whenever state is non-null, so the division is safe.
			// Example: carDistance 15 at 54 km/h gives 15 / 54 * 3.6 = 1.0.
			timeGap = state.carDistance / this.speedKmh * 3.6f;
			Stats.addGapSample(timeGap);
		}
		
		if (this.forwardCollisionEvent == null && this.laneDepartureEvent == null) {
			if (this.detectionStreak >= 5 && timeGap > 0 && timeGap < this.headwayDistanceAlert) {
				// lastHeadwayAlertTime moves on every qualifying frame, so a gap that stays short
				// alerts once; another alert needs 5000 ms without a qualifying frame.
				if (time - lastHeadwayAlertTime > 5000) {
					client.onHeadwayDistanceAlert();
					Stats.bubbleAlerts++;
				}
				lastHeadwayAlertTime = time;
			}
		}

		if (this.forwardCollisionEvent != null) {
			// An event that never saw impactTime rise gets its response time from alert start to
			// the first frame without a warning.
			if (this.forwardCollisionEvent.responseTime == 0) {
				this.forwardCollisionEvent.responseTime = (int) (time - forwardAlertStartTime);
			}

			// Off is sent 1000 ms after the last frame that raised the warning.
			if (time - lastForwardAlertTime > 1000) {
				client.onForwardCollisionAlertOff();
				this.forwardCollisionEvent.lastSpeed = this.speedKmh;
				this.forwardCollisionEvent = null;
			}
		} else if (this.laneDepartureEvent != null && time - lastLaneAlertTime > 1000) {
			laneDepartureEvent = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
    // native methods declarations
	private native void Finalize();
	
	/**
	 * Only a result of 1 is treated as a blocked view.
	 */
	private native int IsBlackImage(byte[] pixels, int width, int height);

	/**
	 * Overwrites inputValues in place with the new state, in the slot order set where the array is
	 * built.
	 */
	private native void AnalyzeImage(
			byte[] pixels, 
			int width, 
			int height,
			float fps,
			int comingSpeed, 
			int rotationSpeed,
			boolean use800x600,
			boolean reset,
			int[] keeperData, 
			float []inputValues);
}
