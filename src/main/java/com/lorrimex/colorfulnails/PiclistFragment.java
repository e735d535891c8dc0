/*
 * Shows a pull-to-refresh list of pictures fetched through the host activity's IContextProxy. The
 * list ends in a row that appends the next page, and each row has favorite or delete, jigsaw and
 * full-size preview actions; filter buttons and a camera or gallery upload flow sit above it.
 * Every ctx call runs on a background thread or AsyncTask, and results reach the views through
 * handler, which was created on the UI thread. onRefresh and loadMore share the loading flag under
 * mutex, so only one list fetch runs at a time: a refresh reads page 0 and replaces pics, while
 * load more reads from offset pics.size() and appends. onCreateView must run before
 * onActivityCreated, because initButton wires the buttons it finds.
 */
package com.lorrimex.colorfulnails;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lorrimex.colorfulnails.platform.IContextProxy;
import com.lorrimex.colorfulnails.platform.PicInfo;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnRefreshListener and registers itself on the list, so the pull-to-refresh list calls
 * onRefresh.
 */
public class PiclistFragment extends SherlockListFragment implements PullToRefreshListView.OnRefreshListener,Properties
{
	/**
	 * Backing list the adapter reads directly. A refresh replaces it and load more extends it,
	 * each followed by notifyDataSetChanged.
	 */
	private List<PicInfo> pics = new ArrayList<PicInfo>();
	private Handler handler;
	/**
	 * Proxy taken from the host ListActivity in onActivityCreated; each call on it here runs off
	 * the UI thread and catches RemoteException.
	 */
	private IContextProxy ctx;
	private PiclistAdapter adapter;
	private LayoutInflater mInflater;
	private long lastRefresh;
	private boolean loaded;
	/**
	 * Last value from ctx.getTimefix(), re-read after each successful list fetch.
	 */
	private long timeFix;
	/**
	 * True while onRefresh or loadMore has a fetch in flight. It is read and written only while
	 * holding mutex, so a second request that arrives meanwhile returns at once.
	 */
	private boolean loading;
	private Object mutex;
	// Puts the pull-to-refresh header back when a fetch brings no list.
	private Runnable refreshComplete = new Runnable(){
		public void run() {
			((PullToRefreshListView)getListView()).onRefreshComplete();
		}};
    
	/**
	 * Found in onCreateView and given listeners in initButton.
	 */
	Button upload,allpic,mypic,favpic;
	
	
	/**
	 * Request codes for onActivityResult: a gallery pick, a camera capture, and the crop step that
	 * follows either one.
	 */
	private final int REQUEST_SELECT_PHOTO = 1;
	private final int REQUEST_TAKE_PHOTO = 2;
	private final int CUT_PHOTO_REQUEST_CODE = 3;
	 
	/**
	 * mutex is created here, so both fetch paths lock the same object from the first call.
	 */
	public PiclistFragment()
	{
		loaded = false;
		timeFix = 0;
		loading = false;
		mutex = new Object();
	}
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
            
            // handler, mInflater and ctx are set before initPiclist starts its thread, which uses
            // ctx and handler.
            super.onActivityCreated(savedInstanceState);
            
	        // A retained instance is kept across configuration changes, so pics and the other
	        // fields survive a rotation.
	        setRetainInstance(true);
	        setHasOptionsMenu(true);
	
	        this.handler = new Handler();
	        this.mInflater = LayoutInflater.from(this.getActivity());
	
	        // Assumes the host is ListActivity; any other host makes this cast throw
	        // ClassCastException.
	        this.ctx = ((ListActivity)this.getActivity()).getContextProxy();
	        
	        adapter = new PiclistAdapter();
	        setListAdapter(adapter);
	        
	        ((PullToRefreshListView)getListView()).setOnRefreshListener(this);
	        
	        initPiclist();
	        initButton();
	    }
	    
	    /**
	     * The buttons are stored here because initButton, which is called later from
	     * onActivityCreated, needs them.
	     */
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        View view = inflater.inflate(R.layout.fragment_list, null);
	        allpic=(Button)view.findViewById(R.id.allpic);
	        mypic=(Button)view.findViewById(R.id.mypic);
	        favpic=(Button)view.findViewById(R.id.favpic);
	        upload=(Button)view.findViewById(R.id.upload);
	        return view;
	    }
	    private void initButton()
	    {
	    	// Shows a two-item dialog. Index 0 captures a camera image into fileUri, and any other
	    	// index opens a chooser for an image of any type; both results return to
	    	// onActivityResult.
	    	upload.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					final CharSequence[] items={getString(R.string.take_photo),getString(R.string.choose_photo)};
					AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.upload).setIcon(R.drawable.icon_small).setItems(items,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which)
						{
							if(which==0)
							{
								Intent intent = new Intent();
		                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);   
		                        // The camera is asked to write the file at EXTRA_OUTPUT, so the
		                        // REQUEST_TAKE_PHOTO branch reads fileUri and never the result
		                        // Intent.
		                        intent.putExtra("return-data", false); 
		                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		                        startActivityForResult(intent,REQUEST_TAKE_PHOTO);
							}
							else
							{
								Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); 
			                    innerIntent.setType("image/*"); 
			                    // The chooser has a null title, so the system default title is
			                    // used.
			                    Intent wrapperIntent = Intent.createChooser(innerIntent, null);   
			                    startActivityForResult(wrapperIntent,REQUEST_SELECT_PHOTO);
							}
						}
			        });
					AlertDialog dlg = builder.create();
			        dlg.show();
				}
	        });
	    	// Each filter button sets KEY_OWNER and KEY_FAV, where an ANY value clears a filter and
	    	// YES sets it, and then forces a refresh.
	    	allpic.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setFilters(VAL_OWNER_ANY, VAL_FAV_ANY);
				}	
	    	});
	    	mypic.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setFilters(VAL_OWNER_YES, VAL_FAV_ANY);
				}	
	    	});
	    	favpic.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setFilters(VAL_OWNER_ANY, VAL_FAV_YES);
				}	
	    	});
	    }

	    /**
	     * The option writes run on one thread, and the refresh is posted after them, so it reads
	     * the new filters.
	     */
	    private void setFilters(final String owner, final String fav)
	    {
	    	new Thread(){
	    		@Override
	    		public void run()
	    		{
	    			try {
	    				ctx.setOption(KEY_OWNER, owner);
	    				ctx.setOption(KEY_FAV, fav);
	    			} catch (RemoteException e) {
	    				// A failed write is only logged, and the refresh below still runs.
	    				e.printStackTrace();
	    			}
	    			// Posted because list view calls must run on the UI thread. prepareForRefresh
	    			// puts the header into its loading state before onRefresh, as a manual pull
	    			// would.
	    			handler.post(new Runnable(){
	    				public void run() {
	    					((PullToRefreshListView)getListView()).prepareForRefresh();
	    					((PullToRefreshListView)getListView()).onRefresh();
	    				}});
	    		}
	    	}.start();
	    }
	    
	    /**
	     * Current user id, fetched in initPiclist. getView compares it with each entry's admin to
	     * show delete instead of favorite, and while it is null every row shows favorite.
	     */
	    String myid;
	    /**
	     * Shows the cached list first. A null cache leaves the list untouched, an empty one starts
	     * a network refresh, and a non-empty one is shown and the header reset.
	     */
	    private void initPiclist()
	    {
	    	new Thread()
	    	{

				public void run() {
					try {
						final List<PicInfo> tmpPics = ctx.getCachedPiclist();
						myid = ctx.getCurrentUserId();
						if(tmpPics != null)
						{
			    			lastRefresh = System.currentTimeMillis();
				    		handler.post(new Runnable(){
	
								public void run() {
									// Assigned inside the posted runnable, so the swap and the
									// rebind happen together on the UI thread.
									pics = tmpPics;
		    			    		if(pics.isEmpty())
		    			    		{	
		    			    			((PullToRefreshListView)getListView()).prepareForRefresh();
		    		                    ((PullToRefreshListView)getListView()).onRefresh();
		    			    		}
		    			    		else
		    			    		{
		    			    			adapter.notifyDataSetChanged();
		    		                    ((PullToRefreshListView)getListView()).onRefreshComplete();
		    			    		}
								}});
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
	    	}.start();

	    }
	    
	    @Override
	    public void onResume()
	    {

	    	super.onResume();
	    }
	    
	    
        /**
         * Row taps do nothing; each action is bound to the row's own buttons and image in getView.
         */
        public void onListItemClick(ListView l, View v, int position, long id) {
        	;
        }

        /**
         * Appends the next page by fetching from offset pics.size(): with 20 rows shown it calls
         * getPiclist(20) and adds the result after them. The view passed in is the load-more row,
         * whose icon spins until the fetch ends.
         */
        public void loadMore(View view)
        {
        	// The check and the set happen in one locked block, so a tap during a refresh or
        	// another load returns without starting a second fetch.
        	synchronized(mutex){
        		if(loading){
        			return;
        		}
        		loading = true;
        	}

        	final ImageView iv = (ImageView)view.findViewById(R.id.iv_loadmore);
        	handler.post(new Runnable(){

				@Override
				public void run() {
					iv.setImageResource(R.anim.progress_round);
					AnimationDrawable animationDrawable = (AnimationDrawable)iv.getDrawable();
					animationDrawable.start();
					((PullToRefreshListView)getListView()).prepareForRefresh();
				}});
        	
        	new Thread(){
        		public void run()
				{
					try
					{
						// Saved before the fetch so the list can scroll back to the same first row
						// after the rebind.
						final int oldpos = getListView().getFirstVisiblePosition();
						final List<PicInfo> tmpPics = ctx.getPiclist(pics.size());
						if(tmpPics != null)
						{
							timeFix = ctx.getTimefix();
							
				    		handler.post(new Runnable(){
	
								public void run() {							
									pics.addAll(tmpPics);
									adapter.notifyDataSetChanged();
				    			    lastRefresh = System.currentTimeMillis();
				                    try
				                    {
				                        ((PullToRefreshListView)getListView()).onRefreshComplete();
				                        // Restores the first visible row, so the user stays where
				                        // they were instead of jumping.
				                        getListView().setSelection(oldpos);
				                    }
				                    catch(Exception e)
				                    {
				                    	e.printStackTrace();
				                    }
								}});
						}
						else
							handler.post(refreshComplete);
					}
					catch(RemoteException ex)
					{
						ex.printStackTrace();
						// A RemoteException leaves pics unchanged and only resets the header.
						handler.post(refreshComplete);
					}
					
		    		// Runs after success, a null list or a RemoteException alike, so the spinner
		    		// returns to the static icon.
		    		handler.post(new Runnable(){

						@Override
						public void run() {
							iv.setImageResource(R.drawable.icon_loadmore);
						}});
					
					// Cleared last, so no other fetch can start until this one's result runnables
					// have been posted.
					synchronized(mutex){
						loading = false;
					}
				}
        	}.start();
        }

        /**
         * Listener callback for the pull-to-refresh list, also reached from the filter, delete,
         * upload and empty-cache paths. It fetches page 0 and replaces pics instead of appending.
         */
        public void onRefresh()
	    {
        	synchronized(mutex){
        		if(loading){
        			return;
        		}
        		loading = true;
        	}
        	
    		new Thread(){
				public void run()
				{
					try
					{
						final List<PicInfo> tmpPics = ctx.getPiclist(0);
						// Null means no list came back; pics stays as it was and refreshComplete
						// only resets the header.
						if(tmpPics != null)
						{
							lastRefresh = System.currentTimeMillis();
							timeFix = ctx.getTimefix();
				    		handler.post(new Runnable(){
								public void run() {
									pics = tmpPics;
									adapter.notifyDataSetChanged();
				    			    try
				                    {
				                        ((PullToRefreshListView)getListView()).onRefreshComplete();
				                    }
				                    catch(Exception e)
				                    {
				                    	e.printStackTrace();
				                    }
								}});
						}
						else
							handler.post(refreshComplete);
					}
					catch(RemoteException ex)
					{
						ex.printStackTrace();
						handler.post(refreshComplete);
					}
					
					synchronized(mutex){
						loading = false;
					}
				}			
			}.start();
	    }

	    /**
	     * setHasOptionsMenu(true) routes here, but nothing is added, so this fragment contributes
	     * no menu items.
	     */
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	    {

	    }
	    
	    /**
	     * Loads the row image off the UI thread and posts it only when a bitmap came back and the
	     * row still shows that picture. Otherwise the placeholder stays.
	     */
	    private void getAvatar(final ImageView view,final String id)
	    {
	    	new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							// getView starts a new load each time it binds a row, so a scrolled
							// row may still have older loads running. Only the bitmap whose id
							// matches the row's current tag is applied.
							final Bitmap bmp = ctx.getAvatar(id);
							
							if(bmp != null)
							{
								handler.post(new Runnable(){

									@Override
									public void run() {
										if(id.equals(((PicInfo)view.getTag()).getId()))
											view.setImageBitmap(bmp);
									}});
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}}).start();
	    }
	    
	    /**
	     * Two view types: pics.size() entry rows, then one load-more row at index pics.size().
	     */
	    private class PiclistAdapter extends BaseAdapter
	    {
	    	private final int VIEW_ENTRY = 0;
	    	private final int VIEW_LOAD = 1;
	    	
	        public int getCount() {
	        	
	        	// An empty list shows no rows, not even the load-more row. With 3 pics the count
	        	// is 4: positions 0 to 2 are entries and 3 is the load row.
	        	return pics.isEmpty() ? 0 : pics.size()+1;
	        }
	        public Object getItem(int position) {
	            return pics.get(position);
	        }
	        public long getItemId(int position) {
	            return position;
	        }
	        /**
	         * Must match the number of values getItemViewType returns, so the list reuses a
	         * convert view only within its own type; that lets getView reuse v without checking
	         * its layout.
	         */
	        public int getViewTypeCount()
	        {
	        	return 2;
	        }
	        public int getItemViewType(int position)
	        {
	            if(position == pics.size())//The extra item at the end to load more
	                return VIEW_LOAD;
	            return VIEW_ENTRY;
	        }
	        public View getView(int position, View v, ViewGroup parent) {
	        	View view = null;
	            if(getItemViewType(position) == VIEW_ENTRY)
	            {
		        	if (v == null) {
		            	view = mInflater.inflate(R.layout.piclist_entry, null);
		               
		            }
		            else
		            	view = v;
		        	
		            final PicInfo entry = pics.get(position);
		            // Records on the row which entry it now shows, since views are recycled
		            // between positions.
		            view.setTag(entry);	      

		            final TextView textViewNo =  (TextView)view.findViewById(R.id.textViewNo);
		            // no is the count at bind time, and the favorite listener below computes its
		            // optimistic count from it.
		            final int no= Integer.parseInt(entry.getFavno());
		            textViewNo.setText(String.valueOf(no)+" liked it");
		            ImageButton jigsaw = (ImageButton)view.findViewById(R.id.imagebuttonJigsaw);
		            // Opens the Jigsaw activity for this picture, passing its id under the key
		            // picId.
		            jigsaw.setOnClickListener(new OnClickListener(){
		    			public void onClick(View v){
		    				 
		    				Intent intent = new Intent(getActivity(),com.lorrimex.colorfulnails.jigsaw.Jigsaw.class);
		    				Bundle bundle = new Bundle();
		    				bundle.putString("picId",entry.getId());
		    				intent.putExtras(bundle);  
		    				startActivity(intent);
		    			}
		    		});
		            
		            final ImageButton fav = (ImageButton)view.findViewById(R.id.imagebuttonFav);
		            fav.setTag(entry);
		            // A picture whose admin equals the current user gets a delete button instead
		            // of the favorite toggle.
		            if(myid != null && myid.equals(entry.getAdmin()))
		            {
		        		fav.setImageResource(R.drawable.icon_delete);
		        		fav.setOnClickListener(new OnClickListener(){
		        			public void onClick(View v){
		        				deleteone(entry);
		       				}
		        			});
		            }
		            else
		            {
		        		// Only the string "false" means not favored; any other value, null
		        		// included, shows the filled icon.
		        		if("false".equals(entry.getFavored()))
		        			fav.setImageResource(R.drawable.icon_favorite);
		        		else
		        			fav.setImageResource(R.drawable.icon_favorite_on);
		            	// Updates the icon and count at once from the bind-time state, before the
		            	// server round trip. For example, no=5 and not favored shows 6 and the
		            	// filled icon; plusone later replaces both with the server's values and
		            	// rebinds.
		            	fav.setOnClickListener(new OnClickListener(){
		            	public void onClick(View v){	
		            		// This only starts the task, so entry.getFavored() below still returns
		            		// the state from before the tap.
		            		plusone(entry);
		            		int temp;
		            		if("false".equals(entry.getFavored()))
		            			{temp=no+1;
		            			 fav.setImageResource(R.drawable.icon_favorite_on);}
		            		else 
		            			{temp=no-1;
		            			fav.setImageResource(R.drawable.icon_favorite);}
		            		textViewNo.setText(String.valueOf(temp)+" liked it");
		            		} 	
		           	 });
		            }
		            
		            // Tapping the thumbnail opens the full-size preview of this picture.
		            ImageView avatar = (ImageView)view.findViewById(R.id.imageViewAvatar);
		            avatar.setOnClickListener(new OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v)
	                    {
	                    	bigpic_dialog(entry.getId());
	                    }
	                });
		            // Placeholder first, so a recycled row never shows the previous picture while
		            // the new one loads.
		            avatar.setImageResource(R.drawable.hand_loading);
		            avatar.setTag(entry);
		            getAvatar(avatar,entry.getId());
	            }
	            else if(getItemViewType(position) == VIEW_LOAD)
	            {
	            	// The click listener is attached only on inflation; a recycled load row keeps
	            	// it. loadMore receives the row itself, which holds iv_loadmore.
	            	if(v == null)
	            	{
	            		view = mInflater.inflate(R.layout.entry_loadmore, null);
	            		view.setOnClickListener(new View.OnClickListener() {  
	            			public void onClick(View v) {  
	            				loadMore(v);  
	            					}  
	            				});  
	            	}
	            	else
	            		view = v;
	            }
	            

	        	return view;
	        }
	    }
	  //Toggle the favorite state of a picture
	    private void plusone(final PicInfo picinfo)
		{
			final String picId=picinfo.getId();
			// Picks add or remove from the state at start: "false" adds and anything else removes.
			// It then re-reads the picture so the row can take the server's count and state.
			new AsyncTask<Void, Void, Boolean>()
			{
				private CustomProgressDialog progress;
				private boolean isFav;
				private PicInfo fresh;
				protected Boolean doInBackground(Void... params)
				{
					try
					{
						if(picinfo != null)
						{
							if("false".equals(picinfo.getFavored())){
								isFav=true;
		    					ctx.addFav(picId);
							}
							else{
								isFav=false;
								ctx.delFav(picId);
							}
							fresh = ctx.refreshPicInfo(picId);
						}
						// Success means both remote calls returned without RemoteException.
						// refreshPicInfo may still return null, which leaves the row unchanged.
						return true;
					}catch(RemoteException ex){
						ex.printStackTrace();
						return false;
					}
				}
				@Override
				protected void onPostExecute(Boolean result)
				{
					super.onPostExecute(result);
					progress.dismiss();
					if(fresh != null)
					{
						// The row keeps the server's count and state, so the next tap toggles back.
						picinfo.setFavno(fresh.getFavno());
						picinfo.setFavored(fresh.getFavored());
						adapter.notifyDataSetChanged();
					}
					// isFav is set before the remote call, so even a failure toast names the
					// action that was tried.
					if(result)
					{
						if(isFav)
						Toast.makeText(getActivity(), R.string.addfav_success, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(), R.string.deletefav_success, Toast.LENGTH_SHORT).show();
					}else{
						if(isFav)
						Toast.makeText(getActivity(), R.string.addfav_fail, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(), R.string.deletefav_fail, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
					progress = CustomProgressDialog.createDialog(getActivity());
					progress.setMessage(R.string.loading);
					progress.setCancelable(false);
					progress.show();
				}
			}.execute();
		}
	    
	    /**
	     * Deletes through ctx. On success a full refresh runs, so the row goes away; on failure
	     * the list is left as it is.
	     */
	    private void deleteone(final PicInfo picinfo)
		{
			final String picId=picinfo.getId();
			new AsyncTask<Void, Void, Boolean>()
			{
				private CustomProgressDialog progress;
				protected Boolean doInBackground(Void... params)
				{
					try
					{
						if(picinfo != null)
							ctx.delete(picId);
						return true;
					}catch(RemoteException ex){
						ex.printStackTrace();
						return false;
					}
				}
				@Override
				protected void onPostExecute(Boolean result)
				{
					super.onPostExecute(result);
					progress.dismiss();
					if(result)
					{
						Toast.makeText(getActivity(), R.string.deletepic_success, Toast.LENGTH_SHORT).show();
						((PullToRefreshListView)getListView()).prepareForRefresh();
			            ((PullToRefreshListView)getListView()).onRefresh();
					}else{
						Toast.makeText(getActivity(), R.string.deletepic_fail, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					progress = CustomProgressDialog.createDialog(getActivity());
					progress.setMessage(R.string.loading);
					progress.setCancelable(false);
					progress.show();
				}
			}.execute();
		}

	    /**
	     * Reloads pics from the proxy's cache without a network fetch, then rebinds the adapter on
	     * the UI thread.
	     */
	    private void refreshFromCache()
	    {
	    	new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						pics = ctx.getCachedPiclist();
						handler.post(new Runnable(){
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}});

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}}).start();
	    }
		/**
		 * Content URI of the image picked from the gallery.
		 */
		Uri uri=null;
		/**
		 * Both crop requests write their output to imageUri, which the crop branch then decodes;
		 * fileUri is where the camera writes its capture.
		 */
		Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);  
		Uri fileUri = Uri.parse(IMAGE_TAKE_LOCATION);  
		private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
		private static final String IMAGE_TAKE_LOCATION = "file:///sdcard/picture.jpg";

		/**
		 * Handles only RESULT_OK. A gallery pick or camera shot goes to the crop activity for a
		 * 1:1 image of IMAGE_CROP_WIDTH by IMAGE_CROP_HEIGHT, written to imageUri. The crop result
		 * is decoded and uploaded, and a successful upload refreshes the list.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode==Activity.RESULT_OK){
			switch(requestCode){
 	        case REQUEST_SELECT_PHOTO:
 	        	uri=data.getData();
 	        	// Some pickers return no data URI; this case toasts and stops.
 	        	if(uri==null)
 	        	{
					Toast.makeText(getActivity(),
							R.string.get_picture_fail,
							Toast.LENGTH_LONG).show();
 	        	}
 	        	else
 	        	{
		        	Intent intent = new Intent("com.android.camera.action.CROP");    	        	
		    		intent.setDataAndType(uri, "image/*");    
		    		intent.putExtra("crop", "true");    
		    		intent.putExtra("aspectX", 1);    
		    		intent.putExtra("aspectY", 1);    
		    		intent.putExtra("outputX", IMAGE_CROP_WIDTH);
		    		intent.putExtra("outputY", IMAGE_CROP_HEIGHT); 
		    		// return-data false and EXTRA_OUTPUT ask for the crop as a file at imageUri
		    		// instead of a bitmap inside the result Intent.
		    		intent.putExtra("return-data", false);    
		    		intent.putExtra("noFaceDetection", true);    
		    		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);    
		    		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		    		startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);
 	        	}
	    		break;
	    		
 	        // Reads fileUri, the file the capture intent was told to write, since this branch does
 	        // not use data.
 	        case REQUEST_TAKE_PHOTO:       	
	        	Intent intent = new Intent("com.android.camera.action.CROP");    	        	
	    		intent.setDataAndType(fileUri, "image/*");    	    
	    		intent.putExtra("crop", "true");    
	    		intent.putExtra("aspectX", 1);    
	    		intent.putExtra("aspectY", 1);    
	    		intent.putExtra("outputX", IMAGE_CROP_WIDTH);
	    		intent.putExtra("outputY", IMAGE_CROP_HEIGHT); 
	    		intent.putExtra("return-data", false);    
	    		intent.putExtra("noFaceDetection", true);    
	    		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);    
	    		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    		startActivityForResult(intent, CUT_PHOTO_REQUEST_CODE);    		  	        		
	    		break;
	    		
 	        case CUT_PHOTO_REQUEST_CODE:	        	
		        if(resultCode != Activity.RESULT_OK)
		        {
		        	;
		        }
		        else if(imageUri != null){
	        		// A null bitmap means the file could not be opened or decoded, and only a
	        		// toast follows.
	        		Bitmap mBitmap = decodeUriAsBitmap(imageUri);
	        		if(mBitmap==null)
	        		{
		    			Toast.makeText(getActivity(),
		    					R.string.get_picture_fail,
		    					Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
	        			// Uploads in the background. On success the list refreshes so the new
	        			// picture appears; either way a toast reports the outcome and the progress
	        			// dialog closes.
	        			new AsyncTask<Bitmap, Integer, Boolean>(){
	            			Bitmap pic;
	            			private CustomProgressDialog progress;
	            			@Override
	            			protected void onPreExecute()
	            			{
	            				progress=CustomProgressDialog.createDialog(getActivity());
	            				progress.setMessage(R.string.loading);
	            				progress.show();
	            			}
							@Override
							protected Boolean doInBackground(Bitmap... params) {
								try {
									pic = params[0];
									// uploadPic's boolean becomes the task result; a
									// RemoteException counts as failure.
									return ctx.uploadPic(pic);
								} catch (RemoteException e) {
									e.printStackTrace();
									return false;
								}
							}
							@Override
							protected void onPostExecute(Boolean result)
							{
								if(result)
								{
									Toast.makeText(getActivity(),
											R.string.uplaad_picture_succeess,
											Toast.LENGTH_LONG).show();
		                	        ((PullToRefreshListView)getListView()).prepareForRefresh();
		                            ((PullToRefreshListView)getListView()).onRefresh();
								}
								else
								{
									Toast.makeText(getActivity(),
											R.string.uplaad_picture_fail,
											Toast.LENGTH_LONG).show();
								}
								progress.cancel();
							}
	                	}.execute(mBitmap);
	        		}
	        		}
	        	
          	break;
			}
 }
		}
		
		/**
		 * try-with-resources closes the stream whether or not decoding succeeds. An IOException,
		 * such as a missing file, logs and returns null, and decodeStream returns null for data it
		 * cannot decode; the caller handles both with a toast.
		 */
		private Bitmap decodeUriAsBitmap(Uri uri){  
			ContentResolver cr=getActivity().getContentResolver();
		    Bitmap bitmap = null;  
		    try (InputStream in = cr.openInputStream(uri)) {  
		        bitmap = BitmapFactory.decodeStream(in);  
		    } catch (IOException e) {  
		        e.printStackTrace();  
		        bitmap = null;  
		    }
		    return bitmap;  
		}  
	    
	    /**
	     * Shows the dialog at once and fills it when the original arrives. The image is scaled to
	     * a width-by-width square: with width 720, a 1200x800 original becomes 720x720.
	     */
	    private void bigpic_dialog(final String picId)
	    {
	         final Dialog dialog = new Dialog(getActivity(),R.style.AppTheme);
		         dialog.setContentView(R.layout.bigpic);
	        dialog.setTitle(R.string.original_pic);
	        final ImageView bigpic=(ImageView)dialog.findViewById(R.id.Bigpic);
	        dialog.show();
	        // Copied into a final local on the UI thread, and the background step uses this copy.
	        final int width=ListActivity.width;       
	        new AsyncTask<Void, Integer, Bitmap>(){

            	private CustomProgressDialog progress;
            	
            	@Override
            	protected void onPostExecute(Bitmap result)
            	{
            		super.onPostExecute(result);
            		
            		progress.dismiss();
            		// A null result leaves the dialog open with no image.
            		if(result != null)
            		{
            			bigpic.setImageBitmap(result);
            		}
            	}
            	
            	@Override
            	protected void onPreExecute()
            	{
            		super.onPreExecute();
            		
            		progress = CustomProgressDialog.createDialog(getActivity());
            		progress.setMessage(R.string.loading);
            		progress.show();
            	}
				@Override
				protected Bitmap doInBackground(Void... params) {
					try
					{

						Bitmap original=ctx.getOriginalPic(picId);
						Bitmap bigpic;
						if(original != null)
						{
							// filter=true applies bilinear filtering while scaling.
							bigpic = Bitmap.createScaledBitmap(original, width, width, true);
						}
						else
						{
							bigpic = null;
						}
						return bigpic;
						
					}catch(RemoteException ex){
						ex.printStackTrace();
						return null;
					}
				}
        		
	        }.execute();
			
	    }
}
