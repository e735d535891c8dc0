/*
 * Integer command codes for the platform, grouped by value range: user and UI lifecycle from 1,
 * messaging from 17, and game session events from 33.
 */
package com.lorrimex.colorfulnails.platform;

public interface CommandList {

	public static final int CMD_USER_INFO_MODIFIED = 1;
	public static final int CMD_UI_RESUMED = 2;
	public static final int CMD_UI_STOPPED = 3;
	public static final int CMD_SEND_MSG = 17;
	public static final int CMD_MSG_SENDING = 18;
	public static final int CMD_MSG_SENDED = 19;
	public static final int CMD_NEW_MSG_RECEIVED = 20;
	public static final int CMD_TALKING_TO = 21;
	public static final int CMD_RESEND_MSG = 22;
	
	/**
	 * Game codes run from 33 to 41 without gaps. A new code should avoid the values already used
	 * above so that every command stays distinct.
	 */
	public static final int CMD_GAME_OPEN_NEW = 33;
	public static final int CMD_GAME_OPEN_RESPONSE = 34;
	public static final int CMD_GAME_ACTION = 35;
	public static final int CMD_GAME_RESPONSE = 36;
	public static final int CMD_GAME_ABORTED = 37;
	public static final int CMD_GAME_CANCELED = 38;
	public static final int CMD_GAME_WAITING_FOR_OPPONENT_MOVE = 39;
	public static final int CMD_GAME_WAITING_FOR_MY_MOVE = 40;
	public static final int CMD_GAME_RESULT = 41;
}
