/*
 * Holds numeric settings and one boolean flag for the instruction package as static fields that
 * are not final, so a change made anywhere in the process is seen by every reader of the field.
 */
package bradavik.instruction;

public final class InstConf {
	
	static int NORMAL_NUM_SUCCESSORS = 2;
	
	static int U_TURN_ANGLE_MARGIN = 10;
	static int MIN_DIST_TO_DEST = 20;
	
	static int HIGHWAY_MAP_MARGIN_DISTANCE = 120;
	static int MAIN_ROAD_MAP_MARGIN_DISTANCE = 80;
	static int STREET_MAP_MARGIN_DISTANCE = 80;
	static int PREPARE_SOUND_DIST_PERCENTAGE = 50;
	static int MAJOR_HIGHWAY_NOW_DIST = 200;
	static int HIGHWAY_NOW_DIST = 160;
	static int SECONDARY_HIGHWAY_NOW_DIST = 75;
	static int MAIN_ROAD_NOW_DIST = 40;
	static int STREET_NOW_DIST = 40;
	static int DESTINATION_NOW_DIST = 20;
	/**
	 * The only public value here; all the other fields are package-private, so only classes in
	 * this package can read or change them.
	 */
	public static int PEDESTRIAN_NOW_DIST = 30;
	static int MAJOR_HIGHWAY_NOW_TIME = 7000;
	static int HIGHWAY_NOW_TIME = 7000;
	static int SECONDARY_HIGHWAY_NOW_TIME = 6000;
	static int MAIN_ROAD_NOW_TIME = 5000;
	static int STREET_NOW_TIME = 5000;
	static int DESTINATION_NOW_TIME = 2000;
	static int PEDESTRIAN_NOW_TIME = 7000;
	static int HIGHWAY_COMPOSITE_DIST = 250;
	static int MAIN_ROAD_COMPOSITE_DIST = 150;
	static int STREET_COMPOSITE_DIST = 100;
	static int BIFURCATION_EXTRA_EXIT_DIST = 130;
	static int JUNCTION_EXTRA_EXIT_DIST = 20;
	
	static boolean SWITCH_COMPOSITE_MAPS = false;
	static int MIN_SPEED_TO_EARLY_WARNING_SOUNDS = 20000;
	static int MAN_MAP_ROUTE_DISTANCE = 400;
}
