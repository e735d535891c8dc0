/*
 * Polls a context proxy for commands addressed to one extension id on its own thread. The
 * constructor starts that thread and passes each non-null command to the listener. Polling ends
 * when a null command arrives or when stop is called.
 */
package com.lorrimex.colorfulnails.platform;

import android.os.RemoteException;

import com.lorrimex.colorfulnails.platform.service.IContextService;

public class CommandReceiver implements Runnable {

	private OnCommandReceivedListener listener;
	private IContextProxy ctx;
	private String extId;
	private boolean running;
	private Thread thread;
	
	public CommandReceiver(IContextService svc, String extId, OnCommandReceivedListener listener) {
		this(new DefaultContextProxy(svc, false), extId, listener);
	}

	public CommandReceiver(IContextProxy ctx, String extId, 
			OnCommandReceivedListener listener) {
		this.ctx = ctx;
		this.extId = extId;
		this.listener = listener;
		running = true;
		// The thread starts inside the constructor, so the listener may be called before the
		// caller has the receiver back.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		while (running) {
			try {
				Command cmd = ctx.getCommand(extId);
				// A null command ends the loop for good. A RemoteException is only printed, and
				// polling goes on.
				if (cmd != null) {
					listener.onCommandReceived(cmd);
				} else
					break;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		running = false;
		// The interrupt is sent in case the polling thread is waiting inside getCommand, so it can
		// reach the running check.
		thread.interrupt();
	}
}
