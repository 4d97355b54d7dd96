/*
 * Wraps one UPnP renderer, or the local player when the device is null, and drives it through
 * Cling actions. The constructor looks up the renderer's AVTransport and RenderingControl
 * services. setDMRControlPoint must be called before any command works, because most commands
 * silently do nothing without a control point. startDMRUpdater plays the first item of
 * playItemList and then polls the renderer once a second. Each poll pushes position to
 * MainActivity and, when auto-next is on, advances through the list once a track ends. Renderer
 * state lives in dmrMode and m_dmr_state, which are written both by the updater thread and by
 * Cling callback threads.
 */
package com.drarano.smartplay;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;

public class DMRDeviceItem {
	final static String TAG = "HYPERSIP_API";
	/**
	 * Values for dmrMode; its initial 0 matches none of them.
	 */
	final static int PLAYING = 1;
	final static int PAUSED = 2;
	final static int STOPPED = 3;

	final static int UPDATE_INTERVAL = 1000; // 1 second

	List<DMSContainerItem> playItemList = new ArrayList<DMSContainerItem>();
	Device dmrDevice;
	// Custom icon bitmap for this renderer
	Bitmap dmrOwnIcon;
	int dmrIcon = R.drawable.tv;
	String dmrDesc;
	boolean dmrClicked;
	
	// UPnP Control
	ControlPoint dmrControlPoint;
	Service dmrTransport;
	Service dmrRenderControl;
	
	// DMR Content Update
	Thread dmrUpdater;
	boolean dmrIsRunning = false;

	/**
	 * Each flag is set while a request of its kind is outstanding and cleared in both received and
	 * failure, so a slow renderer gets at most one request of each kind at a time.
	 */
	boolean dmrCheckGetPositionInfo = false;
	boolean dmrCheckGetTransportInfo = false;
	int dmrMode = 0;
	long currentTime;
	long totalTime;
	/**
	 * 0 after a new URI is sent, PLAYING once the URI is accepted, and PAUSED once the renderer
	 * has reported playback, which arms auto-next.
	 */
	int m_dmr_state;
	
	int currentIndex;
	
	boolean playing = false;
	
	public DMRDeviceItem(Device dmrDevice) {
		if (dmrDevice!=null){
			this.dmrDevice = dmrDevice;
			// init dmr data
			dmrDesc = dmrDevice.getDetails()!=null && dmrDevice.getDetails().getFriendlyName()!=null ? 
					dmrDevice.getDetails().getFriendlyName() : dmrDevice.getDisplayString();
			
			// UPnP DMR Service
			ServiceId avtransportId = new UDAServiceId("AVTransport");
			// findService yields null when the renderer lacks the service, and every command then
			// skips or fails.
			dmrTransport = dmrDevice.findService(avtransportId);
			ServiceId RenderControlId = new UDAServiceId("RenderingControl");
			dmrRenderControl = dmrDevice.findService(RenderControlId);
		} else {
			dmrDesc = "Local Play";
		}
	}
	
	public Device getDMRDevice() {
		return dmrDevice;
	}
	
	public boolean hasDMRIcon() {
		return dmrDevice.hasIcons();
	}
	
	public String getDMRIconUrlStr() {
		RemoteDevice remoteDev = (RemoteDevice) dmrDevice;
		return remoteDev.getIdentity().getDescriptorURL().getProtocol() + "://"
				+ remoteDev.getIdentity().getDescriptorURL().getAuthority() + dmrDevice.getIcons()[0].getUri().toString();
	}
	
	public int getDMRIcon() {
		return dmrIcon;
	}
	
	public void setDMRIcon(int dmrIcon) {
		this.dmrIcon = dmrIcon;
	}
	
	public void setDefaultDMRIcon() {
		this.dmrIcon = R.drawable.tv;
	}
	
	public void setDMROwnIcon(Bitmap bm) {
		this.dmrOwnIcon = bm;
	}
	
	public Bitmap getDMROwnIcon() {
		return dmrOwnIcon;
	}
	
	public String getDMRDesc() {
		return dmrDesc;
	}
	
	public void setDMRDesc(String dmrDesc) {
		this.dmrDesc = dmrDesc;
	}
	
	public boolean getDMRClickedStatus() {
		return this.dmrClicked;
	}

	public void setDMRClickedStatus(boolean status) {
		this.dmrClicked = status;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DMRDeviceItem that = (DMRDeviceItem) o;

		// Items match only when both wrap equal devices, so the local-play item, with no device,
		// equals only itself.
		return dmrDevice != null && dmrDevice.equals(that.dmrDevice);
	}
	
	@Override
	public String toString() {			
		return dmrDesc;
	}
	
	public void startDMRUpdater() {

		dmrIsRunning = true;
		dmrCheckGetPositionInfo = false;
		dmrCheckGetTransportInfo = false;
		// Starts playback of item 0 first, so playItemList must be non-empty and the control point
		// set before this call.
		setUriAndPlay(0);

		dmrUpdater = new Thread() {
			@Override
			public void run() {
				// The loop also ends when the control point or transport is null, so without them
				// the thread exits immediately.
				while (dmrIsRunning && dmrControlPoint != null
						&& dmrTransport != null) {
					// Poll position and transport state of the renderer
					if (!dmrCheckGetPositionInfo) {
						dmrCheckGetPositionInfo = true;
						dmrControlPoint.execute(new GetPositionInfo(
								dmrTransport) {
							@Override
							public void received(ActionInvocation invocation,
									PositionInfo positionInfo) {
								// Position updates reach the UI only while this item is the
								// activity's current renderer.
								if (DMRDeviceItem.this == MainActivity.This.currentDMR)
									MainActivity.This.updatePosition(
											positionInfo
													.getTrackElapsedSeconds(),
											positionInfo
													.getTrackDurationSeconds());
								dmrCheckGetPositionInfo = false;
							}

							@Override
							public void failure(ActionInvocation invocation,
									UpnpResponse operation,
									String defaultMsg) {
								dmrCheckGetPositionInfo = false;
							}

						});
					}
					if (!dmrCheckGetTransportInfo) {
						dmrCheckGetTransportInfo = true;
						dmrControlPoint.execute(new GetTransportInfo(
								dmrTransport) {
							@Override
							public void received(ActionInvocation invocation,
									TransportInfo transportInfo) {
								// The case labels are TransportState enum constants, not the int
								// fields of the same names; other states leave dmrMode unchanged.
								switch (transportInfo
										.getCurrentTransportState()) {
								case PLAYING:
									dmrMode = PLAYING;
									m_dmr_state = PAUSED;
									break;
								case PAUSED_PLAYBACK:
									dmrMode = PAUSED;
									break;
								case STOPPED:
									dmrMode = STOPPED;
									break;
								}
								dmrCheckGetTransportInfo = false;
							}

							@Override
							public void failure(ActionInvocation invocation,
									UpnpResponse operation,
									String defaultMsg) {
								dmrCheckGetTransportInfo = false;
							}
						});
					}
					
					// Auto-next fires when the renderer has played since the last URI change and
					// now reports STOPPED, e.g. with 3 items and currentIndex 2 it wraps to 0; an
					// empty list wraps to 0 but sends nothing.
					if((m_dmr_state == PAUSED) && dmrMode == STOPPED && MainActivity.m_autoNext) {
						currentIndex++;
						if(currentIndex >= playItemList.size())
							currentIndex = 0;
						if(currentIndex <  playItemList.size()) {
							//send play command
							setUriAndPlay(currentIndex);
							MainActivity.This.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (MainActivity.This.playListAdapter != null)
										MainActivity.This.playListAdapter.notifyDataSetChanged();
								}
							});
						}
					
					}
					
					try {
						Thread.sleep(UPDATE_INTERVAL);
					} catch (InterruptedException e) {
						Log.d(TAG, "DMR Updater Exit!");
					}
				}
			}
		};
		dmrUpdater.start();
	}

	/**
	 * Also safe before startDMRUpdater and after an earlier stop, so stop() still sends its command.
	 */
	public void stopDMRUpdater() {
		dmrIsRunning = false;
		if (dmrUpdater != null)
			dmrUpdater.interrupt();
		dmrUpdater = null;
	}

	public void setDMRControlPoint(ControlPoint cp) {
		dmrControlPoint = cp;
	}

	/**
	 * Volume arrives asynchronously through MainActivity.updateVolume, so the returned 0 is not
	 * the renderer's volume.
	 */
	public int getVolume() {

		if (dmrControlPoint != null && dmrRenderControl != null) {

			GetVolume getVol = new GetVolume(dmrRenderControl) {
				@Override
				public void received(ActionInvocation invocation,
						int currentVolume) {
					MainActivity.This.updateVolume(currentVolume);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMessage) {
					Log.e(TAG, "Fail GetVolume: " + defaultMessage);
				}
			};

			dmrControlPoint.execute(getVol);
		}

		return 0;
	}

	public void setVolume(int newVol) {
		if (dmrControlPoint != null && dmrRenderControl != null) {

			SetVolume setVol = new SetVolume(dmrRenderControl, newVol) {
				@Override
				public void failure(ActionInvocation actionInvocation,
						UpnpResponse operation, String defaultMessage) {
					Log.e(TAG, "Fail SetVolume: " + defaultMessage);
				}

			};

			dmrControlPoint.execute(setVol);
		}
	}

	public void play() {
		if (dmrControlPoint != null && dmrTransport != null) {
			// playing flips at once, but dmrMode only changes when the renderer confirms the
			// action.
			playing = true;
			Play play = new Play(dmrTransport) {

				@Override
				public void success(ActionInvocation invocation) {
					// for play pause
					dmrMode = PLAYING;
					super.success(invocation);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMessage) {
					// ignore. for play pause
				}
			};

			dmrControlPoint.execute(play);
		}
	}

	public void pause() {
		if (dmrControlPoint != null && dmrTransport != null) {
			playing = false;
			Pause pause = new Pause(dmrTransport) {

				@Override
				public void success(ActionInvocation invocation) {
					// for play pause
					dmrMode = PAUSED;
					super.success(invocation);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMessage) {
					// ignore. for play pause
				}
			};

			dmrControlPoint.execute(pause);
		}
	}

	public void stop() {
		try {
			if (dmrControlPoint != null && dmrTransport != null) {
				playing = false;
				// Stopping the updater first means the STOPPED state that follows cannot trigger
				// auto-next; the sleep blocks the caller for one second, and any exception,
				// including an interrupt, is swallowed.
				stopDMRUpdater();
				Thread.sleep(1000);
				
				Stop stop = new Stop(dmrTransport) {
					@Override
					public void success(ActionInvocation invocation) {
						// for Stop
						dmrMode = STOPPED;
						super.success(invocation);
					}
	
					@Override
					public void failure(ActionInvocation invocation,
							UpnpResponse operation, String defaultMessage) {
						Log.e(TAG, "Fail Stop: " + defaultMessage);
					}
				};
	
				dmrControlPoint.execute(stop);
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Unlike stop, the updater keeps running, so an armed auto-next will advance to the next item
	 * once STOPPED is reported.
	 */
	public void stopPlaying() {
		if (dmrControlPoint != null && dmrTransport != null) {

			Stop stop = new Stop(dmrTransport) {
				@Override
				public void success(ActionInvocation invocation) {
					// for Stop
					dmrMode = STOPPED;
					super.success(invocation);
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMessage) {
					Log.e(TAG, "Fail Stop: " + defaultMessage);
				}
			};

			dmrControlPoint.execute(stop);
		}
	}

	public void seek(String position) {
		// REL_TIME takes a target time within the current track, as an H:MM:SS string, e.g.
		// "0:01:30".
		Seek seek = new Seek(dmrTransport, SeekMode.REL_TIME, position) {
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				Log.d(TAG, "Call seek complete");
			}

			@Override
			public void failure(ActionInvocation invocation,
					UpnpResponse operation, String defaultMessage) {
				Log.e(TAG, "Fail Seek: " + defaultMessage);
			}
		};

		dmrControlPoint.execute(seek);
	}

	public void setUriAndPlay(int index) {
		// Resetting m_dmr_state disarms auto-next until the renderer reports PLAYING for this new
		// item; index must lie within playItemList.
		currentIndex = index;
		DMSContainerItem item = playItemList.get(index);
		String uri = item.getItemURI();		
		String metadata = item.getItemMetaData();
		
		Log.d(TAG, "uri = " + uri + ", metadata = " + metadata);
		this.m_dmr_state = 0;
		
		dmrControlPoint.execute(new SetAVTransportURI(dmrTransport, uri, metadata) {
			@Override
			public void success(ActionInvocation invocation) {

				// Play is only sent after the renderer accepts the URI, and the progress indicator
				// is hidden on both success and failure.
				m_dmr_state = PLAYING;
				Log.e(TAG, "SetAVTransportURI successed");
				super.success(invocation);
				play();
				MainActivity.hide_progress();
			}
			
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMessage) {
				MainActivity.showToast("Failed to play this file", true);
				Log.e(TAG, "Fail SetAVTransportURI: " + defaultMessage);
				MainActivity.hide_progress();
			}
		});
	}
}
