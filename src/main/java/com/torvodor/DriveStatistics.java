/*
 * Gathers one driving run's statistics in a single object: device and settings fields, run-time
 * counters, duration timers and lists of timestamped records (alerts, lane alerts, stops, route
 * points, battery and snapshot entries), then renders all of it as one XML document through toXml.
 * copyCurrent makes a new instance that inherits the settings of the previous one and becomes the
 * shared static current instance. A run is expected to call start (or startDrive), then the
 * setNightMode, setAlgorithmActive, setLaneActive and setCarActive switches while it runs, and
 * finally stop, which adds every still-open interval to its timer. Elapsed times come from
 * System.nanoTime in milliseconds relative to baseTime, while session and drive start and end come
 * from the wall clock.
 */
package com.torvodor;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Locale;

final class DriveStatistics extends PersistentRecord {
	// Enumeration types
	//
	// Holds the possible close causes
	enum EndCause {
		/**
		 * NotSet is the constructor default; toXml writes the constant's name in the EndCause
		 * element.
		 */
		NotSet,
		Unmounted,
		Exit,
		Introduction,
		Settings,
		Share,
		ActivateCam
	}

	// Components
	//
	// Record types collected during a run
	final class Alert {
		/**
		 * Inner, non-static record: an Alert is created only through addAlert, which sets
		 * timestamp to milliseconds since baseTime and leaves every other field for the caller to
		 * fill.
		 */
		public int timestamp;
		public int responseTime;
		public float minDistance;
		public float minImpactTime;
		public float distance;
		public float impactTime;
		public float speed;
		public float lastSpeed;
		public boolean redAlert;
		public String snapshot;
		public float bearing;
		public double longitude;
		public double latitude;
		public int altitude;
		public float gpsAccuracy;

		public Alert() {
			// Starts empty so the Snapshot element is still written when no image was taken.
			snapshot = "";
		}
	}

	final class LdwAlert {
		/**
		 * Filled like Alert: addLdwAlert sets only timestamp, the caller sets the rest on the
		 * returned object.
		 */
		public int timestamp;
		public int duration;
		public int startValue;
		public int endValue;
		public float speed;
		public float bearing;
		public double longitude;
		public double latitude;
		public int altitude;
		public float gpsAccuracy;
		public String snapshot;

		public LdwAlert() {
			snapshot = "";
		}
	}

	final class RoutePoint {
		/**
		 * Written by toXml as one comma-separated line rather than as separate elements, to keep
		 * long routes compact.
		 */
		public int timestamp;
		public float speed;
		public float bearing;
		public double longitude;
		public double latitude;
		public int altitude;
		public float gpsAccuracy;
		public float speedAccuracy;
	}

	final class Stop {
		/**
		 * timestamp is set by startStop and duration by endStop, both in milliseconds relative to
		 * baseTime.
		 */
		public int timestamp;
		public int duration;
	}
	
	final class BatteryInfo {
		/**
		 * timestamp is meant to use the same baseTime-relative scale as the other records,
		 * although no method shown here creates these entries.
		 */
		public int timestamp;
		public float level;
		public float temperature;
		public boolean charging;
	}
	
	final class SnapshotInfo {
		/**
		 * Serialized field by field under SnapshotList in toXml.
		 */
		public int timestamp;
		public String url;
		public float speed;
		public float bearing;
		public double longitude;
		public double latitude;
		public int altitude;
		public float gpsAccuracy;
		public float horizon;
	}

	// Data
	//
	// General run properties
	public String userId;
	public String appVersion;
	public String model;
	public String firmwareVersion;
	public String cpu;
	public long memorySize;
	public String screenResolution;
	public String previewSize;
	public String viewAngle;
	public boolean autoActivation;
	public boolean bringToFront;
	public boolean autoCloseApp;
	public int hoodVisibility;
	public String carInfoType;
	public String speedUnits;
	public String temperatureUnits;
	public boolean maxVolume;
	public boolean bubbleAlert;
	public boolean ldwActive;
	public boolean activeSound;
	public boolean useSpeaker;
	public String phoneApp;
	public String navigationApp;
	public String musicApp;
	public String galleryApp;
	public boolean facebookShare;
	public boolean neverShare;
	public boolean burstMode;
	public float yellowAlert;
	public float redAlert;
	public float bubbleAlertTime;
	public int speedLimit;
	public int lowBattery;
	public int veryLowBattery;

	public String accountName;
	public String accountType;
	public long sessionStart;
	public long sessionEnd;
	public long driveStart;
	public int foregroundTime;
	public int backgroundTime;
	public int cameraTime;
	public int augmentedTime;
	public int buttonBoardTime;
	public int dayTime;
	public int nightTime;
	public int algorithmTime;
	public int laneDetectTime;
	public int carDetectTime;
	public float initialCalibration;
	public float averageFrameRate;
	public float averageAlgTime;
	public float maxSpeed;
	public float averageSpeed;
	public float averageTimeGap;
	public String country;
	public String city;
	public String weather;
	public int bubbleAlerts;
	public int userSnapshots;
	public int phoneActivations;
	public int navActivations;
	public int musicActivations;
	public int galleryActivations;
	public boolean autoActivated;
	public boolean testMode;
	public EndCause endCause;
	public float safetyPoints;

	public boolean showSummary;
	public boolean showParking;
	public boolean oppositeDisplay;
	public boolean showLevels;
	public boolean showPoints;

	public boolean usedNarrator;
	public boolean rated;
	public boolean liked;
	public boolean shared;
	public boolean accessories;
	public boolean help;

	// Data related lists
	public ArrayList<Alert> alerts;
	public ArrayList<LdwAlert> ldwAlerts;
	public ArrayList<Stop> stops;
	public ArrayList<RoutePoint> routePoints;
	public ArrayList<BatteryInfo> batteryInfos;
	public ArrayList<SnapshotInfo> snapshotInfos;

	public String snapshotPath;

	// Variables used while running
	private long baseTime;
	/**
	 * lastTime is where the current foreground or background interval began; resetTimers sets it
	 * equal to baseTime, the millisecond origin for every record timestamp.
	 */
	private long lastTime;
	private boolean inForeground;
	/**
	 * Each start marker holds the nanoTime-derived millisecond at which its interval opened; zero
	 * means no interval has been opened yet.
	 */
	private long cameraStart;
	private boolean cameraActive;
	private long augmentedStart;
	private boolean buttonBoardMode;
	private long dayNightStart;
	private boolean nightMode;
	private long algorithmStart;
	private boolean algorithmActive;
	private long laneStart;
	private boolean laneActive;
	private long carStart;
	private boolean carActive;
	/**
	 * Sample counts for the running means in addSpeedSample and addGapSample; they are never
	 * serialized.
	 */
	private int speedSamples;
	private int gapSamples;
	
	// Static data
	private static DriveStatistics current = null;
	/**
	 * Shared by all instances and read only through getApps, which limits its length before it
	 * goes into the XML.
	 */
	private static String appNames = "";
	
	// Ctor
	//
	// Initializes a new empty instance
	public DriveStatistics() {
		// Passes the record name to PersistentRecord.
		super("Statistics");

		// Text fields start empty, not null, so toXml can write every element.
		userId = "";
		appVersion = "";
		model = "";
		firmwareVersion = "";
		cpu = "";
		screenResolution = "";
		previewSize = "";
		viewAngle = "";
		carInfoType = "";
		speedUnits = "";
		temperatureUnits = "";
		phoneApp = "";
		navigationApp = "";
		musicApp = "";
		galleryApp = "";
		facebookShare = false;
		neverShare = false;
		burstMode = false;
		// Default thresholds, which copyCurrent later overwrites with the previous instance's
		// values.
		yellowAlert = 2.5f;
		redAlert = 1.5f;
		bubbleAlertTime = 0.7f;
		speedLimit = 0;
		lowBattery = 20;
		veryLowBattery = 10;
		accountName = "";
		accountType = "";
		country = "";
		city = "";
		weather = "";
		endCause = EndCause.NotSet;
		alerts = new ArrayList<Alert>();
		ldwAlerts = new ArrayList<LdwAlert>();
		stops = new ArrayList<Stop>();
		routePoints = new ArrayList<RoutePoint>();
		batteryInfos = new ArrayList<BatteryInfo>();
		snapshotInfos = new ArrayList<SnapshotInfo>();
		snapshotPath = "";
	}

	// CopyCurrent
	//
	// Copies the settings of the current instance to a new instance and makes it current
	public static synchronized DriveStatistics copyCurrent() {
		// Only configuration-like fields are copied; counters, timers, lists and session times
		// start fresh in the new instance.
		DriveStatistics stats = new DriveStatistics();

		if (current != null) {
			stats.userId = current.userId;
			stats.appVersion = current.appVersion;
			stats.model = current.model;
			stats.firmwareVersion = current.firmwareVersion;
			stats.cpu = current.cpu;
			stats.memorySize = current.memorySize;
			stats.screenResolution = current.screenResolution;
			stats.previewSize = current.previewSize;
			stats.viewAngle = current.viewAngle;
			stats.autoActivation = current.autoActivation;
			stats.bringToFront = current.bringToFront;
			stats.autoCloseApp = current.autoCloseApp;
			stats.hoodVisibility = current.hoodVisibility;
			stats.carInfoType = current.carInfoType;
			stats.speedUnits = current.speedUnits;
			stats.temperatureUnits = current.temperatureUnits;
			stats.maxVolume = current.maxVolume;
			stats.bubbleAlert = current.bubbleAlert;
			stats.ldwActive = current.ldwActive;
			stats.activeSound = current.activeSound;
			stats.useSpeaker = current.useSpeaker;
			stats.phoneApp = current.phoneApp;
			stats.navigationApp = current.navigationApp;
			stats.musicApp = current.musicApp;
			stats.galleryApp = current.galleryApp;
			stats.facebookShare = current.facebookShare;
			stats.neverShare = current.neverShare;
			stats.burstMode = current.burstMode;
			stats.yellowAlert = current.yellowAlert;
			stats.redAlert = current.redAlert;
			stats.bubbleAlertTime = current.bubbleAlertTime;
			stats.speedLimit = current.speedLimit;
			stats.lowBattery = current.lowBattery;
			stats.veryLowBattery = current.veryLowBattery;
			stats.showSummary = current.showSummary;
			stats.showParking = current.showParking;
			stats.oppositeDisplay = current.oppositeDisplay;
			stats.showLevels = current.showLevels;
			stats.showPoints = current.showPoints;
			stats.accountName = current.accountName;
			stats.accountType = current.accountType;
			stats.initialCalibration = current.initialCalibration;
		}

		// The new instance replaces the shared one even when there was no previous instance to
		// copy from.
		current = stats;
		return stats;
	}

	/**
	 * Not synchronized, unlike copyCurrent; it returns null before the first copyCurrent call and
	 * after clearInstance.
	 */
	public static DriveStatistics getInstance() {
		return current;
	}

	public static void clearInstance() {
		current = null;
	}

	// Truncates the app list at the last comma before the size limit
	private static synchronized String getApps() {
		String apps = appNames;
		// For a list of 20000 characters, the first 16383 are kept, then everything from the last
		// comma on is dropped so no name is cut in half; this needs at least one comma in that
		// prefix, since lastIndexOf would otherwise give -1.
		if (apps.length() >= 16383) {
			apps = apps.substring(0, 16383);
			apps = apps.substring(0, apps.lastIndexOf(','));
		}
		return apps;
	}
	
	// ToXml
	//
	// Creates an Xml description of stored data
	@Override
	protected final synchronized String toXml() {
		// The document is built by plain string concatenation inside one synchronized call, so
		// lists cannot be changed by other synchronized methods while it is built.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xml += tag("Run");

		xml += tag("General");
		xml += element("UserId", userId);
		xml += element("AppVersion", appVersion);
		xml += element("Model", model);
		xml += element("FirmwareVersion", firmwareVersion);
		xml += element("CPU", cpu);
		xml += element("MemorySize", memorySize);
		xml += element("ScreenRes", screenResolution);
		xml += element("PreviewSize", previewSize);
		xml += element("ViewAngle", viewAngle);
		xml += element("AutoActivation", autoActivation);
		xml += element("BringToFront", bringToFront);
		xml += element("AutoCloseApp", autoCloseApp);
		xml += element("HoodVisibility", hoodVisibility);
		xml += element("CarInfoType", carInfoType);
		xml += element("SpeedUnits", speedUnits);
		xml += element("TemperatureUnits", temperatureUnits);
		xml += element("MaxVolume", maxVolume);
		xml += element("BubbleAlert", bubbleAlert);
		xml += element("LDWActive", ldwActive);
		xml += element("ActiveSound", activeSound);
		xml += element("UseSpeaker", useSpeaker);
		xml += element("PhoneApp", phoneApp);
		xml += element("NavigationApp", navigationApp);
		xml += element("MusicApp", musicApp);
		xml += element("GalleryApp", galleryApp);
		xml += element("FacebookShare", facebookShare);
		xml += element("NeverShare", neverShare);
		xml += element("BurstMode", burstMode);
		xml += element("YellowAlert", yellowAlert);
		xml += element("RedAlert", redAlert);
		xml += element("BubbleAlertTime", bubbleAlertTime);
		xml += element("SpeedLimit", speedLimit);
		xml += element("LowBattery", lowBattery);
		xml += element("VeryLowBattery", veryLowBattery);
		xml += element("ShowSummary", showSummary);
		xml += element("ShowParking", showParking);
		xml += element("OppositeDisplay", oppositeDisplay);
		xml += element("ShowLevels", showLevels);
		xml += element("ShowPoints", showPoints);

		xml += element("UsedNarrator", usedNarrator);
		xml += element("Rated", rated);
		xml += element("Liked", liked);
		xml += element("Shared", shared);
		xml += element("Accessories", accessories);
		xml += element("Help", help);

		xml += element("AccountName", accountName);
		xml += element("AccountType", accountType);
		// Time.set takes epoch milliseconds, and only the first 15 characters of its string form
		// are kept; a session time still at zero is written as the epoch.
		Time time = new Time();
		time.set(sessionStart);
		xml += element("StartTime", time.toString().substring(0, 15));
		time.set(sessionEnd);
		xml += element("EndTime", time.toString().substring(0, 15));
		time.set(driveStart);
		xml += element("DriveStartTime", time.toString().substring(0, 15));
		xml += element("ForegroundTime", foregroundTime);
		xml += element("BackgroundTime", backgroundTime);
		xml += element("CameraTime", cameraTime);
		xml += element("AugmentedTime", augmentedTime);
		xml += element("ButtonBoardTime", buttonBoardTime);
		xml += element("DayTime", dayTime);
		xml += element("NightTime", nightTime);
		xml += element("AlgorithmTime", algorithmTime);
		xml += element("LaneDetectTime", laneDetectTime);
		xml += element("CarDetectTime", carDetectTime);
		xml += element("InitialCalibration", initialCalibration);
		xml += element("AverageFrameRate", averageFrameRate);
		xml += element("AverageAlgTime", averageAlgTime);
		xml += element("MaxSpeed", maxSpeed);
		xml += element("AverageSpeed", averageSpeed);
		xml += element("AverageTimeGap", averageTimeGap);
		xml += element("Country", country);
		xml += element("City", city);
		xml += element("Weather", weather);
		xml += element("BubbleAlerts", bubbleAlerts);
		xml += element("UserSnapshots", userSnapshots);
		xml += element("PhoneActivations", phoneActivations);
		xml += element("NavActivations", navActivations);
		xml += element("MusicActivations", musicActivations);
		xml += element("GalleryActivations", galleryActivations);
		xml += element("AutoActivated", autoActivated);
		xml += element("TestMode", testMode);
		// Written as the enum constant's name, such as Exit.
		xml += element("EndCause", endCause.toString());
		// The cast drops the fraction, so 87.9 points are written as 87.
		xml += element("SafetyPoints", (int)safetyPoints);
		xml += closeTag("General");

		xml += tag("Alerts");
		// Records appear in the order they were added, with the same element order for each.
		for (Alert alert : alerts) {
			xml += tag("Alert");
			xml += element("Timestamp", alert.timestamp);
			xml += element("RedAlert", alert.redAlert);
			xml += element("Distance", alert.distance);
			xml += element("ImpactTime", alert.impactTime);
			xml += element("MinDistance", alert.minDistance);
			xml += element("MinImpactTime", alert.minImpactTime);
			xml += element("ResponseTime", alert.responseTime);
			xml += element("Speed", alert.speed);
			xml += element("LastSpeed", alert.lastSpeed);
			xml += element("Bearing", alert.bearing);
			xml += element("Longitude", alert.longitude);
			xml += element("Latitude", alert.latitude);
			xml += element("Altitude", alert.altitude);
			xml += element("GpsAccuracy", alert.gpsAccuracy);
			xml += element("Snapshot", alert.snapshot);
			xml += closeTag("Alert");
		}
		xml += closeTag("Alerts");

		xml += tag("LDWAlerts");
		for (LdwAlert alert : ldwAlerts) {
			xml += tag("LDWAlert");
			xml += element("Timestamp", alert.timestamp);
			xml += element("StartValue", alert.startValue);
			xml += element("EndValue", alert.endValue);
			xml += element("Duration", alert.duration);
			xml += element("Speed", alert.speed);
			xml += element("Bearing", alert.bearing);
			xml += element("Longitude", alert.longitude);
			xml += element("Latitude", alert.latitude);
			xml += element("Altitude", alert.altitude);
			xml += element("GpsAccuracy", alert.gpsAccuracy);
			xml += element("Snapshot", alert.snapshot);
			xml += closeTag("LDWAlert");
		}
		xml += closeTag("LDWAlerts");

		xml += tag("Stops");
		for (Stop stop : stops) {
			xml += tag("Stop");
			xml += element("Timestamp", stop.timestamp);
			xml += element("Duration", stop.duration);
			xml += closeTag("Stop");
		}
		xml += closeTag("Stops");

		xml += tag("Route");
		for (RoutePoint point : routePoints) {
			xml += tag("L");
			// Locale.US forces a dot as the decimal mark so it cannot clash with the comma
			// separator, giving for example "1200,13.50,90.00," plus full-precision longitude and
			// latitude, then ",15,4.00,0.50".
			xml += String.format(Locale.US, "%d,%.2f,%.2f,", point.timestamp, point.speed, point.bearing)
					+ point.longitude + "," + point.latitude
					+ String.format(Locale.US, ",%d,%.2f,%.2f", point.altitude, point.gpsAccuracy, point.speedAccuracy);
			xml += closeTag("L");
		}
		xml += closeTag("Route");
		
		xml += tag("Battery");
		for (BatteryInfo info : batteryInfos) {
			xml += tag("BatteryInfo");
			xml += element("Timestamp", info.timestamp);
			xml += element("Level", info.level);
			xml += element("Temperature", info.temperature);
			xml += element("Charging", info.charging);
			xml += closeTag("BatteryInfo");
		}
		xml += closeTag("Battery");
		
		xml += tag("SnapshotList");
		for (SnapshotInfo info : snapshotInfos) {
			xml += tag("SnapshotInfo");
			xml += element("Timestamp", info.timestamp);
			xml += element("URL", info.url);
			xml += element("Speed", info.speed);
			xml += element("Bearing", info.bearing);
			xml += element("Longitude", info.longitude);
			xml += element("Latitude", info.latitude);
			xml += element("Altitude", info.altitude);
			xml += element("GpsAccuracy", info.gpsAccuracy);
			xml += element("Horizon", info.horizon);
			xml += closeTag("SnapshotInfo");
		}
		xml += closeTag("SnapshotList");

		// The app list is written last, limited by getApps, followed by the run-level snapshot
		// path.
		xml += element("Apps", getApps());
		xml += element("Snapshot", snapshotPath);
		xml += closeTag("Run");
		return xml;
	}

	// Start
	//
	// Initializes the statistics before the run starts
	public final synchronized void start() {
		// Wall-clock start of the session; elapsed timers use nanoTime so later clock changes do
		// not affect them.
		sessionStart = System.currentTimeMillis();
		inForeground = true;
		resetTimers();
	}

	private void resetTimers() {
		// nanoTime divided by 1,000,000 gives milliseconds from an arbitrary origin, so only
		// differences from baseTime are meaningful.
		baseTime = System.nanoTime() / 1000000;
		lastTime = baseTime;
		// Zeroing each marker closes all intervals without counting them; the active flags and
		// nightMode are left unchanged.
		cameraStart = 0;
		augmentedStart = 0;
		dayNightStart = 0;
		algorithmStart = 0;
		laneStart = 0;
		carStart = 0;
		foregroundTime = 0;
		backgroundTime = 0;
		cameraTime = 0;
		augmentedTime = 0;
		buttonBoardTime = 0;
		dayTime = 0;
		nightTime = 0;
		algorithmTime = 0;
		laneDetectTime = 0;
		carDetectTime = 0;
	}

	// End
	//
	// Records the end time and adds the running intervals to the timers
	public final synchronized void stop() {
		sessionEnd = System.currentTimeMillis();
		// Same millisecond scale as the start markers, so each difference below is an interval in
		// milliseconds.
		long time = System.nanoTime() / 1000000;

		// The final foreground or background stretch is measured from lastTime, which resetTimers
		// set.
		if (inForeground)
			foregroundTime += (time - lastTime);
		else
			backgroundTime += (time - lastTime);

		if (cameraActive && cameraStart > 0)
			cameraTime += (time - cameraStart);
		
		// The day/night interval is counted whenever one is open, no matter whether the algorithm
		// is active; nightMode decides which total receives it.
		if (dayNightStart > 0)
			if (nightMode)
				nightTime += (time - dayNightStart);
			else
				dayTime += (time - dayNightStart);
		
		// Stays zero after resetTimers unless a marker is set, in which case buttonBoardMode picks
		// which total gets the time.
		if (augmentedStart > 0)
			if (buttonBoardMode)
				buttonBoardTime += (time - augmentedStart);
			else
				augmentedTime += (time - augmentedStart);
		
		// Each detection timer adds only when both its flag is on and its marker was set, so
		// intervals already closed by the setters are not added again.
		if (algorithmActive && algorithmStart > 0)
			algorithmTime += (time - algorithmStart);
		
		if (laneActive && laneStart > 0)
			laneDetectTime += (time - laneStart);

		if (carActive && carStart > 0)
			carDetectTime += (time - carStart);
	}

	// StartDrive
	//
	// Initialized the timers
	public final void startDrive() {
		// Unlike start, this is not synchronized and restarts every timer from the moment the
		// drive begins.
		long time = System.currentTimeMillis();
		// A gap of more than 500,000,000 ms (about 5.8 days) resets the session start, which also
		// covers a sessionStart still at zero because start was never called.
		if (time - sessionStart > 500000000)
			sessionStart = time;
		
		inForeground = true;
		autoActivated = false;
		driveStart = time;
		resetTimers();

		cameraActive = true;
		// The camera interval opens at baseTime, so stop counts camera time from the start of the
		// drive.
		cameraStart = baseTime;
	}
	
	public final void setNightMode(boolean night) {
		// Each setter samples the clock once so that closing one interval and opening the next use
		// the same instant.
		long time = System.nanoTime() / 1000000;
		
		// Time is added only on a real change: if day began at 1000 ms and night is set at 4000
		// ms, dayTime grows by 3000; repeating the current mode adds nothing.
		if (dayNightStart > 0) {
			if (nightMode && !night)
				nightTime += (time - dayNightStart);
			else if (!nightMode && night)
				dayTime += (time - dayNightStart);
		}

		// The marker is moved only on the first call or on a change, so repeated identical calls
		// keep the interval open.
		if (dayNightStart == 0 || nightMode != night) {
			dayNightStart = time;
			nightMode = night;
		}
	}
	
	public final void setAlgorithmActive(boolean active) {
		long time = System.nanoTime() / 1000000;

		// The first call only records the state; transitions are handled once a marker exists.
		if (algorithmStart > 0) {
			if (algorithmActive && !active) {
				algorithmTime += (time - algorithmStart);
				// Stopping the algorithm also closes any open lane and car detection intervals so
				// they cannot outlast it.
				setLaneActive(false);
				setCarActive(false);

				// The day/night interval is folded into its total here and restarted, so when the
				// algorithm is active again it resumes from the restart time.
				if (dayNightStart > 0) {
					if (nightMode)
						nightTime += (time - dayNightStart);
					else
						dayTime += (time - dayNightStart);
				}

				// Set even if no day/night interval existed before, which opens one in the current
				// nightMode from this moment.
				dayNightStart = time;
			}
			else if (!algorithmActive && active) {
				// On reactivation the idle span is thrown away by moving the marker forward, so
				// day and night time count only while the algorithm runs.
				if (dayNightStart > 0)
					dayNightStart = time;
			}
		}

		// Same rule as setNightMode: the marker and flag change only on the first call or when the
		// state changes.
		if (algorithmStart == 0 || algorithmActive != active) {
			algorithmStart = time;
			algorithmActive = active;
		}
	}

	public final void setLaneActive(boolean active) {
		long time = System.nanoTime() / 1000000;

		// Only an active-to-inactive change adds time; the inactive-to-active change just opens a
		// new interval below.
		if (laneStart > 0 && laneActive && !active)
			laneDetectTime += (time - laneStart);

		if (laneStart == 0 || laneActive != active) {
			laneStart = time;
			laneActive = active;
		}
	}

	public final void setCarActive(boolean active) {
		long time = System.nanoTime() / 1000000;

		// Mirrors setLaneActive for the car detection timer.
		if (carStart > 0 && carActive && !active)
			carDetectTime += (time - carStart);

		if (carStart == 0 || carActive != active) {
			carStart = time;
			carActive = active;
		}
	}

	// AddSpeedSample
	//
	// Updates the maximum and average speed
	public final void addSpeedSample(float speed) {
		// maxSpeed starts at zero, so only positive samples can raise it.
		if (speed > maxSpeed)
			maxSpeed = speed;
		// Running mean with no stored history: an average of 50 over 2 samples plus a sample of 80
		// gives (100 + 80) / 3 = 60.
		averageSpeed = (averageSpeed * speedSamples + speed) / (speedSamples + 1);
		speedSamples++;
	}

	// AddGapSample
	//
	// Updates the average time gap
	public final void addGapSample(float gap) {
		// Same running mean as addSpeedSample, but counted with its own sample count.
		averageTimeGap = (averageTimeGap * gapSamples + gap) / (gapSamples + 1);
		gapSamples++;
	}

	// AddAlert
	//
	// Stores a new alert
	public final Alert addAlert() {
		Alert alert = new Alert();
		alerts.add(alert);
		// The alert is added before its fields are set; the list holds the same object, so values
		// the caller sets later still appear in the XML.
		alert.timestamp = (int) (System.nanoTime() / 1000000 - baseTime);
		return alert;
	}

	// AddLdwAlert
	//
	// Store an LDW alert
	public final LdwAlert addLdwAlert() {
		LdwAlert alert = new LdwAlert();
		ldwAlerts.add(alert);
		// Cast to int milliseconds since baseTime, which stays in range for about 24.8 days of run
		// time.
		alert.timestamp = (int) (System.nanoTime() / 1000000 - baseTime);
		return alert;
	}
	
	// StartStop
	//
	// Start a stop
	public final Stop startStop() {
		// The stop is not yet stored; only stops passed to endStop reach the list and the XML.
		Stop stop = new Stop();
		stop.timestamp = (int) (System.nanoTime() / 1000000 - baseTime);
		return stop;
	}
	
	// EndStop
	//
	// Ends a stop
	public final void endStop(Stop stop) {
		// Duration is the time from the stop's recorded timestamp until now, measured on the same
		// baseTime scale.
		stop.duration = (int) (System.nanoTime() / 1000000 - baseTime) - stop.timestamp;
		stops.add(stop);
	}

	// AddRoutePoint
	//
	// Adds a route point to the list
	public final RoutePoint addRoutePoint() {
		// The point is stored right away with its timestamp; the caller fills speed, position and
		// accuracy on the returned object.
		RoutePoint point = new RoutePoint();
		routePoints.add(point);
		point.timestamp = (int) (System.nanoTime() / 1000000 - baseTime);
		return point;
	}
}
