/*
 * Collects shared constants: preference keys with their defaults, the server base address and
 * request paths, network and location timings, and image size limits. Interface fields are
 * implicitly public static final, and ListActivity implements this interface so it can use these
 * names unqualified.
 */
package com.lorrimex.colorfulnails;

public interface Properties {
	
	public static final String KEY_OWNER = "PICLIST_FILTER_OWNER";
	public static final String KEY_FAV = "PICLIST_FILTER_FAV";
	public static final String VAL_OWNER_ANY = "";
	public static final String VAL_OWNER_YES = "true";
	public static final String VAL_OWNER_NO = "false";
	public static final String VAL_FAV_ANY = "";
	public static final String VAL_FAV_YES = "true";
	public static final String VAL_FAV_NO = "false";

	/**
	 * Both list filters default to their ANY values.
	 */
	public static final String DEFAULT_PICLIST_FILTER_OWNER = VAL_OWNER_ANY;
	public static final String DEFAULT_PICLIST_FILTER_FAV = VAL_FAV_ANY;
	
	public static final String KEY_USELOCATION = "uselocation";
	public static final String DEFAULT_USE_LOCATION = "true";
	
	public static final String KEY_RUN_IN_BACKGROUND = "run_in_background";
	public static final String DEFAULT_RUN_IN_BACKGROUND = "true";
	
	public static final String KEY_CACHED_USERLIST = "cached_userlist";
	/**
	 * The default reads as an empty JSON array.
	 */
	public static final String DEFAULT_CACHED_USERLIST = "[]";
	
	/**
	 * Three distinct codes: 0 unknown, 1 foreground, 2 background.
	 */
	public static final int UNKNOWN = 0;
	public static final int BACKGROUND = 2;
	public static final int FOREGROUND = 1;
	
	/**
	 * The picture server's address: the system property colorfulnails.server when it is set.
	 */
	public static final String SERVER_HOST = System.getProperty("colorfulnails.server", "https://203.0.113.10/mynail");
	/**
	 * SERVER_HOST is evaluated once at class initialisation, so setting the system property after
	 * that has no effect.
	 */
	public static final String USER_AGENT = "Agent from Example Works.";
	public static final String PATH_MYPIC = "/getMyPic.php";
	public static final String PATH_FAVPIC = "/getFavor.php";
	public static final String PATH_QUERY_PIC = "/queryPic.php";
	public static final String PATH_ALLPIC = "/getPic.php";
	public static final String PATH_UPLOAD = "/uploadPic.php";
	public static final String PATH_ADDFAV = "/addFavor.php";
	public static final String PATH_DELFAV = "/deleteFavor.php";
	public static final String PATH_DELPIC = "/deletePic.php";
	public static final String PATH_AUTOREG = "/generateUser.php";
	public static final String SERVER_TIMEZONE = "GMT";
	
	public static final String KEY_DEVICE_ID = "DeviceId";
	public static final String DEFAULT_DEVICE_ID = "NOT_AVALABLE";
	
	public static final int CONNECTION_TIME_OUT = 60000;
	public static final int SO_PUSH_TIME_OUT = 20000;
	public static final int SO_PULL_TIME_OUT = 28800000;
	
	public static final int EXCEPTION_SLEEP = 5000;
	
	/**
	 * As constant expressions these fold at compile time: 5 * 60 * 1000 is 300000 and 120 * 1000
	 * is 120000.
	 */
	public static final int LOCATION_UPDATE_PERIOD = 5 * 60 * 1000;
	public static final int LOCATION_TIMEOUT = 120 * 1000;
	public static final String DEFAULT_MESSAGE_DIGEST_ALG = "SHA1";

	public static final String DEFAULT_CHARSET = "utf-8";
	public static final String HOME_DIR = "colorfulnail";

	/**
	 * The crop size is square at 480 by 480, while the small size fixes only a width of 128.
	 */
	public static final int IMAGE_CROP_WIDTH = 480;
	public static final int IMAGE_CROP_HEIGHT = 480;
	public static final int IMAGE_SMALL_WIDTH = 128;
	
	public static final int MAX_IMAGE_TRANSFERRED_SIDE_LENGTH = 800;
}
