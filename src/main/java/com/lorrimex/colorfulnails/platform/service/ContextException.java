package com.lorrimex.colorfulnails.platform.service;

import android.os.RemoteException;

/**
 * A failed service call, such as "NETWORK_ERROR", raised through the binder methods.
 */
public class ContextException extends RemoteException {
	/**
	 * The state text becomes the exception's message.
	 */
	public ContextException(String state) {
		super(state);
	}
}
