/*
 * Runs the app's screen flow: a first-run picture guide, then a main view that lists UPnP media
 * servers and renderers. In the main view the user browses a server's containers, picks items, and
 * hands them to a renderer or to a local viewer; a play screen holds the transport controls. Three
 * layouts are inflated once in onCreate and swapped with setContentView, so their views keep their
 * state between switches. A bound UPnP service feeds the device lists: the connection replays the
 * devices it already knows and registers a registry listener, whose callbacks reach the adapters
 * through runOnUiThread. Browsing runs on a worker thread and posts its results back the same way.
 */
package com.drarano.smartplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Most view fields below are first set by startMainView or jumpToPlayLayout, so they stay null
 * until that screen has been shown once.
 */
public class MainActivity extends Activity {

	ListView dmsListView;
	DMSListViewAdapter dmsAdapter;

	ListView playList;
	ArrayAdapter playListAdapter;

	HorizontalListView dmrListView;
	DMRListViewAdapter dmrAdapter;

	AndroidUpnpService upnpService;

	ListView dmsBrowseView;
	DMSBrowseAdapter dmsBrowseAdapter;

	MarqueeText containerTitle;

	/**
	 * Doubles as the marker that startMainView has already wired the main view: it is null only
	 * before that first pass.
	 */
	List<DMSDeviceItem> dmsItemList;
	List<DMSContainerItem> dmsContainerItemList;
	/**
	 * Backing list of dmrAdapter; after the service connects, index 0 holds the local-playback
	 * entry, whose device is null.
	 */
	List<DMRDeviceItem> dmrItemList;
	
	Bitmap bmp;
	
	View mainLayout;
	View playLayout;
	View guideLayout;
	
	View guidePage;
	
	/**
	 * Set when a renderer's play screen is opened and cleared by its stop button; updatePosition
	 * ignores reports while it is false.
	 */
	boolean enterPlayMode = false;
	/**
	 * True while the user drags the seek bar, so that position reports do not move the thumb under
	 * their finger.
	 */
	boolean isSeeking = false;
	boolean firstFlag;
	/**
	 * True while the browse list replaces the server list; the back button uses it to return to
	 * the server list instead of sending the app to the background.
	 */
	boolean dmsBrowsing;
	String currentDMSName;
	/**
	 * Container ids used by browseContainer to record each container's parent in containerMap.
	 */
	String currentConId;
	String previousConId;

	/**
	 * At most one progress dialog exists at a time; show_progress refuses to create another until
	 * hide_progress has cleared this field.
	 */
	static ProgressDialog mProgressDialog;

	/**
	 * The renderer whose play screen is open; every play-screen listener acts on it.
	 */
	DMRDeviceItem currentDMR;
	ImageView currentDMRIcon;

	TextView playCurrentTime;
	TextView playTotalTime;
	ImageButton playBtn;
	ImageButton stopBtn;
	ImageButton autoNextButton;

	SeekBar playSeekbar;

	/**
	 * Row sizes passed to the list adapters; computed once in onCreate from the screen size.
	 */
	int row_width;
	int row_height;
	/**
	 * Time of the last accepted prev or next tap on the play screen, used to ignore taps that come
	 * within 500 ms of it.
	 */
	long m_click_time;
	
	final static String TAG = "HYPERSIP_API";
	/**
	 * Items picked while browsing, kept across servers and containers until a renderer takes the
	 * whole list.
	 */
	static List<DMSContainerItem> selectList = new ArrayList<DMSContainerItem>();

	/**
	 * Maps each visited container id to the id it was opened from; the root "0" maps to "-1".
	 */
	HashMap<String, String> containerMap;
	Device currentDMS;
	
	static int guide_drawable[] = {
		R.drawable.guideline01,
		R.drawable.guideline02,
		R.drawable.guideline03,
		R.drawable.guideline04,
		R.drawable.guideline05
	};
	
	/**
	 * Ring of the last tap times on the version label, one slot per guide page, so five taps are
	 * tracked.
	 */
	long touch_time[] = new long[guide_drawable.length];
	int guide_index = 0;
	int touch_index;
	/**
	 * Static, so the auto-next choice outlives a single play screen; the play screen's button
	 * flips it.
	 */
	static boolean m_autoNext = true;
	
	String m_cfg_file;
	
	/**
	 * Set first in onCreate; the static helpers show_progress and showToast depend on it.
	 */
	static MainActivity This;

	/**
	 * Keeps at most one decoded guide picture: the previous bitmap is recycled before the next one
	 * is decoded.
	 */
	BitmapDrawable getBmp(int id) {
		if (bmp != null)
			bmp.recycle();
		bmp = BitmapFactory.decodeResource(getResources(), id);
		return new BitmapDrawable(bmp);
	}
	
	/**
	 * Steps back one guide page and stops at the first page without wrapping.
	 */
	void jump_prev() {
		if (guide_index > 0)
			guidePage.setBackgroundDrawable(getBmp(guide_drawable[--guide_index]));
	}
	
	/**
	 * Advances the guide and wraps after the last page. With five pages, index 4 becomes 5, which
	 * resets to 0; page 0 is drawn and the main view opens.
	 */
	void jump_next() {
		Log.e(TAG, "guide_index = " + guide_index);
		if (++guide_index >= guide_drawable.length)
			guide_index = 0;
		guidePage.setBackgroundDrawable(getBmp(guide_drawable[guide_index]));
		if (guide_index == 0)
			startMainView();
	}
	
	/**
	 * Returns -1 without showing anything when a dialog is already up, and 0 otherwise. The dialog
	 * consumes every touch and does not pass the back key to its base handler.
	 */
	static int show_progress(String s) {
		if (mProgressDialog != null)
			return -1;
		mProgressDialog = new ProgressDialog(This) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return true;
			}
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
			    switch (keyCode) {
			    case KeyEvent.KEYCODE_BACK:
			    	return false;
			    default:
			    	return super.onKeyDown(keyCode, event);
			    }
			}
		};
		mProgressDialog.setMessage(s + "...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
		return 0;
}
	
	/**
	 * Clearing the field lets the next show_progress create a fresh dialog.
	 */
	static void hide_progress() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Back sends the task to the background, after adding the notification, instead of finishing
	 * the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	NoticeService.add(true);
			moveTaskToBack(true);
			return false;
	    default:
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Each call shows the main layout, but listeners, adapters and the service binding are set up
	 * only on the first call.
	 */
	void startMainView() {
		setContentView(mainLayout);
		if (dmsItemList == null) {
			findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dmsBrowsing) {
						containerTitle.setVisibility(View.INVISIBLE);
						dmsBrowseView.setVisibility(View.INVISIBLE);
						dmsListView.setVisibility(View.VISIBLE);
						dmsBrowsing = false;
					}
					else {
						NoticeService.add(true);
						moveTaskToBack(true);
					}
				}
			});
			
			findViewById(R.id.helpButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setContentView(guideLayout);
				}
			});
			
			findViewById(R.id.version).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// several quick taps reveal the extended version string
					long t = Utility.clock_ms();
					// After the tap is stored, touch_index points at the oldest of the five stored
					// taps.
					touch_time[touch_index] = t;
					if (++touch_index >= touch_time.length)
						touch_index = 0;
					// Five taps within 1.5 s reveal the string, for example taps at 0, 300, 600,
					// 900 and 1200 ms: 1200 - 0 < 1500. Clearing the ring means a further reveal
					// needs five fresh taps.
					if (t - touch_time[touch_index] < 1500) {
						TextView tv = (TextView)v;
						tv.setText(getString(R.string.version2));
						for (int i = 0; i < touch_time.length; i++)
							touch_time[i] = 0;
					}
				}
			});
			
			findViewById(R.id.refreshButton).setOnClickListener(
					new OnClickListener(){
						@Override
						public void onClick(View v) {
							// The dialog stays up until onServiceConnected hides it after the
							// rebind.
							show_progress("refreshing");
							if (upnpService != null)
								upnpService.getRegistry().removeListener(listener);
							// Unbinding and binding again makes onServiceConnected run anew, which
							// rebuilds both device lists and starts a new search.
							getApplicationContext().unbindService(serviceConnection);
							getApplicationContext().bindService(
									new Intent(MainActivity.This, CoreUpnpService.class),
									serviceConnection, Context.BIND_AUTO_CREATE);
						} // end of onClick()
					});
			
			findViewById(R.id.powerButton).setOnClickListener(
					new OnClickListener(){
						
						@Override
						public void onClick(View v) {
							// Confirms before finishing; finishing leads to onDestroy, which stops
							// the services and ends the process.
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
						    .setTitle("Quit SmartPlay\uff1f")
						    .setIcon(android.R.drawable.ic_dialog_info)
						    .setPositiveButton("OK",
						      new DialogInterface.OnClickListener(){
						       public void onClick(DialogInterface dialog, int which){
						    	   finish();
						       }
						      })
						    .setNegativeButton("Cancel",
						      new DialogInterface.OnClickListener(){
						       public void onClick(DialogInterface dialog, int whichButton){}
						      });
						    builder.show();
																								
						} // end of onClick()
					});

			containerTitle = (MarqueeText) findViewById(R.id.dmsTitle);
			containerTitle.setVisibility(View.INVISIBLE);

			dmsItemList = new ArrayList<DMSDeviceItem>();

			dmsListView = (ListView) findViewById(R.id.dmsListView);
			dmsAdapter = new DMSListViewAdapter(this, R.layout.dms_list, dmsItemList, row_height);
			dmsListView.setAdapter(dmsAdapter);

			dmsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			dmsListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					DMSDeviceItem dms = dmsAdapter.getItem(index);
					
					currentDMS = dms.dmsDevice;
					
					dmsListView.setVisibility(View.INVISIBLE);
					dmsBrowseView.setVisibility(View.VISIBLE);
					dmsBrowsing = true;

					currentDMSName = dms.toString();
					containerTitle.setText(currentDMSName);
					containerTitle.setVisibility(View.VISIBLE);
					containerTitle.setSelected(true);
					// Parent links from a previously browsed server are dropped before browsing
					// this server's root "0".
					containerMap.clear();
					browseContainer(currentDMS, "0");
				}
			});

			dmsContainerItemList = new ArrayList<DMSContainerItem>();
			dmsBrowseView = (ListView) findViewById(R.id.dmsBrowseView);
			dmsBrowseView.setVisibility(View.INVISIBLE);
			dmsBrowseAdapter = new DMSBrowseAdapter(MainActivity.this,
					R.layout.dms_browse, dmsContainerItemList);
			dmsBrowseView.setAdapter(dmsBrowseAdapter);
			
			dmsBrowseView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			dmsBrowseView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					DMSContainerItem item = dmsBrowseAdapter.getItem(index);
					// the empty first entry leads back to the parent container
					if (index == 0 && item.getContainerId() == null
							&& item.getItemId() == null)
						browseContainer(currentDMS, containerMap.get(currentConId));
					else if (item.container != null)
						browseContainer(currentDMS, item.getContainerId());
					else if (item.item != null) {
						// Toggles the pick: if remove finds no matching entry, the item is added
						// instead.
						if (!selectList.remove(item))
							selectList.add(item);
						dmsBrowseAdapter.notifyDataSetChanged();
					}
				}
			});

			dmrItemList = new ArrayList<DMRDeviceItem>();
			dmrListView = (HorizontalListView) findViewById(R.id.dmrlistView);
			dmrAdapter = new DMRListViewAdapter(this, R.layout.dmr_list,
					dmrItemList, row_width);
			dmrListView.setAdapter(dmrAdapter);

			dmrListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					DMRDeviceItem dmr = dmrAdapter.getItem(index);
					ImageView dmrIcon = (ImageView) view.findViewById(R.id.dmrIcon);

					// Clicks alternate on a renderer: the first hands it the picks and starts
					// playback, and the next opens its play screen and clears the status again.
					if (dmr.getDMRClickedStatus() == false) {
						if (selectList.size() == 0) {
							MainActivity.showToast("Please first choose some files in any DMS.", true);
							return;
						}
						// The renderer takes over the current list, and a new list starts so that
						// later picks do not change what this renderer plays.
						dmr.playItemList = selectList;
						selectList = new ArrayList<DMSContainerItem>();
						dmsBrowseAdapter.notifyDataSetChanged();
						if (dmr.dmrDevice == null) {
							// local playback: hand the first item to an external viewer
							String uri = dmr.playItemList.get(0).getItemURI();
							String prefix = "http://" + CoreUpnpService.HOST + ":" + CoreUpnpService.PORT;
							if (uri.indexOf(prefix) == 0)
								uri = "file://" + uri.substring(prefix.length());
							
							// Only the first picked item is opened; with no MIME type for its
							// extension nothing is started. The local entry's status is never set,
							// so every click opens a viewer again.
							String mime = getMimeType(uri);
							if (mime != null) {
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setDataAndType(Uri.parse(uri), mime);
								startActivity(it);
							}
							return;
						}
						// Shown before the URI is sent, so that the renderer's answer always finds it
						// to hide.
						show_progress("Loading");
						dmr.setDMRControlPoint(upnpService.getControlPoint());
						dmr.startDMRUpdater();
						if (dmr.hasDMRIcon() && dmr.getDMROwnIcon()!=null){
							dmrIcon.setImageBitmap(Bitmap.createScaledBitmap(dmr.getDMROwnIcon(),  row_width/2, row_width/2, false));
							dmrIcon.setBackgroundResource(R.drawable.border);
						}
						else
						{
							dmrIcon.setImageResource(R.drawable.tv2);
							
						}

						dmr.setDMRClickedStatus(true);
					} else {
						// Kept so that the play screen's stop button can restore this renderer's
						// icon.
						currentDMR = dmr;
						currentDMRIcon = dmrIcon;

						jumpToPlayLayout(currentDMR);

						dmr.getVolume();

						enterPlayMode = true;
						playSeekbar.setMax((int) currentDMR.totalTime);
						playSeekbar.setProgress((int) currentDMR.currentTime);

						if (dmr.hasDMRIcon() && dmr.getDMROwnIcon()!=null){
							dmrIcon.setImageBitmap(Bitmap.createScaledBitmap(dmr.getDMROwnIcon(),  row_width/2, row_width/2, false));
							dmrIcon.setBackgroundResource(R.drawable.no_border);
						}
						else
							dmrIcon.setImageResource(dmr.getDMRIcon());

						// Leaves the renderer unclicked, so the next click on it hands over a new
						// set of picks rather than reopening this screen.
						dmr.setDMRClickedStatus(false);	
						}
							
				}
			});
						
			// Binding triggers onServiceConnected, which fills both device lists.
			getApplicationContext().bindService(
					new Intent(this, CoreUpnpService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		This = this;

		// This file's existence alone decides whether the guide is shown at start; its contents
		// are not read here.
		m_cfg_file = getApplicationContext().getFilesDir().getAbsolutePath() + "/config.bin";
		Log.e(TAG, "m_cfg_file = " + m_cfg_file);
		
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated once and reused, so each switch with setContentView keeps the earlier state of
		// these views.
		mainLayout = inflater.inflate(R.layout.activity_main, null);
		playLayout = inflater.inflate(R.layout.local_play, null);
		guideLayout = inflater.inflate(R.layout.guide, null);
		
		// Detects every thread-policy violation on this thread, but only logs it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		containerMap = new HashMap<String, String>();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Example for a 720 x 1280 screen: row_width = 240, and row_height = 1240 * 55 / 300 = 227
		// after integer division.
		row_width = width / 3;
		row_height = (height - 40) * 55 / 300; // 300/55 = 5.45454545

		Intent intent = new Intent(this, NoticeService.class);        
        getApplicationContext().startService(intent);

        // The guide is shown first. If the config file already exists, startMainView replaces it
        // at once; otherwise the guide stays until jump_next wraps.
        setContentView(guideLayout);
        
        guidePage = findViewById(R.id.guidePage);
        guidePage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump_next();
			}
		});
        
        findViewById(R.id.prevButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump_prev();
			}
		});

        findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jump_next();
			}
		});
        // the guide is shown only until the config file exists
        if (new File(m_cfg_file).exists())
        	startMainView();
        else try {
			// Writing the file makes later launches skip the guide; if writing fails the error is
			// ignored and the guide is shown again next time.
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(m_cfg_file));
			out.writeInt(0);
			out.close();
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Uses everything after the last dot, for example "/x/song.mp3" gives "mp3". Returns null when
	 * there is no dot or the extension is unknown.
	 */
	static String getMimeType(String filename) {
		int dotPos = filename.lastIndexOf(".");
		if (dotPos < 0)
			return null;
		String fileExtension = filename.substring(dotPos + 1);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
	}

	/**
	 * Called with position reports and posts them to the UI thread. They are dropped while the
	 * play screen is not active or the user is dragging the seek bar.
	 */
	public void updatePosition(final long current, final long max) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (enterPlayMode && !isSeeking) {
					playSeekbar.setMax((int) max);
					playSeekbar.setProgress((int) current);
					playCurrentTime.setText(Utility.getTimeString(current));
					playTotalTime.setText(Utility.getTimeString(max));
				}
			}

		});

	}

	public void updateVolume(final int volume) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}

		});

	}

	/**
	 * Gives every renderer back its idle icon and unclicked status, the same reset the stop button
	 * applies to a single renderer.
	 */
	private void cancelAllSelectedDMR() {
		for (int i = 0; i < dmrAdapter.getCount(); i++) {

			DMRDeviceItem dmr = dmrAdapter.getItem(i);
			ImageView dmrIcon = (ImageView) dmrAdapter.getView(i, dmrListView,
					null).findViewById(R.id.dmrIcon);

			if (dmr.hasDMRIcon() && dmr.getDMROwnIcon()!=null){
				dmrIcon.setImageBitmap(Bitmap.createScaledBitmap(dmr.getDMROwnIcon(),  row_width/2, row_width/2, false));
				dmrIcon.setBackgroundResource(R.drawable.no_border);
			}
			else
				dmrIcon.setImageResource(dmr.getDMRIcon());
			
			dmr.setDMRClickedStatus(false);

		}
	}

	/**
	 * Returns the last path segment, for example "/sdcard/music/a.mp3" gives "a.mp3". Because
	 * split drops trailing empty strings, "/" gives an empty array and so "".
	 */
	static String file_nameext(String path) {
		Log.e(TAG, "filename = " + path);
		String[] name = path.split("/");
		if (name.length == 0)
			return "";
		return name[name.length - 1];
	}
	
	/**
	 * Shows the play screen for dmr; the play list adapter is rebuilt on every call from that
	 * renderer's own item list.
	 */
	public void jumpToPlayLayout(DMRDeviceItem dmr) {
		setContentView(playLayout);
		// Play-screen views and listeners are wired only on the first visit; they act on the field
		// currentDMR, the renderer whose screen is open.
		if (playList == null) {
			playList = (ListView) findViewById(R.id.playList);
			playList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			playList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {

					// Playback stops first, and the renderer then plays the tapped index.
					currentDMR.stopPlaying();
					currentDMR.setUriAndPlay(index);
					playBtn.setBackgroundResource(R.drawable.iphone_pause);
					playListAdapter.notifyDataSetChanged();
				}
			});

			findViewById(R.id.backButton1)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							jumpToMainLayout();
						}
					});
			playBtn = (ImageButton) findViewById(R.id.playButton);
			playBtn.setBackgroundResource(R.drawable.iphone_pause);
			playBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The button shows the action that the next tap will do, so its picture is
					// switched before pause or play is sent.
					if (currentDMR.playing) {
						playBtn.setBackgroundResource(R.drawable.iphone_play);
						currentDMR.pause();
					} else {
						playBtn.setBackgroundResource(R.drawable.iphone_pause);
						currentDMR.play();
					}

				}
			});

			stopBtn = (ImageButton) findViewById(R.id.stopButton);
			stopBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turning off play mode stops position updates before the screen is left.
					enterPlayMode = false;
					currentDMR.stop();

					if (currentDMR.hasDMRIcon() && currentDMR.getDMROwnIcon()!=null){
						currentDMRIcon.setImageBitmap(Bitmap.createScaledBitmap(currentDMR.getDMROwnIcon(),  row_width/2, row_width/2, false));
						currentDMRIcon.setBackgroundResource(R.drawable.no_border);
					}
					else
						currentDMRIcon.setImageResource(currentDMR.getDMRIcon());
					
					currentDMR.setDMRClickedStatus(false);
					jumpToMainLayout();
				}
			});

			autoNextButton = (ImageButton) findViewById(R.id.autoNextButton);

			autoNextButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The background shows the new state: autonext0 when auto-next is on.
					MainActivity.m_autoNext = !MainActivity.m_autoNext;
					autoNextButton.setBackgroundResource(m_autoNext? R.drawable.autonext0 : R.drawable.autonext1);
				}
			});

			findViewById(R.id.prevButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps within 500 ms of the last accepted one are ignored. The index
							// wraps: with 3 items, prev from 0 goes to -1 and then to 2.
							if (Utility.clock_ms() - m_click_time >= 500) {
								m_click_time = Utility.clock_ms(); 
								currentDMR.currentIndex--;
								if (currentDMR.currentIndex < 0)
									currentDMR.currentIndex = currentDMR.playItemList.size() - 1;
								playListAdapter.notifyDataSetChanged();
								playList.smoothScrollToPosition(currentDMR.currentIndex);
								currentDMR.stopPlaying();
								currentDMR.setUriAndPlay(currentDMR.currentIndex);
								playSeekbar.setMax((int) currentDMR.totalTime);
								playSeekbar.setProgress(0);
								playBtn.setBackgroundResource(R.drawable.iphone_pause);
							}
						}
					});

			findViewById(R.id.nextButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same 500 ms guard as prev; moving past the last item wraps to index
							// 0.
							if (Utility.clock_ms() - m_click_time >= 500) {
								m_click_time = Utility.clock_ms(); 
								currentDMR.currentIndex++;
								if (currentDMR.currentIndex >= currentDMR.playItemList.size())
									currentDMR.currentIndex = 0;
								playListAdapter.notifyDataSetChanged();
								playList.smoothScrollToPosition(currentDMR.currentIndex);
								currentDMR.stopPlaying();
								currentDMR.setUriAndPlay(currentDMR.currentIndex);
								playSeekbar.setMax((int) currentDMR.totalTime);
								playSeekbar.setProgress(0);
								playBtn.setBackgroundResource(R.drawable.iphone_pause);
							}
						}
					});

			playCurrentTime = (TextView) findViewById(R.id.playCurrentTime);
			playTotalTime = (TextView) findViewById(R.id.playTotalTime);
			playSeekbar = (SeekBar) findViewById(R.id.playSeekBar);

			playSeekbar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// The seek is sent only on release, with the bar's progress turned
							// into a time string.
							currentDMR.seek(Utility.getTimeString(seekBar.getProgress()));
							isSeeking = false;
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							isSeeking = true;
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
						}
					});

		}

		// A new adapter each time, because the screen may now show a different renderer's list.
		playListAdapter = new PlayListAdapter(MainActivity.this,
				R.layout.dms_browse, dmr.playItemList);
		playList.setAdapter(playListAdapter);

	}

	public void jumpToMainLayout() {
		setContentView(mainLayout);
	}

	@Override
	protected void onDestroy() {
		// Teardown errors, such as unbinding a service that is not bound, are swallowed so that
		// the process exit below is always reached.
		super.onDestroy();
		try {
			NoticeService.remove();
			Intent intent = new Intent(this, NoticeService.class);        
	        getApplicationContext().stopService(intent);
			if (upnpService != null) {
				upnpService.getRegistry().removeListener(listener);
			}
			// Unbind UPnP service
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception ex) {
		}
		// Ends the whole process, including threads still running browses or renderer updates.
		System.exit(0);
	}

	/**
	 * Called from browse callbacks; on the UI thread an equal entry is replaced in its place, and
	 * any other entry is appended.
	 */
	void addDMSContainerItem(final DMSContainerItem c) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int position = dmsBrowseAdapter.getPosition(c);
				if (position >= 0) {
					dmsBrowseAdapter.remove(c);
					dmsBrowseAdapter.insert(c, position);
				} else {
					dmsBrowseAdapter.add(c);
				}
				dmsBrowseAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Lists a container's direct children. Each level below the root gets an empty back entry at
	 * index 0.
	 */
	void browseContainer(Device dms, String containerId) {
		show_progress("Browsing");
		
		// A device of class LocalDevice is the app's own server; its browse waits for the local
		// scan to finish.
		boolean isLocal = (dms.getClass().getSimpleName().equals("LocalDevice"));
		Log.e(TAG, "isLocal = " + isLocal);

		dmsBrowseAdapter.clear();
		// Example: root "0" records 0 -> -1, opening "A" records A -> 0, and opening "B" records B
		// -> A. Going back from B browses map.get(B) = A.
		if (!containerId.equals("0")) {
			dmsBrowseAdapter.add(new DMSContainerItem());
			dmsBrowseAdapter.notifyDataSetChanged();
			previousConId = currentConId;
		}
		else
			previousConId = "-1";

		currentConId = containerId;
		// The parent is recorded only on the first visit. When going back to A, previousConId is
		// B, but A -> 0 is kept, so back still leads up the tree.
		if (!containerMap.containsKey(containerId))
			containerMap.put(currentConId, previousConId);

		// The worker thread keeps the scan wait and the service lookup off the UI thread; results
		// come back through addDMSContainerItem.
		new Thread() {
			public void run() {
				if (isLocal)
					DMSLocalContentDirectory.waitScanComplete();
				Service service = dms.findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));
				upnpService.getControlPoint().execute(
						new Browse(service, containerId, BrowseFlag.DIRECT_CHILDREN) {
							@Override
							public void updateStatus(Status status) {

							}

							@Override
							public void received(ActionInvocation actionInvocation, DIDLContent didl) {
								for (Container container : didl.getContainers())
									addDMSContainerItem(new DMSContainerItem(container));
								for (Item item : didl.getItems())
									addDMSContainerItem(new DMSContainerItem(item));
								// Both the success and failure paths hide the dialog that was
								// shown at the start of browseContainer.
								hide_progress();
							}

							@Override
							public void failure(ActionInvocation invocation,
									UpnpResponse operation, String defaultMsg) {
								hide_progress();
							}
						});
			}
		}.start();
		
	}

	/**
	 * Runs on the first bind and on each rebind from the refresh button.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;

			// The lists are rebuilt from scratch, so devices that have gone since the last bind
			// disappear.
			dmsAdapter.clear();
			dmrAdapter.clear();

			// Added before any device so that it stays at index 0; deviceAdded sorts only the
			// renderers after it.
			dmrAdapter.add(new DMRDeviceItem(null));

			// Devices that the registry already knows are replayed here, because the listener
			// reports only later changes.
			for (Device device : upnpService.getRegistry().getDevices()) {
				deviceAdded(device);
			}

			upnpService.getRegistry().addListener(listener);
			upnpService.getControlPoint().search();
			Log.e(TAG, "search done");
			
			hide_progress();
		}

		// Later clicks then meet a null upnpService until the service is bound again.
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};
	
	/**
	 * Orders entries by their display text with String.compareTo, so it is case-sensitive: "Zed"
	 * sorts before "apple".
	 */
	final static Comparator<Object> DISPLAY_COMPARATOR =
		new Comparator<Object>() {
		public int compare(Object left, Object right) {
			return left.toString().compareTo(right.toString());
		}
	};

	/**
	 * Registry callbacks run off the UI thread; deviceAdded and deviceRemoved post the list
	 * changes to it.
	 */
	private RegistryListener listener = new RegistryListener() {

		// Devices are listed as soon as their discovery starts, and removed again if it fails.
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry,
				RemoteDevice device) {
			deviceAdded(device);
		}

		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry,
				RemoteDevice device, Exception ex) {
			deviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			deviceAdded(device);
		}

		// Updates are ignored; the entry shown keeps its first state until the device is removed
		// or added again.
		@Override
		public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {

		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {

			deviceRemoved(device);
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {

			deviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {

			deviceRemoved(device);
		}

		@Override
		public void beforeShutdown(Registry registry) {

		}

		@Override
		public void afterShutdown() {

		}

	};

	/**
	 * Only media servers and renderers are listed; each type gets its own adapter.
	 */
	private void deviceAdded(final Device device) {
		// The device type reads like "urn:schemas-upnp-org:device:MediaServer:1", so part 3 names
		// the kind of device.
		String[] dev = device.getType().toString().split(":");
		
		if (!(dev[3].equals("MediaServer") || dev[3].equals("MediaRenderer")))
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dev[3].equals("MediaServer")) {
					DMSDeviceItem d = new DMSDeviceItem(device);
					int position = dmsAdapter.getPosition(d);
					// An entry equal to the new one is replaced in the same place, so a device
					// seen again does not appear twice.
					if (position >= 0) {
						dmsAdapter.remove(d);
						dmsAdapter.insert(d, position);
					} else {
						dmsAdapter.add(d);
					}
					dmsAdapter.sort(DISPLAY_COMPARATOR);
					dmsAdapter.notifyDataSetChanged();
				} else if (dev[3].equals("MediaRenderer")) {
					DMRDeviceItem d = new DMRDeviceItem(device);
					int position = dmrAdapter.getPosition(d);
					if (position >= 0) {
						dmrAdapter.remove(d);
						dmrAdapter.insert(d, position);
					} else {
						dmrAdapter.add(d);
					}
					// The local-playback entry stays first; the renderers after it are sorted.
					Collections.sort(dmrItemList.subList(1, dmrItemList.size()), DISPLAY_COMPARATOR);
					dmrAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The device is removed by handing the adapter a new wrapper for it, which the adapter matches
	 * against its existing entries.
	 */
	private void deviceRemoved(final Device device) {
		String[] dev = device.getType().toString().split(":");
		if (!(dev[3].equals("MediaServer") || dev[3].equals("MediaRenderer")))
			return;

		this.runOnUiThread(new Runnable() {
			public void run() {
				if (dev[3].equals("MediaServer"))
					dmsAdapter.remove(new DMSDeviceItem(device));
				else if (dev[3].equals("MediaRenderer"))
					dmrAdapter.remove(new DMRDeviceItem(device));
			}
		});
	}

	/**
	 * Can be called from any thread, since the toast is posted to the UI thread through This.
	 */
	static void showToast(final String msg, final boolean longLength) {
		This.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
				MainActivity.This, msg,
				longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

}
