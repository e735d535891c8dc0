/*
 * IOException subtype for message-passing failures, whose no-argument constructor delegates to the
 * one taking a state message.
 */
package com.lorrimex.colorfulnails.platform.message;

import java.io.IOException;

public class MessagePassingException extends IOException{
	public MessagePassingException(){
        this("");
    }

    public MessagePassingException(String state){
        super(state);
    }
}
