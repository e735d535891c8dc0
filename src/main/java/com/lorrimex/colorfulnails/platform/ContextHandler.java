/*
 * Talks to the app's HTTP server. It registers or restores a session, then queries, lists,
 * uploads, deletes and favours pictures, and downloads their thumbnail and full images. Push,
 * pull, post and image traffic each use their own AndroidHttpClient, and the first three get a
 * custom HTTPS trust store at construction. Picture metadata is kept at two levels: a memory map
 * guarded by mutex, and the DatabaseHandler, which also holds options, the session and cached
 * thumbnail bytes. addCommonHeaders attaches id and token once loginAutomatically or loadSession
 * has set them, and fixTime records the server clock offset.
 */
package com.lorrimex.colorfulnails.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrimex.colorfulnails.Properties;
import com.lorrimex.colorfulnails.R;
import com.lorrimex.colorfulnails.platform.service.ContextException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server host, paths, timeouts, charset, option keys and defaults used below are constants
 * inherited from Properties.
 */
public class ContextHandler implements Properties {

	// AndroidHttpClient
	private AndroidHttpClient pushClient = AndroidHttpClient
			.newInstance("Agent from Sample Works.");

	/**
	 * Only the pull and push clients get socket timeouts in initHttpClients. The post and image
	 * clients keep the library defaults.
	 */
	private AndroidHttpClient pullClient = AndroidHttpClient
			.newInstance("Agent from Sample Works.");

	private AndroidHttpClient postClient = AndroidHttpClient
			.newInstance("Agent from Sample Works.");

	/**
	 * The image client fetches absolute avatar URLs and is the only client that does not get the
	 * custom certificate scheme.
	 */
	private AndroidHttpClient imageClient = AndroidHttpClient
			.newInstance("Agent from Sample Works.");
	private Context ctx;

	private HttpParams params;

	private String userid;
	private String userpass;

	private DatabaseHandler db;

	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_TOKEN = "user_token";

	private boolean inited = false;
	
	/**
	 * Milliseconds to add to the local clock to get server time. It stays zero until a response
	 * carries a parseable Date header.
	 */
	private long serverTimeFix = 0;
	
	private static final String HEADER_ID = "Id";
	private static final String HEADER_TOKEN = "Token";
	private static final String HEADER_VERSION_NAME = "VersionCode";

	/**
	 * Constructing this object reads the raw certificate resource and touches external storage.
	 */
	public ContextHandler(Context ctx, DatabaseHandler db) {
		this.ctx = ctx;
		this.db = db;
		initHttpClients();
		initHomeDir();
	}

	/**
	 * Always returns true. The flag only records that init has run.
	 */
	public boolean init() {
		synchronized (this) {
			if (!inited) {
				inited = true;
			}
		}
		return true;
	}

	private void initHomeDir() {
		File homedir = new File(
				Environment.getExternalStorageDirectory(), HOME_DIR);
		if (!homedir.exists())
			homedir.mkdir();
	}	

	/**
	 * Picture cache keyed by id. Every read and write holds mutex, and getOption and setOption
	 * take the same lock, so option access and cache updates are serialized together.
	 */
	private Map<String, PicInfo> pics = new HashMap<String, PicInfo>();
	private Object mutex = new Object();
	/**
	 * Serializes thumbnail lookups, so only one thread at a time checks the byte cache and
	 * downloads.
	 */
	private Object imageMutex = new Object();

	/**
	 * Fetches one picture's metadata. It returns null on a network, read or JSON error, and it
	 * uses only the first array element.
	 */
	public PicInfo queryPicById(String id) {
		PicInfo info = null;
		// The id is appended to the query string as is, without URL encoding.
		HttpGet request = new HttpGet(SERVER_HOST + PATH_QUERY_PIC + "?qid="+id);
		addCommonHeaders(request);
		HttpResponse response;

		try {
			response = postClient.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			request.abort();
			return info;
		}

		// The clock offset is updated before the body is read, even if parsing then fails.
		fixTime(response);
		
		String jsonstr;
		try {
			jsonstr = EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
		} catch (IOException e) {
			e.printStackTrace();
			return info;
		}
		if (jsonstr != null) {
			Log.v("queryPic", jsonstr);
			try {
				JSONArray jsonarr = new JSONArray(jsonstr);
				if (jsonarr.length() > 0) {
					JSONObject json = jsonarr.getJSONObject(0);
					info = new PicInfo();
					info.setId(json.getString("id"));
					info.setFavno(json.getString("favor"));
					info.setAdmin(json.getString("user_id"));
					info.setFavored(json.getString("isFavored"));
					info.setAvatarUrl(json.getString("small_pic"));
					info.setAvatarOriginalUrl(json.getString("big_pic"));
					// Storing the result in the map and the database lets later getPicInfo calls
					// find it without a request.
					setPicInfo(info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return info;
	}

	/**
	 * Loads a BKS trust store from raw resources and registers it for https on port 443. If
	 * loading fails, the library's default socket factory is registered instead.
	 */
	private AndroidHttpClient addCustomCertificate(AndroidHttpClient client) {
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		try {
			InputStream in = ctx.getResources().openRawResource(
					R.raw.havefun_server);
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
			in.close();
			sf = new SSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", sf, 443));
		return client;
	}

	/**
	 * The timeouts are written into each client's own params, so they apply to every later request
	 * made through that client.
	 */
	private void initHttpClients() {
		HttpConnectionParams.setConnectionTimeout(pullClient.getParams(), CONNECTION_TIME_OUT);
		HttpConnectionParams.setConnectionTimeout(pushClient.getParams(), CONNECTION_TIME_OUT);

		HttpConnectionParams.setSoTimeout(pullClient.getParams(), SO_PULL_TIME_OUT);
		HttpConnectionParams.setSoTimeout(pushClient.getParams(), SO_PUSH_TIME_OUT);

		params = new BasicHttpParams();

		pullClient = addCustomCertificate(pullClient);
		pushClient = addCustomCertificate(pushClient);
		postClient = addCustomCertificate(postClient);
	}

	/**
	 * Shutdown runs on a new thread, so onDestroy returns before the clients are actually closed.
	 */
	public void onDestroy() {
		new Thread() {
			@Override
			public void run() {
				pullClient.getConnectionManager().shutdown();
				pullClient.close();
				pushClient.getConnectionManager().shutdown();
				pushClient.close();
				postClient.getConnectionManager().shutdown();
				postClient.close();
				imageClient.getConnectionManager().shutdown();
				imageClient.close();
			}
		}.start();
	}

	/**
	 * Registers the device by its id and stores the returned id and pass as the session, both in
	 * fields and in the database. Returns false on a network or JSON error. The returned name is
	 * only checked, never stored.
	 */
	public boolean loginAutomatically() {
		boolean ret = false;
		try {
			HttpGet request = new HttpGet(SERVER_HOST + PATH_AUTOREG);

			try {
				// If the device id cannot be read, only this header is dropped; the request is
				// still sent.
				request.addHeader(KEY_DEVICE_ID, getDeviceId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpResponse response;
			try {
				response = postClient.execute(request);
			} catch (IOException e) {
				e.printStackTrace();
				request.abort();
				return ret;
			}

			String jsonstr = EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);

			// getString throws on a missing key, so a missing id, pass or name ends in the
			// JSONException catch and the method returns false.
			JSONObject json = new JSONObject(jsonstr);
			String id = json.getString("id");
			String pass = json.getString("pass");
			String name = json.getString("name");
			if (id != null && pass != null && name != null) {
				userid = id;
				userpass = pass;
				db.setOption(KEY_USER_ID, userid);
				db.setOption(KEY_USER_TOKEN, userpass);
				ret = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Restores the id and token saved by loginAutomatically. Returns true only if both are stored.
	 */
	public boolean loadSession() {
		userid = db.getOptionAsString(KEY_USER_ID);
		userpass = db.getOptionAsString(KEY_USER_TOKEN);
		return userid != null && userpass != null;
	}

	public String getCurrentUserId() {
		return userid;
	}

	private String getCurrentUserpass() {
		return userpass;
	}

	/**
	 * Parses the HTTP Date header in English locale and stores server time minus local time. For
	 * example, a server time of 10:00:05 against a local time of 10:00:00 gives 5000 ms. An
	 * unparseable date keeps the previous offset.
	 */
	private void fixTime(HttpResponse response) {
		long localtime = System.currentTimeMillis();
		Header h = response.getFirstHeader("Date");
		if (h != null) {
			try {
				DateFormat df = new SimpleDateFormat(
						"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
				Log.d("serverTime", h.getValue());
				Date d1 = df.parse(h.getValue());
				serverTimeFix = d1.getTime() - localtime;
				Log.d("fixTime", serverTimeFix+"ms");
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	public long getTimeFix() {
		return serverTimeFix;
	}

	/**
	 * Sends the picture id in an FID header. Any response body counts as success; only an
	 * IOException becomes a ContextException.
	 */
	public boolean delete(String pid) throws ContextException {
		HttpGet request = new HttpGet(SERVER_HOST + PATH_DELPIC);
		addCommonHeaders(request);
		request.addHeader("FID", pid);
		try {
			HttpResponse resp = postClient.execute(request);
			String response = EntityUtils.toString(resp.getEntity(),
					DEFAULT_CHARSET);
			Log.d("delete", response);
			Log.d("delete", pid);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ContextException("NETWORK_ERROR");
		}
		return true;
	}
	
	/**
	 * Same request shape as delete, sent to PATH_ADDFAV.
	 */
	public boolean addFav(String pid) throws ContextException {
		HttpGet request = new HttpGet(SERVER_HOST + PATH_ADDFAV);
		addCommonHeaders(request);
		request.addHeader("FID", pid);
		try {
			HttpResponse resp = postClient.execute(request);
			String response = EntityUtils.toString(resp.getEntity(),
					DEFAULT_CHARSET);
			Log.d("addFav", response);
			Log.d("addFav", pid);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ContextException("NETWORK_ERROR");
		}
		return true;
	}

	/**
	 * Same as addFav, sent to PATH_DELFAV. Neither call changes the favoured state held in the
	 * memory map or the database.
	 */
	public boolean delFav(String pid) throws ContextException {
		HttpGet request = new HttpGet(SERVER_HOST + PATH_DELFAV);
		addCommonHeaders(request);
		request.addHeader("FID", pid);
		try {
			HttpResponse resp = postClient.execute(request);
			String response = EntityUtils.toString(resp.getEntity(),
					DEFAULT_CHARSET);
			Log.d("delFav", response);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ContextException("NETWORK_ERROR");
		}
		return true;
	}
	
	/**
	 * Writes the picture to both the map and the database under mutex. Returns false only for null
	 * info.
	 */
	private boolean setPicInfo(PicInfo info) {
		boolean modified = false;
		if (info != null)
			synchronized (mutex) {
				modified = true;
				pics.put(info.getId(), info);
				db.setPicsInfo(info);
			}
		return modified;
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory and posts it as the multipart field
	 * uploadedFile, named temp.jpg. The return value is true on every path, including after an
	 * IOException.
	 */
	public boolean uploadPic(Bitmap pic) {
		HttpPost request = new HttpPost(SERVER_HOST + PATH_UPLOAD);
		addCommonHeaders(request);

		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		pic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();

		try {
			entity.addPart("uploadedFile", new ByteArrayBody(data, "temp.jpg"));
			request.setEntity(entity);
			Log.v("uploadPic", "uploading");
			HttpResponse response = postClient.execute(request);
			if (response != null) {
				String respstr = EntityUtils.toString(response.getEntity());
				response.getEntity().consumeContent();
				Log.v("uploadPic", respstr);
			}
		} catch (IOException e) {
			e.printStackTrace();
			request.abort();
		}
		return true;
	}

	/**
	 * Returns the thumbnail for a picture id. It gets the URL from getPicInfo, tries the database
	 * byte cache, and on a miss downloads, caches and decodes the bytes. A null id, an empty URL
	 * or a failed request gives null.
	 */
	public Bitmap getAvatar(String id) {
		Bitmap bm = null;
		if (id != null) {
			PicInfo info = getPicInfo(id);
			String url = info.getAvatarUrl();
			if (url != null && url.length() != 0) {
				// The cache check and the download run under one lock, so a second caller for the
				// same URL waits and then finds the cached bytes instead of downloading again.
				synchronized (imageMutex) {
					byte[] data = db.getCachedAvatar(url);
					if (data == null) {
						HttpGet request = new HttpGet(url);
						Log.v("getting avatar", url);
						HttpResponse response;
						try {
							response = imageClient.execute(request);
						} catch (IOException e) {
							e.printStackTrace();
							request.abort();
							return bm;
						}
						try {
							InputStream is = response.getEntity().getContent();
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							// Reads one byte at a time until read returns -1, keeping the whole
							// image in memory before it is cached.
							while (true) {
								int c = is.read();
								if (c >= 0)
									bout.write(c);
								else
									break;
							}
							data = bout.toByteArray();
							bout.close();
							// The bytes are cached before decoding, so a payload the decoder
							// rejects is still stored, and every later call will decode it to
							// null.
							db.cacheAvatar(url, data);
							bm = BitmapFactory.decodeByteArray(data, 0,
									data.length);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							Log.v("got avatar", info.getAvatarUrl());
						}
					} else {
						InputStream is = new ByteArrayInputStream(data);
						bm = BitmapFactory.decodeStream(is);
					}
				}
			}
		}
		return bm;
	}

	/**
	 * Downloads the full-size image on every call, with no cache and no imageMutex, and decodes it
	 * straight from the stream.
	 */
	public Bitmap getAvatarOriginal(String id) {
		Bitmap bm = null;
		if (id != null) {
			PicInfo info = getPicInfo(id);
			String url = info.getAvatarOriginalUrl();
			if (url != null && url.length() != 0) {
				HttpGet request = new HttpGet(url);
				HttpResponse response;
				try {
					response = imageClient.execute(request);
				} catch (IOException e) {
					e.printStackTrace();
					request.abort();
					return bm;
				}
				try {
					InputStream is = response.getEntity().getContent();
					bm = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	/**
	 * Checks the memory map first, then the database, and copies a database hit into the map.
	 * Returns null when neither has the id.
	 */
	public PicInfo getPicInfo(String id) {
		PicInfo info = null;
		if (id != null) {
			synchronized (mutex) {
				info = pics.get(id);
				if (info == null) {
					info = db.getPicInfo(id);
					if (info != null) {
						pics.put(id, info);
					}
				}
			}
		}
		return info;
	}


	/**
	 * Appends one PicInfo per array element. A missing field throws JSONException and leaves only
	 * the elements parsed so far in the list.
	 */
	private void parsePiclist(JSONArray arr, List<PicInfo> ul)
			throws JSONException, ParseException {

		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = arr.getJSONObject(i);

			PicInfo info = new PicInfo();
			info.setId(json.getString("id"));
			info.setFavno(json.getString("favor"));
			info.setAdmin(json.getString("user_id"));
			info.setFavored(json.getString("isFavored"));
			info.setAvatarUrl(json.getString("small_pic"));
			info.setAvatarOriginalUrl(json.getString("big_pic"));
			ul.add(info);
		}
	}


	/**
	 * The version name is always sent. Id and token are added, URL-encoded, only once a session
	 * exists, so requests made before login carry no credentials.
	 */
	private void addCommonHeaders(HttpRequestBase request) {
		request.addHeader(HEADER_VERSION_NAME, ctx.getString(R.string.app_versionName));
		if (getCurrentUserId() != null) {
			request.addHeader(HEADER_ID, Uri.encode(getCurrentUserId()));
			request.addHeader(HEADER_TOKEN, Uri.encode(getCurrentUserpass()));
		}
	}

	private void dumpHeaders(Header[] headers) {
		for (Header header : headers) {
			// the session token is masked so it never reaches the log
			String value = HEADER_TOKEN.equals(header.getName()) ? "***" : header.getValue();
			Log.d("header", header.getName() + ": " + value);
		}
	}

	/**
	 * Uses the telephony device id, or DEFAULT_DEVICE_ID when that is null.
	 */
	private String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		if (deviceid != null) {
			Log.d("device Id", deviceid);
		} else {
			deviceid = DEFAULT_DEVICE_ID;
		}
		return deviceid;
	}

	/**
	 * Returns the stored value. When the key is missing and a default is given, it stores that
	 * default and returns it, so the first read persists the default. A null default gives null
	 * for a missing key.
	 */
	public String getOption(String key, String defaultVal) {
		synchronized (mutex) {
			String ret = db.getOptionAsString(key);
			if (ret == null && defaultVal != null) {
				ret = defaultVal;
				db.setOption(key, defaultVal);
			}
			Log.v("getOption", String.format("%s: %s", key, (ret == null)?"null":ret));
			return ret;
		}
	}

	public void setOption(String key, String val){
		Log.v("setOption", String.format("%s: %s", key, val));
		synchronized (mutex) {
			db.setOption(key, val);
		}
	}

	/**
	 * Rebuilds the list from the last getPiclist response saved under KEY_CACHED_USERLIST, or from
	 * DEFAULT_CACHED_USERLIST when nothing is stored. Any parse error leaves the list empty or
	 * partly filled.
	 */
	public List<PicInfo> getCachedPiclist() {
		List<PicInfo> ul = new ArrayList<PicInfo>();
		String jsonstr = getOption(KEY_CACHED_USERLIST, DEFAULT_CACHED_USERLIST);
		Log.v("getCachedList", jsonstr);
		if (jsonstr != null) {
			try {
				JSONObject json_result = new JSONObject(jsonstr);
				// dbResult is read as a string and parsed again, so it may hold either an array or
				// its string form.
				JSONArray arr = new JSONArray(json_result.getString("dbResult"));
				parsePiclist(arr, ul); 
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return ul;
	}

	/**
	 * Posts the offset and the favourite and owner filters as a JSON body, and parses dbResult
	 * into PicInfo objects. It caches each picture and saves the raw response for
	 * getCachedPiclist. A failure before parsing returns an empty list.
	 */
	public List<PicInfo> getPiclist(int offset) {

		List<PicInfo> ul = new ArrayList<PicInfo>();
		HttpPost request = new HttpPost(SERVER_HOST + PATH_ALLPIC);

		addCommonHeaders(request);

		JSONObject json = new JSONObject();
		try {
			json.put("offset", offset);
			// The filters are read through getOption, so the first call also persists their
			// defaults.
			json.put("isfav", getOption(KEY_FAV, DEFAULT_PICLIST_FILTER_FAV));
			json.put("isowner", getOption(KEY_OWNER, DEFAULT_PICLIST_FILTER_OWNER));
		} catch (JSONException e1) {
			e1.printStackTrace();
			return ul;
		}
		Log.v("getList", json.toString());

		dumpHeaders(request.getAllHeaders());

		StringEntity se;
		try {
			se = new StringEntity(json.toString(), DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return ul;
		}
		request.setEntity(se);
		HttpResponse response;
		try {
			response = postClient.execute(request);
		} catch (IOException e) {
			request.abort();
			e.printStackTrace();
			return ul;
		}

		fixTime(response);
		
		String jsonstr;
		try {
			jsonstr = EntityUtils.toString(response.getEntity(), DEFAULT_CHARSET);
		} catch (IOException e) {
			try {
				// The entity is consumed after a failed read so the connection can be released.
				response.getEntity().consumeContent();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return ul;
		}
		Log.v("getList", jsonstr);
		if (jsonstr != null) {
			try {
				JSONObject json_result = new JSONObject(jsonstr);
				JSONArray arr = new JSONArray(json_result.getString("dbResult"));
				parsePiclist(arr, ul);
				// Cache updates and saving the response happen only after the whole array has
				// parsed. If parsing fails, both are skipped, but the partly filled list is still
				// returned.
				for (PicInfo info : ul)
					setPicInfo(info);
				setOption(KEY_CACHED_USERLIST, jsonstr);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		return ul;
	}
}
