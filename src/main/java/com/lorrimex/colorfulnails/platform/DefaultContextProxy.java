/*
 * Forwards every IContextProxy call to an IContextService, and can hold most calls back until that
 * service is available. A one-shot latch is the gate: the methods that wait for it block until
 * init() supplies the service, or until the constructor is told not to wait. If the waiting thread
 * is interrupted, the call gives up and returns null, false or 0 instead of the service's answer.
 * delete, addFav and delFav call the service at once without the latch, so they rely on svc being
 * set already.
 */
package com.lorrimex.colorfulnails.platform;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.lorrimex.colorfulnails.platform.service.IContextService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DefaultContextProxy implements IContextProxy {

	/**
	 * Replaced by init(); whatever was passed to the constructor is used until then.
	 */
	private IContextService svc;
	
	/**
	 * Count of one: the first countDown releases all waiters for good, and any later countDown has
	 * no effect.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	
	/**
	 * With waitingInit false the latch opens at once, so the given svc is used immediately; with
	 * true, calls that wait block until init() runs.
	 */
	public DefaultContextProxy(IContextService svc,boolean waitingInit) {
		this.svc = svc;
		if (!waitingInit) {
			latch.countDown();
		}
	}
	
	/**
	 * Waits for init() by default.
	 */
	public DefaultContextProxy(IContextService svc) {
		this(svc,true);
	}
	
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#init(java.lang.Object)
	 */
	@Override
	public void init(Object service) {
		// The argument must be an IContextService, or the cast throws ClassCastException and the
		// latch stays closed.
		svc = (IContextService) service;
		
		latch.countDown();
	}
	
	
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getCurrentUserId()
	 */
	@Override
	public String getCurrentUserId() throws RemoteException {
		try {
			// Blocks with no timeout; if init() is never called and the constructor waited, this
			// never returns.
			latch.await();
			return svc.getCurrentUserId();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reached only when the wait was interrupted.
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#refreshPicInfo(java.lang.String)
	 */
	@Override
	public PicInfo refreshPicInfo(String picId) throws RemoteException {
		try {
			latch.await();
			return svc.refreshPicInfo(picId);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#deletePicInfo(java.lang.String)
	 */
	@Override
	public void deletePicInfo(String picId) throws RemoteException {
		try {
			latch.await();
			svc.deletePicInfo(picId);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#setOption(java.lang.String, java.lang.String)
	 */
	@Override
	public void setOption(String key, String val) throws RemoteException {
		try {
			latch.await();
			svc.setOption(key, val);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getCachedPiclist()
	 */
	@Override
	public List<PicInfo> getCachedPiclist() throws RemoteException {
		try {
			latch.await();
			return svc.getCachedPiclist();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getPiclist(int)
	 */
	@Override
	public List<PicInfo> getPiclist(int offset) throws RemoteException {
		try {
			latch.await();
			return svc.getPiclist(offset);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getCommand(java.lang.String)
	 */
	@Override
	public Command getCommand(String extId) throws RemoteException {
		try {
			latch.await();
			return svc.getCommand(extId);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;		
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#delete(java.lang.String)
	 */
	@Override
	public boolean delete(String pid) throws RemoteException {
		// Does not wait on the latch, so a call made before init() goes to the svc given to the
		// constructor, or throws NullPointerException if that was null.
		return svc.delete(pid);
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#addFav(java.lang.String)
	 */
	@Override
	public boolean addFav(String pid) throws RemoteException {
		return svc.addFav(pid);
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#delFav(java.lang.String)
	 */
	@Override
	public boolean delFav(String pid) throws RemoteException {
		return svc.delFav(pid);
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getOriginalPic(java.lang.String)
	 */
	@Override
	public Bitmap getOriginalPic(String id) throws RemoteException {
		try {
			latch.await();
			return svc.getOriginalPic(id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getAvatar(java.lang.String)
	 */
	@Override
	public Bitmap getAvatar(String id) throws RemoteException {
		try {
			latch.await();
			return svc.getAvatar(id);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#uploadPic(android.graphics.Bitmap)
	 */
	@Override
	public boolean uploadPic(Bitmap pic) throws RemoteException {
		try {
			latch.await();
			return svc.uploadPic(pic);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// An interrupted wait reports the upload as not done.
		return false;
		
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#sendCommand(java.lang.String, com.lorrimex.colorfulnails.platform.Command)
	 */
	@Override
	public void sendCommand(String extId, Command cmd) throws RemoteException {
		try {
			latch.await();
			svc.sendCommand(extId, cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#changeExtensionState(java.lang.String, int)
	 */
	@Override
	public void changeExtensionState(String extId, int state)
			throws RemoteException {
		try {
			latch.await();
			svc.changeExtensionState(extId, state);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.lorrimex.colorfulnails.platform.IContextProxy#getTimefix()
	 */
	@Override
	public long getTimefix() throws RemoteException {
		try {
			latch.await();
			return svc.getTimefix();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// An interrupted wait yields 0.
		return 0;
	}
}
