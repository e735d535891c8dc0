/*
 * Runs the list screen and brings up its backing service. onCreate loads an ad, builds a context
 * proxy and starts and binds ContextService, then records the screen width. When the service
 * connects, a stored session is loaded; without one, an AsyncTask logs in automatically behind a
 * progress dialog. Once a session exists, finishInitService initialises the service on a worker
 * thread, hands it to the proxy and releases the latch. A failed login ends the process, and a
 * failed init closes the activity.
 */
package com.lorrimex.colorfulnails;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorrimex.colorfulnails.platform.DefaultContextProxy;
import com.lorrimex.colorfulnails.platform.IContextProxy;
import com.lorrimex.colorfulnails.platform.service.ContextService;
import com.lorrimex.colorfulnails.platform.service.IContextService;

import java.util.concurrent.CountDownLatch;

public class ListActivity extends SherlockFragmentActivity implements
		Properties {

	/**
	 * Screen width in pixels, overwritten on every onCreate and readable across the package.
	 */
	static int width;

	public static final int REQUEST_LOGIN = 1;
	/**
	 * Count of one: released only after proxy.init(svc) succeeds, and any later countDown has no
	 * further effect.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private ServiceConnection conn;
	private IContextService svc;
	private IContextProxy proxy;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar

		setContentView(R.layout.activity_list);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		handler = new Handler();

		// Built without a service; it receives svc only later in finishInitService, so
		// getContextProxy can return it before proxy.init(svc) has run.
		proxy = new DefaultContextProxy(null);

		initService();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
	}

	private void initService() {
		// Started as well as bound, so the service keeps running across unbinding until onDestroy
		// stops it.
		startService(new Intent(ListActivity.this, ContextService.class));
		conn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				svc = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The direct cast needs the binder returned by ContextService to implement
				// IContextService itself.
				svc = (IContextService) service;
				try {
					// No stored session: log in automatically in the background
					if (!svc.loadSession()) {
						new AsyncTask<Void, Void, Boolean>() {
							private CustomProgressDialog progress;

							protected void onPreExecute() {
								// onPreExecute and onPostExecute run on the main thread, so the
								// dialog is shown and later dismissed on the result path whatever
								// the outcome.
								progress = CustomProgressDialog
										.createDialog(ListActivity.this);
								progress.setMessage(R.string.loading);
								progress.show();
							};

							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									Log.d("Login", "Logining");
									// Runs off the main thread; a RemoteException is printed and
									// counts as a failed login.
									if (svc.loginAutomatically()) {
										Log.d("Login", "Logined");
										return true;
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								return false;
							};

							@Override
							protected void onPostExecute(Boolean result) {
								progress.dismiss();
								if (result) {
									setResult(RESULT_OK);
									finishInitService();
								} else {
									// A failed login ends the whole process, not just this
									// activity, once the failure is shown.
									Toast.makeText(getApplicationContext(), R.string.bind_service_fail, Toast.LENGTH_SHORT).show();
									finish();
									Process.killProcess(Process.myPid());
									System.exit(0);
								}
								super.onPostExecute(result);
							}

						}.execute();
						return; // finishInitService is called from onPostExecute
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// Reached when a session was loaded, and also when loadSession threw a
				// RemoteException.
				finishInitService();
			}
		};
		// When binding fails only a toast appears; onServiceConnected never runs, so the proxy
		// never receives a service.
		if (!bindService(new Intent(ListActivity.this, ContextService.class),
				conn, BIND_AUTO_CREATE))
			Toast.makeText(this, R.string.bind_service_fail, Toast.LENGTH_SHORT)
					.show();
	}

	// When login finished, call this method.
	private void finishInitService() {
		// svc.init() runs on its own thread, and UI work goes back through handler, which onCreate
		// created on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// On failure the toast and finish are posted to the main thread, and the latch
					// stays closed.
					if (!svc.init()) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ListActivity.this,
										R.string.connect_network_fail,
										Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						return;
					}
					proxy.init(svc);
					latch.countDown();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	// Returns the context proxy.
	public IContextProxy getContextProxy() {
		return proxy;
	}

	@Override
	public void onDestroy() {
		// conn is set in onCreate, so the unbind and the stop run whether or not the service is
		// connected.
		if (conn != null) {
			unbindService(conn);
			stopService(new Intent(getApplicationContext(), ContextService.class));
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
