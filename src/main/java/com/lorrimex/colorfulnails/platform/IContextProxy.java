/*
 * Declares the calls that code uses to reach the context service: options, picture lists and
 * details, favourites, avatars and original bitmaps, uploads, and command exchange with
 * extensions. Every call except init can throw RemoteException. init supplies the service object
 * that the other calls are made against.
 */
package com.lorrimex.colorfulnails.platform;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.List;

public interface IContextProxy {
	/**
	 * Hands over the service object that the other calls will use.
	 */
	void init(Object service);

	String getCurrentUserId() throws RemoteException;

	PicInfo refreshPicInfo(String picId) throws RemoteException;

	void deletePicInfo(String picId) throws RemoteException;

	void setOption(String key, String val) throws RemoteException;

	List<PicInfo> getCachedPiclist() throws RemoteException;

	/**
	 * Takes a start position in the picture list.
	 */
	List<PicInfo> getPiclist(int startIndex) throws RemoteException;

	Command getCommand(String extId) throws RemoteException;

	boolean delete(String pid) throws RemoteException;

	boolean addFav(String pid) throws RemoteException;

	boolean delFav(String pid) throws RemoteException;

	Bitmap getOriginalPic(String id) throws RemoteException;

	Bitmap getAvatar(String id) throws RemoteException;

	boolean uploadPic(Bitmap pic) throws RemoteException;

	void sendCommand(String extId, Command cmd) throws RemoteException;

	void changeExtensionState(String extId, int state) throws RemoteException;

	long getTimefix() throws RemoteException;

}
