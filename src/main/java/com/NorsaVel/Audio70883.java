/*
 * Runs one playlist screen: a list of audio tracks above a player bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar. Playback goes to a bound AudioService, both through direct
 * calls and through action intents. Downloads and cache state go to AudioCacheService. The
 * playlist is loaded, expanded and saved by Audio70883_PlaylistManager, which answers with local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks the manager to load
 * it. PlaylistManagerReceiver then installs the result, merges it into the service and rebinds the
 * adapter. Track info flows from a context menu entry, through a progress dialog that starts a
 * background task, to a callback that fills the info dialog; ringtone actions first pass through
 * write-settings and storage permission prompts, with the chosen action and track parked in shared
 * pending fields.
 */
package com.NorsaVel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every player-bar button. PlaylistAdapter reports row taps to
 * onTrackSelected and asks onCreateRowContextMenu to fill each row's long-press menu.
 */
public class Audio70883 
	extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. Showing the
	 * progress dialog is what starts a track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
	/**
	 * Request code for startActivityForResult on the system write-settings screen, matched in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three values serve both as pendingPermissionCode and as the requestCode given to
	 * requestPermissions, so onRequestPermissionsResult can switch on the same numbers.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Context menu group ids. The item id of each entry holds the playlist index of the row, so
	 * onContextItemSelected picks the action from the group id and the track from the item id.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	/**
	 * Download, cancel, play, resume, pause, stop, rewind and delete groups, all dispatched in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
	private static final int CONTEXT_MENU_RESUME_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
	private static final int CONTEXT_MENU_DELETE_GROUP_ID = 19;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Non-null only after cacheConnection connects. While it is null, download and delete fall
	 * back to intents sent to AudioCacheService, and cancel, rewind and file checks skip the
	 * cache.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private RefreshCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they travel through the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved as a parcelable, so a recreated activity restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled or in onDestroy,
	 * and is cleared once showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info came back empty; isNewHtml compares against it so
	 * that station is not fetched again. Declared volatile so a write made on one thread is seen
	 * by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager has to expand. It decides
	 * whether onCreate loads through the manager, whether onRestart re-syncs and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * onServiceConnected and refreshList reset it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null before the menu exists or when the refresh action is
	 * removed; startRefreshing falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner requested before the menu existed. onCreateOptionsMenu starts
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should show its data. OK and cancel clear it, and it is saved so
	 * a recreated dialog is filled again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through ListeningTextUtils; used for the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * -1 means no action is waiting on a permission. Both pending fields are set together before a
	 * prompt and reset to -1 on grant, denial or cancel.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;
	/**
	 * Reused by showToast, so rapid messages replace the text of one toast instead of queuing new
	 * ones.
	 */
	private Toast toast = null;
	/**
	 * ARGB defaults with 0xdf alpha over white, kept until applyThemeColors replaces them.
	 * accentColor marks active controls; iconColor marks shuffle and repeat while off.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * Together with bindRequested, stops onStart from binding twice; onStop clears both after
	 * unbinding.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * All of these start false and gate both the context menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean share_enabled = false;
	/**
	 * Toggled on each blink tick; the next tick shows the time when it is true and hides it when
	 * false.
	 */
	private boolean textBlinkState = false;
	/**
	 * Created with the looper of the thread building the activity, the main thread, so task
	 * callbacks can post dialog work back to the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, either when
	 * the service connects or in refreshList.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = 
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder's serviceReference is dereferenced with get(), so audioService can
				// still be null, which the checks below allow for.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				audioBound = true;
				updatePlayerUi();
				// A paused track on this playlist restarts the blinking time display when the
				// screen reconnects.
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks takes this screen's playlist, with resume turned
					// off so playback starts fresh.
					if (servicePlaylist == null 
					|| servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumeIndex = 0;
						audioService.setResumeEnabled(false);
					}
					else {
						// Adopt the service's playlist when it is the same one
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.resumeIndex = 0;
							audioService.setResumeEnabled(false);
							// The adapter is switched to the service's instance so the list and
							// the service share one playlist object and its current index.
							PlaylistAdapter rAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (rAdapter != null) {
								rAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// An explicit track from the launching intent wins over a pending play of
					// track 0; each request is consumed once.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else {
						if (autoPlayPending) {
							playTrackAt(0);
							autoPlayPending = false;
						}
					}
				}
				// Icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
				// the service's modes.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				audioBound = false;
			}
		};
	private ServiceConnection cacheConnection = 
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				// changeFile is called before mergeFile on every connect; both take data file
				// names.
				cacheService.changeFile("audio_cache.dat");
				cacheService.mergeFile("Audio70883_cache.dat");
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheLoader = null;
			}
		}; 
	/**
	 * Each tick flips currentTimeView between visible and invisible. It runs while the track is
	 * paused, and stopBlinking leaves the view visible.
	 */
	private BlinkHandler blinkTimer = 
		new BlinkHandler(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
							textBlinkState 
								? View.VISIBLE 
								: View.INVISIBLE);
						textBlinkState = !textBlinkState;
					}
				}
			});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the updates end on
	 * their own after pause or stop. A position of -1 means no position and is shown as 0:00.
	 */
	private Runnable progressUpdater = 
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int currentPosition = audioService.getCurrentPosition();
						String timeText;
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							timeText = TimeFormat.format(currentPosition);
							setCurrentTimeText(timeText);
						}
						else {
							seekBar.setProgress(currentPosition);
							timeText = "0:00";
							setCurrentTimeText(timeText);
						}
						boolean playing = audioService.isPlaying();
						if (playing) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Builds the event name: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio70883_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Builds the share line from an item. Title "Song" with album "A" and year "1999" but no
	 * artist gives "Song (A, 1999)". A shareable uri is appended after a space. Without a title
	 * the uri alone is used, and a null item gives an empty description. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				// Extras go in album, artist, year order and are comma separated, so only the
				// first present one opens the parentheses.
				if (gotAlbum || gotArtist || gotYear) {
					title += " (";
					if (gotAlbum) {
						title += album;
						if (gotArtist) {
							title += (", " + artist);
						}
						if (gotYear) {
							title += (", " + year);
						}
					}
					else if (gotArtist) {
						title += artist;
						if (gotYear) {
							title += (", " + year);
						}
					}
					else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
			else {
				String audioUri = item.uri;
				if (audioUri != null && audioUri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	/**
	 * Holds the item a fetch was started for, so the callback can pass it back to showTrackInfo
	 * together with the result.
	 */
	class TrackInfoTaskHost implements TrackInfoTask.Callback {
		private final AudioItem item;
		TrackInfoTaskHost(AudioItem item) {
			this.item = item;
		}
		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			showTrackInfo(item, info);
		}
	}
	/**
	 * Saves the action and track first, because the prompt, its rationale dialog and the
	 * permission result all return later through callbacks that read these fields.
	 */
	void setSoundWithPermission(final int type, int pendingTrackIndex) {
		pendingPermissionCode = type;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, a confirm dialog comes first. Yes requests the permission
			// with pendingPermissionCode as the request code; no or cancel drops the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Yes
								ActivityCompat.requestPermissions(
									Audio70883.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// No
								pendingPermissionCode = -1;
								Audio70883.this.pendingTrackIndex = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionCode = -1;
							Audio70883.this.pendingTrackIndex = -1;
						}
					});
				return;
			}
			else {
				// The result returns to onRequestPermissionsResult under this same code.
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type); // Use type as the requestCode
			}
			return;
		}
		// The permission is already granted, so the action runs now and the pending fields are
		// cleared below.
		switch (type) {
		case PERMISSION_REQUEST_RINGTONE:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM:
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}
	/**
	 * Returns true only for a non-null uri that differs from lastBadHtml. Null counts as not new,
	 * so no fetch starts.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * May be called from the fetch task's thread. The task and pending item are cleared at once,
	 * and everything that touches dialogs is posted to the main thread.
	 */
	void showTrackInfo(
			final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		// The showing of a dialog should occur on the main/UI thread
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					
					String desc = "";
					// The empty check compares references, so only the exact instance returned by
					// ShoutcastInfo.empty() counts as no info.
					if (shoutcastInfo != null
							&& shoutcastInfo != ShoutcastInfo.empty()) {
						String br = System.getProperty("line.separator");

						// A non-empty song title is placed under the track title after two line
						// separators.
						if (shoutcastInfo.getSongTitle().length()>0)
						{
							trackInfoTitle = item.title 
								+ br + br 
								+ shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Five lines: online if serverStatus is non-zero and offline otherwise,
						// then current and unique listeners, peak listeners, max listeners and
						// bitrate.
						desc = 
							getString(
								shoutcastInfo.serverStatus != 0 
									? R.string.metadata_status_online : R.string.metadata_status_offline) + br
							+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners
								, shoutcastInfo.uniqueListeners) + br
							+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + br
							+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + br
							+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						// A live station whose info could not be read becomes lastBadHtml.
						if (item.trackType.isLive() && isNewHtml(item.uri)) {
							lastBadHtml = item.uri;
						}
					}
					trackInfoShoutcast = desc;
					// Artist, album and year are blanked, so onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly shown dialog starts at the top; only a restored one scrolls to a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	/**
	 * Below API 23 system settings can be written without a grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION:
		    if (canWriteSettings()) {
		    	// Permission granted
		    	if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
		    		setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
		    	}
		    }
		    else {
		    	// Permission denied
		    	pendingPermissionCode = -1;
		    	pendingTrackIndex = -1;
		    }
		    break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	/**
	 * Sends each player-bar button to the service as an intent, or changes the local playlist when
	 * the service is playing another list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play gives the service this playlist and starts at its current index, or at 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.resumeIndex = 0;
				Intent playAudioIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
				playAudioIntent.putExtra(
					"com.NorsaVel.extra.TRACK_INDEX", 
					playlist != null ? playlist.getCurrentIndex() : 0);
				playAudioIntent.putExtra(
					"com.NorsaVel.extra.PLAYER_TYPE", 
					0);
				startService(playAudioIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
    		if (audioService != null) {
    			Intent stopIntent = new Intent(
    				audioService.getStopAction(), 
    				null, 
    				this, 
    				audioService.getClass());
    			startService(stopIntent);
    		}
    	}
		else if (id == R.id.prev) {
			// When the service is playing this list, it moves the track. Otherwise only the local
			// index moves and the list is redrawn to show the new selection.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null){
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; the mode is read from preferences, not from
			// the playlist.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, 
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS, 
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF, 
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index; -1 means the entry carries no track and is passed to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch(item.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
				// Ringtone, notification and alarm all need write-settings access first; without
				// it the system screen is requested, and the storage permission step comes after
				// it returns.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							PERMISSION_REQUEST_RINGTONE, 
							index);
					}
					else {
						requestWriteSettingsPermission(
							PERMISSION_REQUEST_RINGTONE, 
							index);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
				if (canSetNotification) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							PERMISSION_REQUEST_NOTIFICATION, 
							index);
					}
					else {
						requestWriteSettingsPermission(
							PERMISSION_REQUEST_NOTIFICATION, 
							index);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						setSoundWithPermission(
							PERMISSION_REQUEST_ALARM, 
							index);
					}
					else {
						requestWriteSettingsPermission(
							PERMISSION_REQUEST_ALARM, 
							index);
					}
				}
				break;
			// Shares describeItem's text for the row as plain text; errorSrc names the toast shown
			// when no intent could be built.
			case CONTEXT_MENU_SHARE_GROUP_ID:
				if (canShare) {
					Intent shareIntent = null;
					int errorSrc = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(
									R.string.listening_to, 
									ListeningTextUtils.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
						    shareIntent.setType("text/plain");
						    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							errorSrc = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						errorSrc = R.string.error_no_playlist;
					}
				    if (shareIntent != null) {
					    startActivity(shareIntent);
				    }
				    else {
						Toast.makeText(this, errorSrc, Toast.LENGTH_LONG).show();
				    }
				}
				break;
			// Only records the item. Showing the progress dialog triggers onPrepareDialog, which
			// starts the fetch.
			case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
				        pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			}
			break;
			// Live or non-downloadable items are skipped. The service's play intent is wrapped in
			// a PendingIntent so playback starts after the download; it carries a second
			// PendingIntent that reloads the playlist file.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null 
							&& audioItem.isDownloadable() 
							&& !audioItem.trackType.isLive()) {
						// Separate RequestCodes.next() values keep the load and play
						// PendingIntents from matching each other or an older one, since matching
						// intents with the same request code would be reused.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent(
							"com.NorsaVel.audio.action.PLAY", 
							null, 
							this, 
							AudioService.class);
						playIntent.putExtra("com.NorsaVel.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.NorsaVel.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.NorsaVel.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra(
							"com.NorsaVel.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio70883_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.NorsaVel.extra.TITLE", title);
						}
						Intent loadIntent = 
							Audio70883_PlaylistManager.createLoadIntent(this, "Audio70883_playlist.json");
						playIntent.putExtra(
							"com.NorsaVel.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = 
							PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent ends the action with a toast; true is still
						// returned because the menu event was handled.
						if (playPendingIntent == null) {
							Toast.makeText(
								this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same download
						// goes out as an intent, with AUTOPLAY set true and the play PendingIntent
						// attached.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent(
								"com.exampleapp.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							downloadIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.exampleapp.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.exampleapp.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
			case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null 
							&& audioItem.isDownloadable() 
							&& !audioItem.trackType.isLive()) {
						// Same split as download-and-play, but the intent sets AUTOPLAY false and
						// carries no play intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent(
								"com.exampleapp.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							downloadIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.exampleapp.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			// Play and resume both go through playTrackAt with the row index.
			case CONTEXT_MENU_PLAY_GROUP_ID:
			case CONTEXT_MENU_RESUME_GROUP_ID:
			{
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;
			case CONTEXT_MENU_PAUSE_GROUP_ID:
			{
				// Acts only when the service holds this playlist and the row is its current track,
				// so pausing another row does nothing.
				if (audioService != null 
						&& playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index)) {
					audioService.resumeIndex = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(
						audioService.getPauseAction(), 
						null, 
						this, 
						audioService.getClass()));
				}
			}
			break;
			case CONTEXT_MENU_STOP_GROUP_ID:
			{
				if (audioService != null 
						&& playlist != null 
						&& playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(index)) {
					audioService.resumeIndex = 0;
					audioService.setResumeEnabled(false);
					startService(new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass()));
				}
			}
			break;
			case CONTEXT_MENU_REWIND_GROUP_ID:
			{
				// The current track is seeked to 0 and its saved cache progress reset. Any other
				// row only has its saved progress reset, which needs the cache service. The list
				// is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(index)) {
						audioService.resumeIndex = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						rewound = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_DELETE_GROUP_ID:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent carries the uri.
						if (cacheService != null) {
							cacheService.deleteCacheFile(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent(
								"com.exampleapp.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							deleteIntent.putExtra("com.exampleapp.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
			default:
				// Unknown groups still reach the superclass.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row index. Track info is
	 * added only when the item exists, and the ringtone entry also needs a cellular radio.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
						CONTEXT_MENU_TRACK_INFO_GROUP_ID, 
						index, 
						0, 
						R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone && hasCellularRadio()) {
					menu.add(
						CONTEXT_MENU_SET_RINGTONE_GROUP_ID, 
						index, 
						0, 
						R.string.audio_context_menu_ringtone);
				}
				if (canSetNotification) {
					menu.add(
						CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, 
						index, 
						0, 
						R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarm) {
					menu.add(
						CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, 
						index, 
						0, 
						R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(
						CONTEXT_MENU_SHARE_GROUP_ID, 
						index, 
						0, 
						R.string.audio_context_menu_share);
				}
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio70883_activity_title);

		// The player bar lives in a ViewStub. NO_ID leaves the inflated root with the id from its
		// own layout, and the stub is hidden if nothing was inflated.
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
	    if (playerStub != null) {
	    	playerStub.setLayoutResource(R.layout.music_controls);
	    	playerStub.setInflatedId(View.NO_ID);
	    	View ret = playerStub.inflate();
	    	if (ret == null) {
	    		playerStub.setVisibility(View.GONE);
	    	}
	    }
	    
		// Buttons are cached in fields and every listener is null-guarded, so a layout without
		// some controls still works.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			indicator_shuffle.setOnClickListener(this);
		}
		ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}
		
		// recyclerView is used here without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
        	appNameId = ListeningTextUtils.getAppNameId(this);
        }
        // True while track info is shown or being fetched
        boolean restoringTrackInfo;
        // Restores the dialog, title and refresh state saved in onSaveInstanceState; the keys must
        // match the ones written there.
        if (savedInstanceState != null) {
        	restoringTrackInfo = savedInstanceState.getBoolean(
        		"ShowingTrackInfo");
        	showingTrackInfo = restoringTrackInfo;
        	lastBadHtml = savedInstanceState.getString(
          		"LastBad7Html");
    		pendingItem = (AudioItem)savedInstanceState.getParcelable(
    			"GettingTrackInfo");
    		// A fetch that was running when the activity was destroyed also counts as restoring
    		// track info.
    		if (pendingItem != null) {
    			restoringTrackInfo = true;
    		}
	        trackInfoTitle = savedInstanceState.getString(
	          	"TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString(
    			"TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString(
	          	"TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString(
	          	"TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString(
	          	"TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString(
	          	"TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt(
	          	"TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString(
        		"StatusText");
	        // Puts the last title back at once instead of waiting for the service.
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
	        startProgressWhenReady = savedInstanceState.getBoolean(
	        	"StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean(
		        "NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean(
		        "PlaylistIsExpandable");
        }
        else {
        	restoringTrackInfo = false;
        }
        Intent intent = getIntent();
    	if (intent != null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    	}
        autoPlayPending = false;
        
	    // While the manager is not already loading, the playlist is either expanded through it or
	    // built directly from resources.
	    if (!Audio70883_PlaylistManager.isLoading(this)) {
	        playlistExpandable = 
	        	Playlist.isExpandable(
					this, 
					R.array.Audio70883_track_types, 
					R.array.Audio70883_track_files);
	        // The expandable playlist arrives later through a PLAYLIST_LOADED or
	        // PLAYLIST_NOT_LOADED broadcast.
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// One day. Restoring track info passes 0 instead.
	        	long expandInterval = DateUtils.DAY_IN_MILLIS;
	        	if (showingTrackInfo || restoringTrackInfo) {
	        		expandInterval = 0;
	        	}
	        	loadPlaylist(expandInterval);
	        }
	        else {
				// A non-expandable playlist comes straight from the four resource arrays with the
				// saved shuffle and repeat modes and is shown right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio70883/playlist_494820_350134_70883";
		    	builder = builder.fromResources(
		    		this, 
		    		R.array.Audio70883_track_files,
		    		R.array.Audio70883_track_titles,
		    		R.array.Audio70883_track_descriptions,
		    		R.array.Audio70883_track_types);
		    	builder.expandMode = 
		    		Playlist.ExpandMode.AUTOMATIC;
		        builder.shuffleMode = getShuffleMode();
		        builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
	        }
        }
        else {
        	// A load is already running, so no new one is started. Only a fresh start recomputes
        	// the flags, because a restored bundle already holds them.
        	if (savedInstanceState == null) {
        		playlistExpandable = 
        			needRefreshAction = 
			        	Playlist.isExpandable(
							this, 
							R.array.Audio70883_track_types, 
							R.array.Audio70883_track_files);
        	}
        	// The spinner is shown again if the manager is still expanding.
        	if (Audio70883_PlaylistManager.isExpanding(this)) {
				startRefreshing();
        	}
        }
    	// Volume keys adjust the music stream while this screen is in front.
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = 
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
	        displayRotation = display.getRotation();
		}
        // -1 takes the foreground color of the toolbar theme.
        applyThemeColors(-1);
	}
	/**
	 * Runs each time a managed dialog is shown, including when it is restored after recreation.
	 * The info dialog gets its fields, and the progress dialog starts its fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Once the user has closed the dialog, its old contents are left alone.
			if (!showingTrackInfo) {
				break;
			}
			if (trackInfoView != null) {
				TextView title = (TextView) 
					trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title still shows the track_has_no_title text.
					if (trackInfoTitle != null 
					&& trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(R.string.track_has_no_title);
					}
				}
				
				View artistLabel = 
					trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = 
					trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) 
					trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its value is
				// non-empty, and is GONE otherwise.
				if (trackInfoArtist != null 
				&& trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				
				View albumLabel = 
					trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = 
					trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) 
					trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null 
				&& trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				
				View yearLabel = 
					trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = 
					trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) 
					trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null 
				&& trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				View shoutcastLabel = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = 
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) 
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null 
				&& trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				
				View descriptionLabel = 
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = 
					trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) 
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null 
				&& trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						
		    		    // The scroll is posted so it runs after layout, when the ScrollView knows
		    		    // its content height; trackInfoScrollY is 0 for a new dialog and the saved
		    		    // offset after recreation.
		    		    final ScrollView scrollView = 
		    		    	(ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    	        if (scrollView != null) {
		        	        scrollView.post(new Runnable() { 
		        	            @Override
		        	            public void run() { 
		        	                scrollView.scrollTo(0, trackInfoScrollY);
		        	            } 
		        	        });
	    		        }
					}
				}
				else {
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;
		// The progress dialog starts the fetch itself. Live streams use ShoutcastInfoTask, assets
		// are opened through an AssetFileDescriptor, and everything else goes to RemoteInfoTask.
		case DIALOG_PROGRESS_TRACK_INFO:
		{
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLive()) {
			        // A station whose info already came back empty is not fetched again; the
			        // dialog opens at once with empty info.
			        boolean getInfo = isNewHtml(item.uri);
			        if (getInfo) {
						pendingItem = item;
						ShoutcastInfoTask liveTask = 
			        		new ShoutcastInfoTask(
			        			new TrackInfoTaskHost(item));
			        	trackInfoTask = liveTask;
			        	liveTask.execute(item.uri);
			        }
			        else {
						showTrackInfo(
							item, 
							ShoutcastInfo.empty());
			        }
				}
				else {
					pendingItem = item;
					if (item.isAsset()) {
						AssetInfoTask assetTask = 
			    			new AssetInfoTask(
			    				new TrackInfoTaskHost(item));
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							// A dialog restored after rotation comes before the playlist reloads;
							// the manager still holds the list that the screen will get.
							Playlist list = playlist != null ? playlist : Audio70883_PlaylistManager.getCurrentPlaylist();
							String folder = list != null ? list.folder : null;
							// Assets live under the playlist's folder, so folder "tracks" with uri
							// "a.mp3" opens "tracks/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										Toast.makeText(
											Audio70883.this, 
											R.string.error_could_not_get_selected_item, 
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
		    		}
		    		else {
						RemoteInfoTask streamTask = 
							new RemoteInfoTask(
								new TrackInfoTaskHost(item));
						trackInfoTask = streamTask;
		    			streamTask.execute(
							item.uri);
		    		}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					});
				}
			}
		}
			break;
		default:
			break;
		}
	}
	/**
	 * The managed dialog system calls this once per id. trackInfoView is kept so onPrepareDialog
	 * and onSaveInstanceState can reach its child views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = 
				factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			    .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
					    	// OK and cancel both clear showingTrackInfo, so a later recreation
					    	// does not reopen the dialog.
					    	showingTrackInfo = false;
						}
					})
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
					    	showingTrackInfo = false;
						}
					})
				.create();
			break;
		case DIALOG_PROGRESS_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the spinner cancels the fetch and forgets its item. removeDialog discards
			// the dialog so the next show creates a new one.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
			});
	        dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * The same listener serves both buttons and tells them apart by the which value.
	 */
	private void showConfirmDialog(
			final String msg, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(msg)
		    .setPositiveButton(android.R.string.yes, listener)
		    .setNegativeButton(android.R.string.no, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}
	/**
	 * Parks the action and track, then asks whether to open the system write-settings screen; its
	 * result comes back to onActivityResult under ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION.
	 */
	void requestWriteSettingsPermission(
			final int type, 
			int pendingTrackIndex) {
		pendingPermissionCode = type;
		this.pendingTrackIndex = pendingTrackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes
						Intent intent = 
							new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
							Uri.parse(
								"package:com.NorsaVel"));
					    startActivityForResult(
					    	intent, 
					    	ACTIVITY_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// No
						pendingPermissionCode = -1;
						Audio70883.this.pendingTrackIndex = -1;
						break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingPermissionCode = -1;
					Audio70883.this.pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Share is shown as an always-visible action only when share_enabled; otherwise it is removed.
	 * The refresh item is kept only when needRefreshAction, and a spinner requested earlier starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (share_enabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		item.setIcon(R.drawable.ic_share_black_24dp);
	    	}
	    }
	    else {
		    menu.removeItem(R.id.share);
		}
    	if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
    			startRefreshing();
        	}
    	}
    	else {
        	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	protected void onDestroy() {
		// A running fetch is cancelled so its callback does not post dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The shuffle cases leave handled false, so those items are also passed to the superclass.
	    boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
	    // Always answers with the no_current_track toast.
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
            break;
	    case R.id.stop:
    		if (audioService != null) {
    			Intent stopIntent = 
					new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
    			startService(stopIntent);
    		}
    		handled = true;
            break;
	    // Prefers the service's now-playing text, skipping the no_track placeholder, and adds the
	    // current item's shareable uri. Without a current service track it describes the local
	    // current item. An empty result falls back to the app name.
	    case R.id.share:
	    {
	    	String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null 
						&& title.length() > 0 
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
	    		AudioItem audioItem = audioService.getCurrentItem();
	    		if (audioItem != null) {
	    			if (audioItem.hasShareableUri()) {
	    				if (text.length() > 0) {
	    					text += " ";
    					}
	    				text += audioItem.uri;
	    			}
	    		}
			}
			else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
			}
			if (text.length() == 0) {
				text = 
					getString(
						R.string.listening_to, 
						ListeningTextUtils.getAppName(this, appNameId));
			}
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		    startActivity(shareIntent);
	    	handled = true;
	    }
	        break;
		// The list position is saved before expanding so refreshList can scroll back to it.
		case R.id.refresh:
    		saveListPosition();
    		expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
            handled = true;
			break;
		default:
			handled = false;
			break;
	    }
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
		    }
		}
	    return handled;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state every time the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu ssMenu = shuffleMenu.getSubMenu();
			if (ssMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int mode_id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode_id = R.id.shuffle_mode_off;
				}
				MenuItem modeItem = ssMenu.findItem(mode_id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu srMenu = repeatMenu.getSubMenu();
			if (srMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int mode_id;
				switch (mode) {
				case ONE_TRACK:
					mode_id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					mode_id = R.id.repeat_mode_all;
					break;
				default:
					mode_id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = srMenu.findItem(mode_id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * A grant runs the parked action for pendingTrackIndex; a denial or an empty result does
     * nothing. The pending fields are cleared after every result, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], 
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }
	/**
	 * An expandable playlist is re-synced on return: status EXPANDED triggers a new expand, SAVED
	 * a load with a one-day maximum age, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Audio70883_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass runs first, then this screen's keys are added; onCreate reads the same
		// keys.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(
				"GettingTrackInfo", 
				pendingItem);
		}
		outState.putString(
			"LastBad7Html", 
			lastBadHtml);
		outState.putBoolean(
			"ShowingTrackInfo", 
			showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
	    		View scrollView = 
	    			trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
	    			outState.putInt(
						"TrackInfoScrollY", 
						trackInfoScrollY);
	    		}
			}
		}
		outState.putString(
			"TrackInfoTitle", 
			trackInfoTitle);
		outState.putString(
			"TrackInfoAlbum", 
			trackInfoAlbum);
		outState.putString(
			"TrackInfoArtist", 
			trackInfoArtist);
		outState.putString(
			"TrackInfoYear", 
			trackInfoYear);
		outState.putString(
			"TrackInfoShoutcast",
			trackInfoShoutcast);
		outState.putString(
			"TrackInfoDescription",
			trackInfoDescription);
		outState.putBoolean(
			"StartProgressWhenActionReady", 
			startProgressWhenReady);
		outState.putBoolean(
			"NeedRefreshAction", 
			needRefreshAction);
		outState.putBoolean(
			"PlaylistIsExpandable", 
			playlistExpandable);
		outState.putString(
			"StatusText",
			statusText);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Binds with a START intent and BIND_AUTO_CREATE, unless a bind is already up or requested.
	 * The three local receivers are registered only when their fields are null, and onStop
	 * unregisters them and clears the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getStreamType(this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent startService = new Intent(
				"com.NorsaVel.audio.action.START",
				null, 
				this, 
				AudioService.class);
			startService.putExtra(
				"com.NorsaVel.extra.PLAYER_TYPE", 
				0);
			bindService(
				startService,
				audioConnection, 
				Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.NorsaVel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.NorsaVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.NorsaVel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.NorsaVel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.NorsaVel.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.NorsaVel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.NorsaVel.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.NorsaVel.Audio70883.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The service may not be connected yet, in which case this shows the idle state until
		// onServiceConnected calls it again.
		updatePlayerUi();
	}
	/**
	 * Saves an expandable playlist unless a save is already running, then undoes everything
	 * onStart set up. Cached title and seek bar views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio70883_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	if (audioBound) {
    		unbindService(audioConnection);
    		audioBound = false;
    		bindRequested = false;
    	}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
		// A primary color of -1 leaves the player bar background unchanged.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = 
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * -1 takes the text color of the toolbar theme. Without that theme attribute, accentColor
	 * keeps its previous value. Shuffle and repeat use the dimmer iconColor while off.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(
					ThemeUtils.getThemedContext(this, themeId));
				this.accentColor = color;
			}
		}
		else {
			this.accentColor = color;
		}
		// iconColor starts equal to accentColor and is replaced by the theme's secondary color
		// when a toolbar theme exists.
		this.iconColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = 
				ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeId),
					accentColor);
		}
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(accentColor);
		}
	}
	/**
	 * Checks run in order: storage mounted, playlist present, index valid, track not live, and for
	 * ringtones a cellular radio. The item, folder and sound type then go to SetRingtoneService.
	 */
	void startSetRingtone(int track, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
			        if (item.trackType.isLive()) {
						Toast.makeText(
							Audio70883.this, 
							getString(
								R.string.unable_to_set_live_stream, 
								getSoundTypeName(ringtoneType)), 
							Toast.LENGTH_LONG).show();
						return;
			        }
			        if (!hasCellularRadio()) {
			        	// A ringtone can only be set on devices with a cellular radio
			        	if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			        		Toast.makeText(Audio70883.this, 
		        				R.string.unable_to_set_ringtone_on_wifi, 
		        				Toast.LENGTH_LONG).show();
				        	return;
			        	}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.NorsaVel.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.NorsaVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.NorsaVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				Audio70883.this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Moves the local index and reads the item from the adapter at the same position. Nothing is
	 * sent when the adapter has no item there or the service is unbound.
	 */
	void playTrackAt(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
		}
		PlaylistAdapter rAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem chosenItem = 
			rAdapter != null 
				? rAdapter.getItem(position) 
				: null;
		if (chosenItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeIndex = 0;
				audioService.setResumeEnabled(false);
				Intent tapIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
				tapIntent.putExtra(
					"com.NorsaVel.extra.TRACK_INDEX", 
					position);
				startService(tapIntent);
				// The title view is looked up again on the next setTrackTitle.
				trackTitleView = null;
	    		// If the connection dropped, binding again with the play intent lets
	    		// onServiceConnected refresh the UI.
	    		if (!audioBound) {
	    			bindRequested = true;
	    			bindService(
	    				tapIntent, 
	    				audioConnection, 
	    				Context.BIND_AUTO_CREATE);
	    		}
	    		else {
	    			updatePlayerUi();
	    		}
			}
		}
	}
	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * file at the service's cache path.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(cacheService.getCachePath(fileName)).exists();
	}
	/**
	 * Reconciles each playlist row's cache record with the files on disk and the player's state,
	 * and returns whether the list needs redrawing. activity must be set before execute, since
	 * doInBackground uses it without a null check.
	 */
	final class RefreshCacheTask extends AsyncTask {
		Audio70883 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] urls) {
			boolean needsNotify = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean enableCache = CachePrefs.isEnabled();
				boolean enableDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = 
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so isAudible below is false for every row.
					AudioItem currentItem = 
						isPlaying 
							? activity.audioService.getCurrentItem() 
							: AudioItem.empty();
					int count = activity.playlist.size();
					
					// Cancellation is checked before each row, so a cancelled task stops mid-list.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
	    				AudioItem item = 
	    					activity.playlist.getItem(i);
	    				if (item != null) {
			    			String uri = item.uri;
			    			boolean isAudible = item.isSameAs(currentItem);
			    			if (activity.cacheService.hasItem(uri)) {
			    		    	CacheItem cacheItem = 
			    		    		activity.cacheService.getItem(
										uri);
			    		    	// An item marked downloaded whose file is gone, or whose cache is
			    		    	// disabled, is marked not cached.
			    		    	boolean downloaded = cacheItem.downloaded;
								if (downloaded) {
									boolean downloadExists = 
										enableCache 
										&& activity.cacheFileExists(cacheItem.fileName);
									if (!downloadExists) {
										activity.cacheService.setCached(uri, false);
										needsNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								    // Check if file still exists (only if cache enabled)
									boolean downloadExists = 
										enableCache 
										&& activity.cacheFileExists(cacheItem.fileName);
									// A DOWNLOADED record with its file present is marked cached;
									// without the file it falls back to NONE.
									if (downloadExists) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needsNotify = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued rows start downloading unless they
								// are live or not downloadable.
								if (enableDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.cacheService.download(
											item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isAudible)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needsNotify = true;
								}
							}
							// The audible row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaying && isAudible) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									needsNotify = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									needsNotify = true;
								}
							}
	                    }
					}
				}
				else {
					// Without a service, only the file checks run; play states are left as they
					// are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
	    				AudioItem item = 
	    					activity.playlist.getItem(i);
	    				if (item != null) {
			    			String uri = item.uri;
		    				if (activity.cacheService.hasItem(uri)) {
				    			CacheItem cacheItem = 
		    		    			activity.cacheService.getItem(uri);
		    		    		boolean downloaded = cacheItem.downloaded;
								if (downloaded) {
									boolean downloadExists = 
										enableCache 
										&& activity.cacheFileExists(cacheItem.fileName);
									if (!downloadExists) {
										activity.cacheService.setCached(uri, false);
										needsNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								    // Check if file still exists (only if cache enabled)
									boolean downloadExists = 
										enableCache 
										&& activity.cacheFileExists(cacheItem.fileName);
									if (downloadExists) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needsNotify = true;
								}
							}
	                    }
					}
				}
			}
			return needsNotify;
		}
		@Override
		protected final void onPostExecute(Object value) {
			Boolean needsNotify = (Boolean)value;
			if (!isCancelled()) {
				if (needsNotify && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. If
	 * the service is playing the item at index 2 of its list and the new list holds it at index 5,
	 * the new list's index becomes 5.
	 */
	private void mergePlaylist(Playlist pendingPlaylist) {
		if (audioService == null || pendingPlaylist == null) {
			return; 
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.sync();
			// When the service holds the very object this screen uses, no index mapping is needed.
			if (!currentPlaylist.isIdentical((Object) playlist)) {
				// Discard the pending playlist if it is not the one the service plays
				if (!currentPlaylist.isSamePlaylist(pendingPlaylist)) {
					return;
				}
				// The service's own index is kept only while it still points at the item the
				// service reports as current; otherwise the item is searched in the new list,
				// first by item and then by uri.
				int currentRemoteIndex = currentPlaylist.getCurrentIndex();
				if (currentRemoteIndex == -1 
						|| !AudioItem.areSame(currentPlaylist.getItem(currentRemoteIndex), audioService.getCurrentItem())) {
					AudioItem currentRemoteItem = audioService.getCurrentItem();
					if (currentRemoteItem != null) {
						// Find the service's current item in the pending playlist,
						// falling back to matching by uri
						currentRemoteIndex = pendingPlaylist.indexOf(currentRemoteItem);
						if (currentRemoteIndex == -1) {
							currentRemoteIndex = pendingPlaylist.indexOfUri(currentRemoteItem.uri);
						}
					}
					else {
						currentRemoteIndex = -1;
					}
				}
				// An index that matches nothing leaves the new list's index as it was.
				if (pendingPlaylist.isValidIndex(currentRemoteIndex)) {
					pendingPlaylist.setCurrentIndex(currentRemoteIndex);
				}
			}
			// Update the playstate
			pendingPlaylist.playerState = 
				audioService.getState();
		}
        // Set or replace the playlist on the audio service
		audioService.setPlaylist(pendingPlaylist);
		// Resume position reset to 0 for the newly installed list.
		audioService.resumeIndex = 0;
	}
	/**
	 * statusText is recorded even when the title view is missing, so a later updatePlayerUi or
	 * onSaveInstanceState still sees it.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Publishes a new playlist for the manager through setCurrentPlaylist, then sends EXPAND with
	 * the four resource array ids and the file name, asking it to save afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	void expandPlaylist() {
	    Intent intent = new Intent(
	    	"com.NorsaVel.Audio70883.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Audio70883_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio70883/playlist_494820_350134_70883";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist pendingPlaylist = builder.build();
		
		Audio70883_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
		
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70883_track_files);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70883_track_titles);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70883_track_descriptions);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70883_track_types);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", 
				"Audio70883_playlist.json");
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}
	void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, 0 when none is.
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == RecyclerView.NO_POSITION) {
				lastPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);
					if (playlist != null) {
						// playerState and the current track are stored only when a playlist
						// exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Asks the manager to load the saved playlist file. The age limit is in milliseconds; a day is
	 * 86,400,000.
	 */
	void loadPlaylist(long expandIntervalMillis) {
		Intent intent = new Intent(
			"com.NorsaVel.Audio70883.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Audio70883_PlaylistManager.class);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", "Audio70883_playlist.json");
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.MAX_AGE_MILLISECS", expandIntervalMillis);
		startService(intent);
	}
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences(MODE_PRIVATE), which
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.NorsaVel.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, persists the mode
	 * name under REPEAT_MODE, and toasts only a non-empty message.
	 */
	void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	/**
	 * OFF uses the dim iconColor. ONE_TRACK uses the repeat-one drawable in accentColor.
	 * ALL_TRACKS uses the plain repeat drawable in accentColor.
	 */
	void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			switch (repeatMode) {
			case OFF:
		    	indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator_repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
		    	indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
		    	indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	indicator_repeat.setColorFilter(
		    		ThemeUtils.getAttrColor(
		    			this, 
		    			R.attr.colorPrimary));
				indicator_repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		    	indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	indicator_repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Shuffles the local list, then the service's list only when its order differs from the local
	 * one. When both are the same object, the list is not shuffled twice.
	 */
	void setShuffleMode(
			Playlist.ShuffleMode shuffleMode, 
			String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	/**
	 * SHUFFLE only recolors and keeps whatever drawable is set; the other modes reset the drawable
	 * and dim it.
	 */
	void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
		    	indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator_shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		    	indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator_shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * The playlist is handed over through setCurrentPlaylist before the SAVE intent carrying the
	 * file name is sent.
	 */
	void savePlaylist() {
	    Intent intent = new Intent(
	    	"com.NorsaVel.Audio70883.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Audio70883_PlaylistManager.class);
		intent.putExtra("com.NorsaVel.PlaylistManager.extra.FILENAME", "Audio70883_playlist.json");
		Audio70883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Syncs the player bar with the service. When the service plays this playlist, it sets
	 * duration, position, title and buttons and starts the once-a-second updater while playing;
	 * otherwise it resets everything to the idle look.
	 */
	void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when it is missing or still the no_track
					// placeholder, so text already set by a broadcast stays.
					if (trackTitleView == null 
							|| statusText == null 
							|| statusText.equals(getString(R.string.no_track))) {
						// Update the title only if it wasn't set
						// yet by a broadcast.
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormat.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
					boolean playing = 
						audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is reinstalled on each call. Only drags by the user seek, and only
				// on this playlist's playback, though the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int mprogress, boolean fromuser) {
						if (fromuser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(mprogress);
							}
							setCurrentTimeText(TimeFormat.format(mprogress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	    		updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
	    		updatePlayButtons(false);
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		stopBlinking();
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
	/**
	 * Empty or null messages are ignored; otherwise the shared toast gets the new text.
	 */
	private void showToast(String msg) {
		if (msg != null
		&& msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(
					this, 
					"", 
					Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * Reads REPEAT_MODE with OFF as default. valueOf throws IllegalArgumentException if the stored
	 * name matches no constant. The playlist, service and OFF fallbacks are used only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String state = 
				prefs.getString(
					"REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(state);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String state = 
				prefs.getString(
					"PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(state);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * False when the service or playlist is missing; otherwise true when the service holds this
	 * same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null 
				? playlist.isSamePlaylist(audioService.getPlaylist()) 
				: false;
	}
	/**
	 * The adapter is created once and later only given the new playlist. The scroll position comes
	 * from "listIndex" in getPreferences(MODE_PRIVATE).
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, 
				this, 
				this, 
				playlist, 
				R.layout.audio_list_row_audio70883));
		}
		else {
    		PlaylistAdapter rAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (rAdapter != null) {
				rAdapter.setPlaylist(playlist);
    		}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastPosition = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
		        layoutManager.scrollToPosition(lastPosition);
	        }
		}
		// Autoplay runs only when the service is stopped, or paused on another list, so playback
		// already on this list is not restarted. autoPlayTrack is consumed either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = 
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {
				boolean isSamePlaylist = 
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// Returning here leaves autoPlayPending untouched when no request is pending.
				return;
			}
				
			autoPlayPending = false;
		}
	}
	private void stopBlinking() {
		// Also needs the time view, since stopping must leave it visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The view is looked up once and cached; a missing view silently skips the update.
	 */
	void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isPlayingThisPlaylist()) {
    			// Don't do anything, not this playlist
    			return;
    		}
	        if ("com.NorsaVel.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateString = intent.getStringExtra("com.NorsaVel.extra.STATE");
	    		// The state extra must be a PlayerState name, because valueOf throws on anything
	    		// else.
	    		AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
	    		switch (state) {
	    		case Preparing:
	        		if (audioService != null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	    	    	updatePlayButtons(true); // Button should switch to pause
	        		stopBlinking();
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
	    			setCurrentTimeText("0:00");
	    			break;
	    		case Paused:
	    			updatePlayButtons(false); // Button should switch to play
		    		if (blinkTimer != null) {
		    			blinkTimer.start();
		    		}
	    			break;
	    		case Playing:
	    			updatePlayerUi();
	        		updatePlayButtons(true); // Button should switch to pause
		    		stopBlinking();
	    			break;
	    		case Stopped:
	    			if (seekBar == null) {
	    				seekBar = (SeekBar) findViewById(R.id.seekbar);
	    			}
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
	    			setCurrentTimeText("0:00");
	    	    	updatePlayButtons(false); // Button should switch to play
	        		stopBlinking();
	        		// On stop the title is blanked, unless it already shows the no_track text.
	        		if (statusText != null 
	        				&& !statusText.equals(getString(R.string.no_track))) {
	        			setTrackTitle("");
	        		}
	    			break;
	    		default:
	    			break;
	    		}
	    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
	    		}
	        }
	        else if ("com.NorsaVel.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	        		int position = intent.getIntExtra("com.NorsaVel.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormat.format(position));
	            }
	        }
	        else if ("com.NorsaVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String playerText = intent.getStringExtra("com.NorsaVel.extra.NOW_PLAYING_TEXT");
	        	if (playerText == null || playerText.length() == 0) {
	        		playerText = getString(R.string.no_track);
	        	}
	        	else {
	        		// Text that arrives while the service is stopped is blanked too, matching the
	        		// Stopped handling.
	        		if (audioService != null
	        				&& audioService.getState() == AudioService.PlayerState.Stopped
	        				&& statusText != null 
	        				&& !statusText.equals(getString(R.string.no_track))) {
	        			playerText = "";
	        		}
	        	}
        		setTrackTitle(playerText);
	        }
	        else if ("com.NorsaVel.broadcast.ERROR".equals(action)) {
	        	String failMsg = intent.getStringExtra("com.NorsaVel.extra.ERROR_MESSAGE");
	        	if (failMsg != null) {
	        		setTrackTitle(failMsg);
	        	}
	        }
		}
    }
	/**
	 * Receives nothing; onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Reacts to the playlist manager's results: installs a loaded or expanded playlist, starts an
	 * expand when nothing was loaded, and stops the spinner on expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tells whether the service was on the
				// old list or had none.
				boolean isSamePlaylist = audioService != null 
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio70883_PlaylistManager.getCurrentPlaylist();
	            if (savedPlaylist != null) {
	                playlist = savedPlaylist;
	                
		        	// Persisted modes override whatever the loaded file holds.
		        	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	                mergePlaylist(playlist);
	                
	            	refreshList();
	            	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	// The merged playlist is saved back right away.
		        	savePlaylist();
	                if (isSamePlaylist) {
	                	audioService.setPlaylist(playlist);
	    				audioService.resumeIndex = 0;
	                }
	                updatePlayerUi();
		    		if (audioService != null && isPlayingThisPlaylist()) {
		    			if (audioService.getState() == AudioService.PlayerState.Paused) {
		    				if (blinkTimer != null) {
			    				blinkTimer.start();
		    				}
		    			}
		    		}
	            }
			}
			else if ("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// With no saved playlist available, the list is built by expanding.
    			expandPlaylist();
			}
			else if ("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null 
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio70883_PlaylistManager.getCurrentPlaylist();
	            if (savedPlaylist != null) {
	                playlist = savedPlaylist;

		        	playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
	                mergePlaylist(playlist);
	                
	            	refreshList();
	            	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	
	                // No save here; the EXPAND request already asked the manager to save after
	                // expanding.
	                if (isSamePlaylist) {
	                	audioService.setPlaylist(playlist);
	    				audioService.resumeIndex = 0;
	                }
	            }
				stopRefreshing();
			}
			else if ("com.NorsaVel.Audio70883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.NorsaVel.Audio70883.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus; only ERROR_EXPANDING has an effect, stopping the
				// spinner.
				String status = intent.getStringExtra("com.NorsaVel.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = 
					PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_LOADING:
			        	break;
					case ERROR_EXPANDING:
		        	   	stopRefreshing();
				        break;
					case ERROR_SAVING:
			        	// Error occurs silently
			        	break;
					default:
						break;
					}
				}
			}
		}
	}
	/**
	 * A missing TelephonyManager is treated as having a radio; otherwise any phone type except
	 * PHONE_TYPE_NONE counts.
	 */
	boolean hasCellularRadio() {
		TelephonyManager tm = 
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
	    return tm == null 
	    		|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	/**
	 * Both actions are received and nothing is done with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.NorsaVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.NorsaVel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Expands the refresh item's action view. Before the menu exists, the request is kept in
	 * startProgressWhenReady.
	 */
	void startRefreshing() {
		if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressWhenReady = false;
		}
		else {
			// Started again once the menu item exists
			startProgressWhenReady = true;
		}
	}
	/**
	 * The deferred request is cleared even when there is no item to collapse.
	 */
	void stopRefreshing() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service holds this playlist.
	 */
	void updatePlayButtons(boolean isPlaying) {
		boolean showPause =
			isPlaying
				&& isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
