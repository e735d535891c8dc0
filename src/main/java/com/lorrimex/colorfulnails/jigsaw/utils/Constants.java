/*
 * String keys that name the audio and level preferences and the flags marking that either setting
 * was changed, so components can pass them between each other.
 */
package com.lorrimex.colorfulnails.jigsaw.utils;

/**
 * Class contains keys, which connect components of application
 * 
 */
public class Constants {
	static public final String KEY_PREFER_AUDIO = "prefer_audio";
	
	static public final String KEY_PREFER_LEVEL = "prefer_level";
	
	static public final String KEY_PREFERENCES_AUDIO_SETTING_MODIFIED = "preferences_audio_setting_modified";
	static public final String KEY_PREFERENCES_LEVEL_SETTING_MODIFIED = "preferences_level_setting_modified";
}
