/*
 * Runs an Android service that owns the database handler and the context handler built on it, and
 * hands clients a binder whose methods mostly forward straight to the context handler. It also
 * carries commands from the framework to extensions: for each ID in IDS, a queue and a semaphore
 * form a blocking channel. postCommand adds to it and releases a permit only while the extension
 * is ACTIVE, and getCommand waits for a permit and then polls. Extension states and the one-time
 * init flag are read and written under mutex. onCreate must run before the binder is used, since
 * it creates the handlers and the channels.
 */
package com.lorrimex.colorfulnails.platform.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lorrimex.colorfulnails.Properties;
import com.lorrimex.colorfulnails.extension.ExtensionProperties;
import com.lorrimex.colorfulnails.platform.Command;
import com.lorrimex.colorfulnails.platform.CommandList;
import com.lorrimex.colorfulnails.platform.ContextHandler;
import com.lorrimex.colorfulnails.platform.DatabaseHandler;
import com.lorrimex.colorfulnails.platform.ExtensionController;
import com.lorrimex.colorfulnails.platform.PicInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class ContextService extends Service implements Properties, ExtensionProperties, CommandList{
	private DatabaseHandler db;
	private ContextHandler ctx;
	private ActivityManager activityManager;
	
	// the binder
	private IContextService.Stub svcBinder = new IContextService.Stub() {

		@Override
		public void deletePicInfo(String picId) throws RemoteException {
			db.deletePicInfo(picId);
		}

		@Override
		public void changeExtensionState(String extid, int state)
				throws RemoteException {
			// Holding mutex keeps a state change from landing between postCommand's state check
			// and its enqueue.
			synchronized(mutex){
				extStates.put(extid, state);
			}
		}
		
		@Override
		public long getTimefix() throws RemoteException {
			return ctx.getTimeFix();
		}
		
		@Override
		public boolean loadSession() throws RemoteException {
			return ctx.loadSession();
		}

		@Override
		public boolean loginAutomatically() throws RemoteException {
			return ctx.loginAutomatically();
		}

		@Override
		public String getCurrentUserId() throws RemoteException {
			return ctx.getCurrentUserId();
		}

		@Override
		public PicInfo refreshPicInfo(String id) throws RemoteException {
			return ctx.queryPicById(id);
		}

		@Override
		public List<PicInfo> getCachedPiclist() throws RemoteException {
			return ctx.getCachedPiclist();
		}

		@Override
		public Bitmap getAvatar(String id) throws RemoteException {
			return ctx.getAvatar(id);
		}

		@Override
		public Bitmap getOriginalPic(String id) throws RemoteException {
			return ctx.getAvatarOriginal(id);
		}

		@Override
		public boolean addFav(String id) throws RemoteException {
			return ctx.addFav(id);
		}

		@Override
		public boolean delete(String id) throws RemoteException {
			return ctx.delete(id);
		}

		@Override
		public boolean delFav(String id) throws RemoteException {
			return ctx.delFav(id);
		}

		@Override
		public List<PicInfo> getPiclist(int offset) throws RemoteException {
			return ctx.getPiclist(offset);
		}

		@Override
		public boolean uploadPic(Bitmap pic) throws RemoteException {
			return ctx.uploadPic(pic);
		}

		@Override
		public boolean init() throws RemoteException {
			// The flag is set only after ctx.init succeeds. A failed init returns false and the
			// next call tries again, while every call after a success returns true without calling
			// ctx.init.
			synchronized(mutex){
				if(!inited)
					if (ctx.init()) {
						inited = true;
					}else return false;
				return true;
			}
		}

		@Override
		public void setOption(String key, String val) throws RemoteException {
			ctx.setOption(key, val);
		}


		@Override
		public Command getCommand(String extId) throws RemoteException {
			// Blocks the calling binder thread until a command is posted for extId.
			return ContextService.this.getCommand(extId);
		}

		@Override
		public void sendCommand(String sender, Command command)
				throws RemoteException {
			// A null sender, or one with no registered handler, makes the command vanish without
			// error.
			if(sender==null)return;
			ExtensionController handler=msghandlers.get(sender);
			if(handler!=null)handler.onCommandReceived(sender, command);
		}
	};
	
	/**
	 * Guards inited and extStates, and serializes postCommand.
	 */
	private Object mutex = new Object();
	private boolean inited = false;
	
	// registered extensions
	private Map<String, ExtensionController> msghandlers=new HashMap<String, ExtensionController>();
	/**
	 * Each queue pairs with the semaphore of the same ID in cmdSems, and one permit is released
	 * per added command, after the add.
	 */
	private Map<String, ConcurrentLinkedQueue<Command>> cmdQueues=new HashMap<String, ConcurrentLinkedQueue<Command>>();
	private Map<String, Semaphore> cmdSems=new HashMap<String, Semaphore>();
	
	private Map<String, Integer> extStates = new HashMap<String, Integer>();

	@Override
	public IBinder onBind(Intent arg0) {
		return svcBinder;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		Log.v("size","test1");
		// The database handler is built first because the context handler takes it.
		db=new DatabaseHandler(this);
		ctx = new ContextHandler(this, db);
		activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		// Every known ID starts with an empty queue, a semaphore with zero permits, and INACTIVE
		// state.
		for (String id : IDS) {
			cmdQueues.put(id, new ConcurrentLinkedQueue<Command>());
			cmdSems.put(id, new Semaphore(0));
			extStates.put(id, INACTIVE);
		}
	}
	
	public DatabaseHandler getFrameworkDatabase(){return db;}
	public ContextHandler getContextHandler(){return ctx;}
	
	@Override
	public void onDestroy(){
		Log.d("ContextService", "destroying...");
		Log.d("destroy", "refresher");
		Log.d("destroy", "reader");
		Log.d("destroy", "context");
		// The context handler is shut down before the database it uses is closed.
		ctx.onDestroy();
		Log.d("destroy", "closing database");
		db.close();
		Log.d("destroy", "calling super.onDestroy");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// START_STICKY asks the system to recreate the service if its process is killed.
		return Service.START_STICKY;
	}
	
	// send message from framework to extension
	public void postCommand(String eid, Command command){
		// Null IDs or commands are ignored rather than queued.
		if(eid==null||command==null) return;
		synchronized(mutex){
			// Commands are queued only for ACTIVE extensions; others silently drop them.
			if(getExtensionState(eid)==ACTIVE){
				ConcurrentLinkedQueue<Command> q = cmdQueues.get(eid);
				// The command is added before the permit is released, so a consumer woken by the
				// permit finds it in the queue.
				q.add(command);
				Semaphore s=cmdSems.get(eid);
				s.release();
			}
		}
	}
	
	/**
	 * Waits without holding mutex, since holding it while blocked would stop postCommand from
	 * releasing the permit.
	 */
	public Command getCommand(String extId){
		if(extId==null) return null;
		Command ret = null;
		// Extensions outside ExtensionProperties.IDS have no semaphore and queue, so this throws on
		// acquire for them.
		Semaphore sem = cmdSems.get(extId);
		ConcurrentLinkedQueue<Command> q = cmdQueues.get(extId);
		try{
			sem.acquire();
		}catch(InterruptedException e){
			// An interrupted wait returns null and takes no command from the queue.
			return null;
		}
		ret=q.poll();
		return ret;
	}
	
	public int getApplicationStatus() {
		// Result is UNKNOWN when this package has no running process, FOREGROUND when it is in the
		// foreground, and BACKGROUND otherwise.
		int status = UNKNOWN;
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		if (list != null) {
			String packageName = getPackageName();
			for (ActivityManager.RunningAppProcessInfo process : list) {
				// Only the process named exactly like this package counts; the first match decides
				// and the loop stops.
				if (process.processName.equals(packageName)) {
					if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						status = FOREGROUND;
					} else {
					    status = BACKGROUND;
					}
					break;
				}
			}
		}
		return status;
	}
	

	public int getExtensionState(String eid){
		synchronized(mutex){
			// An extension that never had a state set through changeExtensionState counts as INACTIVE.
			Integer state = extStates.get(eid);
			return state == null ? INACTIVE : state.intValue();
		}
	}
}
