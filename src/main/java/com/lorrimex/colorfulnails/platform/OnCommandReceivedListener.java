/*
 * Single-method callback that is handed each received Command.
 */
package com.lorrimex.colorfulnails.platform;

public interface OnCommandReceivedListener {
	void onCommandReceived(Command cmd);
}
