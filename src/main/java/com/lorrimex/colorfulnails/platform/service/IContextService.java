/*
 * Declares the calls a picture service answers: paged and cached picture lists, single-picture
 * refresh, avatars and full pictures, favourites, uploads and deletes, session and login, options,
 * and commands exchanged with extensions. Every call may throw RemoteException, which
 * ContextException extends.
 */
package com.lorrimex.colorfulnails.platform.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorrimex.colorfulnails.platform.Command;
import com.lorrimex.colorfulnails.platform.PicInfo;

import java.util.List;

/**
 * The calls that ContextService serves. Its clients run in the same process and cast the bound
 * binder, the Stub itself, to this interface.
 */
public interface IContextService extends IInterface {

	/**
	 * Stub supplies only asBinder, returning itself, and handles no transactions. A subclass must
	 * implement every call, and a caller reaches it only by holding the object directly.
	 */
	public static abstract class Stub extends Binder implements IContextService {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	void deletePicInfo(String picId) throws RemoteException;

	void changeExtensionState(String extid, int state) throws RemoteException;

	long getTimefix() throws RemoteException;

	boolean loadSession() throws RemoteException;

	boolean loginAutomatically() throws RemoteException;

	String getCurrentUserId() throws RemoteException;

	PicInfo refreshPicInfo(String id) throws RemoteException;

	List<PicInfo> getCachedPiclist() throws RemoteException;

	Bitmap getAvatar(String id) throws RemoteException;

	Bitmap getOriginalPic(String id) throws RemoteException;

	boolean addFav(String id) throws RemoteException;

	boolean delete(String id) throws RemoteException;

	boolean delFav(String id) throws RemoteException;

	/**
	 * The offset picks the page; GalleryTest sees ten rows per page.
	 */
	List<PicInfo> getPiclist(int offset) throws RemoteException;

	boolean uploadPic(Bitmap pic) throws RemoteException;

	boolean init() throws RemoteException;

	void setOption(String key, String val) throws RemoteException;

	Command getCommand(String extId) throws RemoteException;

	void sendCommand(String sender, Command command) throws RemoteException;
}
