package com.lorrimex.colorfulnails.platform;

import android.content.Context;

import com.lorrimex.colorfulnails.platform.service.ContextService;

/**
 * Extension entry point driven by the platform.
 */
public interface ExtensionController {
	/**
	 * Initializes the extension with the given context and service.
	 */
	boolean init(Context context,ContextService service);
	
	/**
	 * Callback once a command was received.
	 */
	void onCommandReceived(String extId,Command cmd);
}
