/*
 * Keeps user configuration tables and one tunable value: a flat array of server entries, empty
 * language and customization-key arrays, and a turn probability factor with its setter.
 * SERVER_URLS is not an array of records but a flat String array read in strides of three. Entry n
 * has its display name at 3n, its handset URL at 3n+1 and a numeric type code, stored as a string,
 * at 3n+2. The second entry, for example, spans indices 3, 4 and 5. Adding or removing an entry
 * must always add or remove all three strings, or every later entry shifts out of step.
 */
package bradavik.common;

/**
 * Every member is static. The arrays are final references, but their elements can still be
 * reassigned, and the turn factor is a plain mutable field shared by every caller.
 */
public class UserConst
{
	//entries are triples: name, server URL, server type
	final public static String[] SERVER_URLS =
	{
		"Nightly"								,"http://test10.core.nav-server.example/andromeda/handset","6",
		"LocalHost-android"						,"http://10.0.2.2:8080/inca/handset","1",
		"LocalHost"								,"http://localhost:8080/inca/handset","1",
		"Lapaz1"          						,"http://lapaz1.nav-server.example/inca/handset","1",
		"Lapaz2"          						,"http://lapaz2.nav-server.example/andromeda/handset","1",
		"Lapaz3"          						,"http://lapaz3.nav-server.example/inca/handset","1",
		"Lapaz4"          						,"http://lapaz4.nav-server.example/andromeda/handset","1",
		"Lapaz5"          						,"http://lapaz5.nav-server.example/andromeda/handset","1",
		"Lapaz58080"                     		,"http://lapaz.nav-server.example:58080/inca/handset","1",
		"Lapaz6"          						,"http://lapaz6.nav-server.example/andromeda/handset","1",
		"lapaz7"          						,"http://lapaz7.nav-server.example/inca/handset","1",
		"Lapaz8-testdrive"                		,"http://lapaz.nav-server.example:58080/testdrive/handset","1",
		"Lapaz10"         						,"http://lapaz10.nav-server.example/andromeda/handset","1",
		"Lapaz22" 								,"http://lapaz22.nav-server.example/andromeda/handset","1",
		"Tomcat11"         						,"http://cct11.projects.nav-server.example/andromeda/handset","2",
		"Tomcat12"         						,"http://test.travel.nav-server.example/andromeda/handset","2",
		"Tomcat13"         						,"http://test.t3.nav-server.example/andromeda/handset","2",
		"Tomcat14"         						,"http://test.projects.nav-server.example/andromeda/handset","2",
		"Tomcat15"         						,"http://test.auto.nav-server.example/andromeda/handset","2",
		"Tomcat16"         						,"http://test.stability.nav-server.example/andromeda/handset","2",
		"Tomcat17"         						,"http://test.server.nav-server.example/andromeda/handset","2",
		"Tomcat18" 								,"http://core.projects.nav-server.example/andromeda/handset","2",
		"Tomcat19" 								,"http://dc.projects.nav-server.example/andromeda/handset","2",
		"Tomcat20" 								,"http://cct20.projects.nav-server.example/andromeda/handset","2",
		"Tomcat21" 								,"http://v5.projects.nav-server.example/andromeda/handset","2",
		"Tomcat22" 								,"http://bc.projects.nav-server.example/andromeda/handset","2",
		"Tomcat23" 								,"http://bc2.projects.nav-server.example/andromeda/handset","2",
		"tomcat31" 								,"http://t31.projects.nav-server.example/andromeda/handset","2",
		"tomcat32" 								,"http://t32.projects.nav-server.example/andromeda/handset","2",
		"tomcat33" 								,"http://t33.projects.nav-server.example/andromeda/handset","2",
		"tomcat34" 								,"http://t34.projects.nav-server.example/andromeda/handset","2",
		"tomcat35" 								,"http://t35.projects.nav-server.example/andromeda/handset","2",
		"tomcat36" 								,"http://t36.projects.nav-server.example/andromeda/handset","2",
		"tomcat37" 								,"http://t37.projects.nav-server.example/andromeda/handset","2",
		"tomcat38" 								,"http://t38.projects.nav-server.example/andromeda/handset","2",
		"tomcat39" 								,"http://t39.projects.nav-server.example/andromeda/handset","2",
		"tomcat40" 								,"http://t40.projects.nav-server.example/andromeda/handset","2",
		"tomcat41" 								,"http://t41.projects.nav-server.example/andromeda/handset","2",
		"tomcat42" 								,"http://t42.projects.nav-server.example/andromeda/handset","2",
		"tomcat43" 								,"http://t43.projects.nav-server.example/andromeda/handset","2",
		"tomcat44" 								,"http://t44.projects.nav-server.example/andromeda/handset","2",
		"Test1"                            		,"http://test1.core.nav-server.example/andromeda/handset","6",
		"Test2"                            		,"http://test2.core.nav-server.example/andromeda/handset","6",
		"Test3"                            		,"http://test3.core.nav-server.example/andromeda/handset","6",
		"Test4"                            		,"http://test4.core.nav-server.example/andromeda/handset","6",
		"Test5"                            		,"http://test5.core.nav-server.example/andromeda/handset","6",
		"Test6"                            		,"http://test6.core.nav-server.example/andromeda/handset","6",
		"Test7"                            		,"http://test7.core.nav-server.example/andromeda/handset","6",
		"Test8"                            		,"http://test8.core.nav-server.example/andromeda/handset","6",
		"Test9"                            		,"http://test9.core.nav-server.example/andromeda/handset","6",
		"Test10"                            	,"http://test10.core.nav-server.example/andromeda/handset","6",
		"Test13"                            	,"http://203.0.113.7:13080/andromeda/handset","6",
		"Test14"                            	,"http://test14.core.nav-server.example/andromeda/handset","6",
		"Test15"                        	    ,"http://test15.core.nav-server.example/andromeda/handset","6",
		"Test30"                        	    ,"http://test30.core.nav-server.example/andromeda/handset","6",
		"atp1"          						,"http://atp1.navigator.nav-server.example/navapp/handset","3",
		"atp2"          						,"http://atp2.navigator.nav-server.example/navapp/handset","3",
		"atp3"          						,"http://atp3.navigator.nav-server.example/navapp/handset","3",
		"atp4"          						,"http://atp4.navigator.nav-server.example/navapp/handset","3",
		"atp5"          						,"http://atp5.navigator.nav-server.example/navapp/handset","3",
		"atp6"          						,"http://atp6.navigator.nav-server.example/navapp/handset","3",
		"atp7"          						,"http://atp7.navigator.nav-server.example/navapp/handset","3",
		"presale"								,"http://polaris.presale.nav-server.example/polaris/handset","5",
		"demo"          						,"http://demo.nav-server.example/navapp/handset","3",
		"carrier_a"								,"http://carrier-a.navigator.nav-server.example/polaris/handset","5",
		"staging"          						,"http://stg.navigator.nav-server.example/navapp/handset","4",
		"carrier_b"          					,"http://carrier-b.navigator.nav-server.example/navapp/handset","4",
		"carrier_c"          					,"http://carrier-c.navigator.nav-server.example/polaris/handset","4",
		"carrier_d"          					,"http://carrier-d.navigator.nav-server.example/navapp/handset","4",
		"carrier_e"          					,"http://carrier-e.navigator.nav-server.example/navapp/handset","4",
		"carrier_f"          					,"http://carrier-f.polaris.nav-server.example/polaris/handset","4",
		"carrier_g_fr-prod"						,"http://carrier-g-fr.navigator.nav-server.example/navapp/handset","4",
		"carrier_g_uk-prod"          			,"http://carrier-g-uk.navigator.nav-server.example/navapp/handset","4"
	};
	/**
	 * Empty array: loops over it run zero times, and any index lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final public static String[] LANGUAGES = {};
	/**
	 * Also empty, with the same consequences as LANGUAGES for callers that iterate over it or
	 * index it.
	 */
	final public static String[] CUSTOMIZATION_OVERRIDE_KEYS = {};

	public  static final void setLogLevel(int a_logLevel)
	{		
	}

	/**
	 * Starts at 85 and holds whatever value was last stored. As a public non-final field, it can
	 * also be assigned directly without going through the setter.
	 */
	public static int TURN_PROBABILITY_FACTOR = 85;
	/**
	 * Stores the argument as given, with no range check, so zero, negative or very large values
	 * are kept unchanged.
	 */
	public static final void setTurnProbabilityFactor(int a_factor)
	{
		TURN_PROBABILITY_FACTOR=a_factor;
	}
}
