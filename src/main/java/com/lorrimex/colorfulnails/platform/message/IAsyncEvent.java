/*
 * Callback contract that receives either a result object on success or a sender together with a
 * MessagePassingException on failure.
 */
package com.lorrimex.colorfulnails.platform.message;

public interface IAsyncEvent {

	void onSuccess(Object data);
    void onError(Object sender, MessagePassingException error);
}
