package com.NorsaVel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache map and its filename. It starts the services that
 * load, save and update cache files, starts downloads into the cache folder, and rebroadcasts
 * the results of all of these as local broadcasts.
 */
public class AudioCacheService
	extends Service
	implements AudioCacheApi {
	
	/** All registered AudioCacheMaps, by cache filename. */
	private static Map<String,AudioCacheMap> cacheMaps;
	/** Register an AudioCacheMap with the given cache key, or unregister the key if the map is null. If the key is empty/null nothing is done. */
	public static void registerCacheMap(String key, AudioCacheMap cacheMap){
		// Empty or null keys are never stored, so getCacheMap always returns null for them.
		if(key==null || key.length()==0){
			return;
		}
		// The registry is static and shared by all service instances. It is created lazily on the
		// first registration.
		if(cacheMaps==null){
			cacheMaps = new ConcurrentHashMap<>();
		}
		if(cacheMaps==null){
			return;
		}
		if(cacheMap!=null){
			cacheMaps.put(key, cacheMap);
		}else{
			cacheMaps.remove(key);
		}
	}
	/** Return the AudioCacheMap for the given cache key, else null. */
	public static AudioCacheMap getCacheMap(String key){
		if(key==null || key.length()==0 || cacheMaps==null){
			return null;
		}
		return cacheMaps.get(key);
	}
	
	/** Rebroadcasts file deletions and failed deletions reported by the cache map. */
	private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener(){
		@Override
		public void onFileRemoved(String key, String path, boolean deleted) {
			if(deleted){
				broadcastDeleted(key, path);
			}else{
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/** The current cache map. */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/** Registered with the current cache map; records the time of each change and rebroadcasts status changes. */
	private CacheStatusListener statusListener = new CacheStatusListener(){
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			// Any status change counts as unsaved, because hasUnsavedChanges compares this time
			// with lastSaveTime.
			lastChangeTime = System.currentTimeMillis();
			
			// Local broadcast.
			Intent intent = new Intent();
	    	intent.setAction("com.exampleapp.AudioCache.broadcast.STATUS_CHANGE");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("com.exampleapp.extra.STATUS", status.name());
	    	intent.putExtra("com.exampleapp.extra.FILE", key);
	    	localBroadcastManager.sendBroadcast(intent);
			
			// Notify listening component.
			if(listener!=null){
				listener.onStatusChanged(key, status);
			}
		}
	};
	/** Component that is notified of status changes in the current cache, if any. */
    private CacheStatusListener listener;
	
	/** Timestamp of the last change made to the current cache. */
	private long lastChangeTime;
	/** Timestamp of the last time the current cache was saved. */
	private long lastSaveTime;
	/** The current filename of the cache file used for loading/saving the current cache. */
	private String currentFilename = "";
	/** A filename to load once the running save has finished. */
	private String pendingLoadFilename = "";
	/** The filename currently being loaded from. */
	private String loadingFilename;
	/** Remote paths/URLs of the downloads in progress. */
	private Set<String> pendingDownloads;
	/** The filename currently being saved to.  */
	private String savingFilename;
	/** Merges the results of {@link FileDownloader} into the in-memory cache. */
	public class FileDownloaderReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	boolean normalCacheFile = false;
	    	String dlCacheFile = intent.getStringExtra("com.exampleapp.extra.AUDIO_CACHE_FILENAME");
	    	// normalCacheFile is true only when the download was started while the same cache file
	    	// was current. Results tagged with another file, or with none, are handled only for
	    	// keys that the current map already contains.
	    	if(dlCacheFile!=null && dlCacheFile.equals(currentFilename)){
	    		normalCacheFile = true;
	    	}
	    	
	    	if("com.exampleapp.FileDownloader.broadcast.DOWNLOADING".equals(action)){
	    		String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
				if(uri!=null && uri.length()>0 && (normalCacheFile || cacheMap.contains(uri))){
					String path = intent.getStringExtra("com.exampleapp.extra.TO_PATH");
					
					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(uri);
					
					// Local broadcast.
					Intent bintent = new Intent();
			    	bintent.setAction("com.exampleapp.AudioCache.broadcast.DOWNLOADING");
			    	bintent.addCategory(Intent.CATEGORY_DEFAULT);
			    	bintent.putExtra("com.exampleapp.extra.FROM_URI", uri);
			    	bintent.putExtra("com.exampleapp.extra.TO_PATH", path);
			    	localBroadcastManager.sendBroadcast(bintent);
				}
	    	}
			
	    	if("com.exampleapp.FileDownloader.broadcast.DOWNLOADED".equals(action)){
	    		String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
				if(uri!=null && uri.length()>0){
					String path;
	    			if(normalCacheFile || cacheMap.contains(uri)){
	    				path = intent.getStringExtra("com.exampleapp.extra.TO_PATH");
	    				
	    				cacheMap.setCached(uri, true);
		    			cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
		    			boolean autoPlay = intent.getBooleanExtra("com.exampleapp.extra.AUTOPLAY", false);
			    		if(autoPlay){
			    			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampleapp.extra.AUTOPLAY_INTENT");
			        		if(autoPlayIntent!=null){
			        			try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored: the autoplay intent was cancelled.
								}
			        		}
			    		}
		    			// This must be read before the key leaves pendingDownloads, because
		    			// isDownloading reads that set. Reading it after the removal would always
		    			// give false for another file's download, so activeDownloads would never
		    			// drop and the service would stay in the foreground.
		    			boolean wasDownloading = normalCacheFile || isDownloading(uri);
		    			if(pendingDownloads!=null){
		    				pendingDownloads.remove(uri);
		    				if(pendingDownloads.isEmpty()){
		    					pendingDownloads = null;
		    				}
		    			}
		    			
		    			broadcastDownloaded(uri, path);
		    			
		    			if(wasDownloading){
		    				// Two downloads started give a count of 2. The first result brings it
		    				// to 1. The second brings it to 0, which saves any changes and drops
		    				// the foreground state along with its notification. The count never
		    				// goes below 0.
		    				if(--activeDownloads<=0){
		    					activeDownloads = 0;
		    					
			    				saveIfChanged();
			    				AudioCacheService.this.stopForeground(true);
		    				}
		    			}
	    			}
	    			
	    			// A download made for a cache file that is no longer current is written into
	    			// that file by AudioCacheUpdater. Its result comes back through
	    			// AudioCacheUpdaterReceiver, which lowers activeDownloads only if the key is
	    			// still pending.
	    			if(!normalCacheFile){
		    			path = intent.getStringExtra("com.exampleapp.extra.TO_PATH");
		    			if(dlCacheFile!=null && dlCacheFile.length()>0 && path!=null && path.length()>0){
		    				
		    				// Let AudioCacheUpdater record the download in the cache file it belongs to.
		    				Intent i = new Intent("com.exampleapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		    				if(intent!=null){
		    					// All of the downloader's extras are copied, including AUTOPLAY
		    					// and AUTOPLAY_INTENT. The filename, key and path are then set
		    					// explicitly on top of them.
		    					i.putExtras(intent.getExtras());
		    				}
		    				i.putExtra("com.exampleapp.extra.AUDIO_CACHE_FILENAME", dlCacheFile);
		    				i.putExtra("com.exampleapp.extra.KEY", uri);
		            		i.putExtra("com.exampleapp.extra.PATH", path);
		            		ContextCompat.startForegroundService(AudioCacheService.this, i);
		            	}
	    			}
	        	}
	    	}
	    	
	    	if("com.exampleapp.FileDownloader.broadcast.PROGRESS".equals(action)){
	    		String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
				if(uri!=null && uri.length()>0 && (normalCacheFile || cacheMap.contains(uri))){
					long bytesDownloaded = intent.getLongExtra("com.exampleapp.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.exampleapp.extra.TOTAL_BYTES", 0);
                    
                    // Update download notification.
                    String path = intent.getStringExtra("com.exampleapp.extra.TO_PATH");
                    // The text after the last separator is shown, e.g. "/a/b/c.mp3" gives "c.mp3".
                    // A backslash is tried only when there is no slash. With no separator the
                    // whole path is kept, and a null path gives empty text.
                    String fileName = "";
                    if(path!=null){
                    	fileName = path;
                    	int idx = fileName.lastIndexOf('/');
                    	if(idx<0){
                    		idx = fileName.lastIndexOf('\\');
                    	}
                    	if(idx>=0){
                    		fileName = fileName.substring(idx+1);
                    	}
                    }
                    // One builder is shared and only its text and progress change.
                    // setOnlyAlertOnce keeps repeated updates from alerting again.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
	    		}
	    	}
	    	
	        if("com.exampleapp.FileDownloader.broadcast.CANCELLED".equals(action)){
	        	String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
				if(uri!=null && uri.length()>0 && (normalCacheFile || cacheMap.contains(uri))){
					cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
					
					if(normalCacheFile || isDownloading(uri)){
						if(pendingDownloads!=null){
		    				pendingDownloads.remove(uri);
		    				if(pendingDownloads.isEmpty()){
		    					pendingDownloads = null;
		    				}
		    			}
						
	    				if(--activeDownloads<=0){
	    					activeDownloads = 0;
	    					
		    				saveIfChanged();
		    				AudioCacheService.this.stopForeground(true);
	    				}
					}
	        	}
	        }
	        
	        if("com.exampleapp.FileDownloader.broadcast.ERROR".equals(action)){
	        	String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
				if(uri!=null && uri.length()>0 && (normalCacheFile || cacheMap.contains(uri))){
					cacheMap.setState(uri, CacheItem.CacheState.ERROR);
					
					String errorMessage = intent.getStringExtra("com.exampleapp.extra.ERROR_MESSAGE");
					if(errorMessage!=null && errorMessage.length()>0){
						Intent eintent = new Intent();
						eintent.setAction("com.exampleapp.AudioCache.broadcast.ERROR");
						eintent.addCategory(Intent.CATEGORY_DEFAULT);
						eintent.putExtra("com.exampleapp.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(eintent);
					}else{
						broadcastError();
					}
					
					if(normalCacheFile || isDownloading(uri)){
						if(pendingDownloads!=null){
		    				pendingDownloads.remove(uri);
		    				if(pendingDownloads.isEmpty()){
		    					pendingDownloads = null;
		    				}
		    			}
						
	    				if(--activeDownloads<=0){
	    					activeDownloads = 0;
	    					
		    				saveIfChanged();
		    				AudioCacheService.this.stopForeground(true);
	    				}
					}
	        	}
	        }
		}
	}
	/** Count of all active downloads, requiring that this service remain in the foreground state. */
	private int activeDownloads;
	/** Merges the results of {@link FileDownloader} into the in-memory cache. */
	private FileDownloaderReceiver downloaderReceiver; 
	/** Handles the results of saving the current cache, then loads {@link #pendingLoadFilename} if it is not blank. */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if("com.exampleapp.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String finishedFilename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				// Results for any filename other than the one being saved are ignored. Once the
				// save ends, whether it succeeded, was cancelled or failed, a load deferred behind
				// it is started.
				if(finishedFilename!=null && finishedFilename.equals(savingFilename)){
					lastSaveTime = System.currentTimeMillis();
					// Local broadcast.
			    	Intent intent0 = new Intent();
			    	intent0.setAction("com.exampleapp.AudioCache.broadcast.SAVED");
					intent0.addCategory(Intent.CATEGORY_DEFAULT);
					intent0.putExtra("com.exampleapp.extra.FILENAME", finishedFilename);
					localBroadcastManager.sendBroadcast(intent0);
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0){
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
	    	}
	    	
	        if("com.exampleapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String canceledFilename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				if(canceledFilename!=null && canceledFilename.equals(savingFilename)){
					broadcastCancelled(canceledFilename);
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0){
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
	        }
	        
	        if("com.exampleapp.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String errorFilename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				if(errorFilename!=null && errorFilename.equals(savingFilename)){
					broadcastError();
					savingFilename = "";
					if(pendingLoadFilename!=null && pendingLoadFilename.length()>0){
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
	        }
		}
	}
	/** Handles the results of saving the current cache. */
	private AudioCacheSaverReceiver saverReceiver;
	/** Handles the results of {@link AudioCacheLoader} operations, both plain loads and merge-and-delete loads. */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if("com.exampleapp.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String filename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				if(filename!=null && filename.length()>0){
					if(intent.getBooleanExtra("com.exampleapp.extra.MERGE_AND_DELETE", false)){
						// Merge the loaded cache into the current cache, then delete its file.
						boolean changedContent = false;
						// The current file is never merged into itself or deleted.
						if(filename!=null && filename.length()>0 && !filename.equals(currentFilename)){
							
							AudioCacheMap oldmap = AudioCacheService.getCacheMap(filename);
							if(oldmap!=null){
								// Re-register the listeners of this service before merging.
								if(oldmap!=null){
					        		oldmap.removalListener = mapListener;
					        		oldmap.statusListener = statusListener;
				        			// The current map is merged into the map loaded from the file,
				        			// not the other way round. The loaded map then becomes current
				        			// and is registered under currentFilename.
				        			if(oldmap!=cacheMap && cacheMap!=null){
				        				oldmap.merge(cacheMap);
				        			}
				        			cacheMap = oldmap;
				        			AudioCacheService.registerCacheMap(currentFilename, cacheMap);	// Thereby replacing the previous cache map object with filename.
					        	}
								
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists()){
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){
										@Override
										public void onDeleteFinished(boolean result) {
											// Nothing to do once the file has been deleted.
										}
									});
									task.execute(path);
								}
								
								// Mark this file as not found, so it is not merged again.
								markNotFound(AudioCacheService.this, filename);
								
		            			if(filename!=null && filename.length()>0 && cacheMaps!=null){
		            	        	// Unregisters the merged file so getCacheMap no longer returns
		            	        	// its map.
		            	        	cacheMaps.remove(filename);
		            	        }
		            			changedContent = true;
							}
						}
						if(changedContent){
							lastChangeTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
						}
					}else{
						// Plain load results for a file that is no longer current are ignored.
						// setCurrentFile merges the in-memory cache into the map registered under
						// this filename.
						if(filename.equals(currentFilename)){
			    			setCurrentFile(filename, true);
			    			if(filename.equals(pendingLoadFilename)){
								pendingLoadFilename = "";
							}
			    			
							lastChangeTime = System.currentTimeMillis();
			    			broadcastLoaded(filename);
			    			// loadingFilename is cleared only after setCurrentFile. If no map is
			    			// registered under the filename, the loadFile call inside
			    			// setCurrentFile then sees the same name still loading and does not
			    			// start a second load.
			    			loadingFilename = "";
						}
					}
				}
	    	}
	    	
	        if("com.exampleapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				String canceledFilename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				if(canceledFilename!=null && canceledFilename.equals(loadingFilename)){
	        		broadcastCancelled(canceledFilename);
		        	loadingFilename = "";
				}
	        }
	        
	        if("com.exampleapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
				String filename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
				// A missing file during a merge is only marked and never reported as an error.
				// Other merge load errors are ignored below.
				if(intent.getBooleanExtra("com.exampleapp.extra.MERGE_AND_DELETE", false)){
					markNotFound(AudioCacheService.this, filename);
				}else{
					if(filename!=null && filename.equals(loadingFilename)){
		        		broadcastError();
			        	loadingFilename = "";
					}
				}
	        }
	        
	        if("com.exampleapp.AudioCacheLoader.broadcast.ERROR".equals(action)){
	        	String filename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
	        	if(!intent.getBooleanExtra("com.exampleapp.extra.MERGE_AND_DELETE", false) && filename!=null && filename.equals(loadingFilename)){
	        		broadcastError();
		        	loadingFilename = "";
				}
	        }
		}
	}
	/** Handles the results of {@link AudioCacheLoader} operations. */
	private AudioCacheLoaderReceiver loaderReceiver;
	/** Processes the results of {@link AudioCacheUpdater} operations, which record downloads in cache files other than the current one. */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if("com.exampleapp.AudioCacheUpdater.broadcast.SAVED".equals(action)){
				String key = intent.getStringExtra("com.exampleapp.extra.KEY");
				if(key!=null && key.length()>0){
					String path = intent.getStringExtra("com.exampleapp.extra.PATH");
			        
			    	boolean autoPlay = intent.getBooleanExtra("com.exampleapp.extra.AUTOPLAY", false);
		    		if(autoPlay){
		    			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampleapp.extra.AUTOPLAY_INTENT");
		        		if(autoPlayIntent!=null){
		        			try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored: the autoplay intent was cancelled.
							}
		        		}
		    		}
		    		
		    		// The result is always rebroadcast as a download. It counts against
		    		// activeDownloads only if this service still has the key pending.
		    		if(isDownloading(key)){
		    			if(pendingDownloads!=null){
		    				pendingDownloads.remove(key);
		    				if(pendingDownloads.isEmpty()){
		    					pendingDownloads = null;
		    				}
		    			}
		    			
		    			broadcastDownloaded(key, path);	// Rebroadcast as a download result.
						
						if(--activeDownloads<=0){
	    					activeDownloads = 0;
	    					
		    				saveIfChanged();
		    				AudioCacheService.this.stopForeground(true);
	    				}
		    		}else{
		    			broadcastDownloaded(key, path);	// Rebroadcast as a download result.
		    		}
	        	}
	    	}
	    	
	        if("com.exampleapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
				String key = intent.getStringExtra("com.exampleapp.extra.KEY");
				if(key!=null && key.length()>0 && isDownloading(key)){
		    		if(pendingDownloads!=null){
	    				pendingDownloads.remove(key);
	    				if(pendingDownloads.isEmpty()){
	    					pendingDownloads = null;
	    				}
	    			}
					
					if(--activeDownloads<=0){
    					activeDownloads = 0;
    					
	    				saveIfChanged();
	    				AudioCacheService.this.stopForeground(true);
    				}
				}
	        }
	        
	        if("com.exampleapp.AudioCacheUpdater.broadcast.ERROR".equals(action)){
	        	String key = intent.getStringExtra("com.exampleapp.extra.KEY");
				if(key!=null && key.length()>0 && isDownloading(key)){
					if(pendingDownloads!=null){
	    				pendingDownloads.remove(key);
	    				if(pendingDownloads.isEmpty()){
	    					pendingDownloads = null;
	    				}
	    			}
					
					if(--activeDownloads<=0){
    					activeDownloads = 0;
    					
	    				saveIfChanged();
	    				AudioCacheService.this.stopForeground(true);
    				}
				}
	        }
		}
	}
	/** Processes the results of {@link AudioCacheUpdater} operations. */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the one used in
		// getNotificationBuilder.
		if(Build.VERSION.SDK_INT>=26) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Ensures the service works on its own map, never null or the shared DEFAULT instance.
		if(cacheMap==null || cacheMap==AudioCacheMap.DEFAULT){
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;
		
		if(downloaderReceiver==null){
			IntentFilter downloaderFilter = new IntentFilter("com.exampleapp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.exampleapp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.exampleapp.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.exampleapp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.exampleapp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null){
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if(saverReceiver==null){
			IntentFilter saverFilter = new IntentFilter("com.exampleapp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.exampleapp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.exampleapp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null){
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save is considered running until startSaver sets a filename.
				savingFilename = "";
			}
		}
		
		if(loaderReceiver==null){
			IntentFilter loaderFilter = new IntentFilter("com.exampleapp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.exampleapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.exampleapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.exampleapp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null){
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		
		if(updaterReceiver==null){
			IntentFilter updaterFilter = new IntentFilter("com.exampleapp.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.exampleapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.exampleapp.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver!=null){
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            		.setContentTitle(getString(R.string.status_downloading))
            		.setCategory(Notification.CATEGORY_SERVICE)
            		.setSmallIcon(android.R.drawable.stat_sys_download)
            		.setTicker("")
            		.setOnlyAlertOnce(true)
            		.setOngoing(true)
            		.setShowWhen(false);
        }
        return notificationBuilder;
    }
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.exampleapp.AudioCache.action.START")){
			// Nothing to do.
		}else if(action.equals("com.exampleapp.AudioCache.action.SAVE_CACHE")){
	    	String filename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
	    	// An empty filename falls back to the current file. If both are empty, startSaver does
	    	// nothing.
	    	if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
	    		filename = currentFilename;
	    	}
	    	// With ONLY_IF_CHANGED the save runs only if a change is newer than the last save.
	    	if(!intent.getBooleanExtra("com.exampleapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()){
	    		saveCacheFile(filename);
	    	}
    	}else if(action.equals("com.exampleapp.AudioCache.action.LOAD_CACHE")){
    		String filename = intent.getStringExtra("com.exampleapp.extra.FILENAME");
    		if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0){
    			filename = currentFilename;
    		}
    		loadFile(filename);
    	}else if(action.equals("com.exampleapp.AudioCache.action.SET_ITEM")){
			// Nothing to do.
		}else if(action.equals("com.exampleapp.AudioCache.action.DOWNLOAD")){
			String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
			boolean overwriteExisting = intent.getBooleanExtra("com.exampleapp.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.exampleapp.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.exampleapp.extra.AUTOPLAY_INTENT");
    		startDownload(uri, overwriteExisting, autoPlay, autoPlayIntent);
    	}else if(action.equals("com.exampleapp.AudioCache.action.DELETE")){
    		String uri = intent.getStringExtra("com.exampleapp.extra.FROM_URI");
    		deleteCacheFile(uri);
    	}
		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// there are pending start intents.
		return START_NOT_STICKY;
	}
	
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/** Records a download in progress for the given key. */
    private void addPendingDownload(String key){
    	if(pendingDownloads==null){
    		pendingDownloads = new ArraySet<String>();
    	}
    	pendingDownloads.add(key);
    }
    /** Broadcasts a generic error. */
    final void broadcastError(){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.FILE", "");
    	localBroadcastManager.sendBroadcast(intent);
    }
    /** Broadcasts that the given remote file has been downloaded to the given path. */
    final void broadcastDownloaded(String uri, String path){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.FROM_URI", uri);
    	intent.putExtra("com.exampleapp.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /** Broadcasts that the cached copy of the given remote file has been deleted. */
    final void broadcastDeleted(String uri, String path){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.DELETED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.FROM_URI", uri);
    	intent.putExtra("com.exampleapp.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /** Broadcasts an error concerning the given file. */
    final void broadcastFileError(String file, String message){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.ERROR_MESSAGE", message);
    	intent.putExtra("com.exampleapp.extra.FILE", file);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /** Broadcasts that the given cache file has been loaded. */
    final void broadcastLoaded(String filename){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.FILENAME", filename);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /** Broadcasts that loading or saving the given cache file was cancelled. */
    final void broadcastCancelled(String filename){
    	Intent intent = new Intent();
    	intent.setAction("com.exampleapp.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.exampleapp.extra.FILENAME", filename);
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    public final void setProgress(String key, int progress){
    	if(cacheMap!=null){
    		cacheMap.setProgress(key, progress);
    	}
    }
    
    public final void setState(String key, CacheItem.CacheState state){
    	if(cacheMap!=null){
    		cacheMap.setState(key, state);
    	}
    }
    
    public final void setCached(String key, boolean cached){
    	if(cacheMap!=null){
    		cacheMap.setCached(key, cached);
    	}
    }
    
    /**
     * Starts downloading the given remote file into the cache folder, unless it is already being downloaded
     * or, when not overwriting, already in the cache.
     * @return false if nothing could be started.
     */
    public final boolean startDownload(String uri, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent){
    	// A download already pending is neither counted again nor restarted, and the call still
    	// reports success.
    	if(isDownloading(uri)){
    		return true;
    	}
    	if(cacheMap!=null && uri!=null && uri.length()>0){
    		// If the item is cached and its file exists, no download is made. If it is cached but
    		// the file is missing, the code falls through and downloads it again.
    		if(!overwriteExisting && cacheMap.isCached(uri)){
    			String path = cacheMap.getPath(uri);
    			if(new File(path).exists()){
    				cacheMap.setState(uri, CacheItem.CacheState.READY);
    				Intent intent = new Intent();
    				intent.setAction("com.exampleapp.AudioCache.broadcast.ALREADY_IN_CACHE");
    				intent.addCategory(Intent.CATEGORY_DEFAULT);
    				intent.putExtra("com.exampleapp.extra.FROM_URI", uri);
    				intent.putExtra("com.exampleapp.extra.TO_PATH", path);
    				localBroadcastManager.sendBroadcast(intent);
    				return true;
    			}
    		}
    		if(StorageUtils.isStorageWritable()){
    			cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
    			// The mkdirs result is ignored because it is also false when the folder already
    			// exists.
    			new File(cacheMap.getFolder()).mkdirs();
    			String path = cacheMap.createPath(uri);
    			cacheMap.setPath(uri, path);
    			Intent intent = new Intent(this, FileDownloader.class);
    			intent.putExtra("com.exampleapp.extra.FROM_URI", uri);
    			intent.putExtra("com.exampleapp.extra.TO_PATH", cacheMap.getPath(uri));
    			intent.putExtra("com.exampleapp.extra.ACCEPT_HEADER", "audio/*");
    			intent.putExtra("com.exampleapp.extra.AUTOPLAY", autoPlay);
    			// The download is tagged with the file that is current now, so its results can
    			// still be matched after the current file changes.
    			intent.putExtra("com.exampleapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
    			intent.putExtra("com.exampleapp.extra.TIMESTAMP", System.currentTimeMillis());
    			if(autoPlayIntent!=null){
    				intent.putExtra("com.exampleapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
    			}
    			// The downloader is always told not to overwrite. overwriteExisting only decides
    			// whether the cache check above is skipped.
    			intent.putExtra("com.exampleapp.extra.OVERWRITE", false);
    			ArrayList<String> unacceptableTypes = new ArrayList<>();
    			unacceptableTypes.add("text/html");
    			intent.putStringArrayListExtra("com.exampleapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    			// The count is raised and the foreground notification is shown only for a download
    			// that starts. The notification text starts empty; PROGRESS results fill in the
    			// file name.
    			Notification notification = getNotificationBuilder().setContentText("").build();
    			activeDownloads++;
    			startForeground(R.id.audio_download_notification, notification);
    			startService(intent);
    			// The key is added to pendingDownloads only after the service starts. This set is
    			// what the isDownloading check above relies on to reject duplicates.
    			addPendingDownload(uri);
    			return true;
    		}
    	}
    	return false;
    }
    
    public final boolean download(String uri){
    	return startDownload(uri, false, false, null);
    }
    
    /** Cancels the download of the given remote file if it is queued or downloading. */
    public final void cancelDownload(String uri){
    	if(cacheMap!=null && uri!=null && uri.length()>0){
    		CacheItem.CacheState state = cacheMap.getState(uri);
    		// Only queued or downloading items can be cancelled. The downloader's CANCELLED result
    		// then lowers activeDownloads in FileDownloaderReceiver.
    		if(state==CacheItem.CacheState.QUEUED || state==CacheItem.CacheState.DOWNLOADING){
    			Intent intent = new Intent("com.exampleapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    			intent.putExtra("com.exampleapp.extra.FROM_URI", uri);
    			intent.putExtra("com.exampleapp.extra.TIMESTAMP", System.currentTimeMillis());
    			intent.putExtra("com.exampleapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
    			startService(intent);
    		}
    	}
    }
    
    /**
     * Deletes the cached copy of the given remote file.
     * @return false if the file is not cached or storage is not available.
     */
    public final boolean deleteCacheFile(final String key){
    	// Returns true both when an asynchronous delete is started and when the file was already
    	// gone. The item is marked uncached only once the delete succeeds.
    	if(cacheMap!=null && key!=null && key.length()>0 && StorageUtils.isStorageWritable() && cacheMap.isCached(key)){
    		final String path = cacheMap.getPath(key);
    		if(path!=null && path.length()>0){
    			if(new File(path).exists()){
    				new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){
    					@Override
    					public void onDeleteFinished(boolean deleted) {
    						if(deleted){
    							cacheMap.setCached(key, false);
    							cacheMap.setState(key, CacheItem.CacheState.READY);
    							broadcastDeleted(key, path);
    							return;
    						}
    						broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
    					}
    				}).execute(path);
    				return true;
    			}
    			// The file is already missing, so the item is marked uncached at once, without a
    			// DELETED broadcast.
    			cacheMap.setCached(key, false);
    			cacheMap.setState(key, CacheItem.CacheState.READY);
    		}
    		return true;
    	}
    	return false;
    }
    
    public final CacheItem getItem(String key){
    	if(cacheMap!=null){
    		return cacheMap.getItem(key);
    	}
    	return CacheItem.empty();
    }
    
    public final boolean hasItem(String key){
    	if(cacheMap!=null){
    		return cacheMap.contains(key);
    	}
    	return false;
    }
    
    public final boolean isCached(String key){
    	if(cacheMap!=null){
    		return cacheMap.isCached(key);
    	}
    	return false;
    }
    
    public final String getCachedPath(String key){
    	if(cacheMap!=null){
    		return cacheMap.getPath(key);
    	}
    	return "";
    }
    
    /** The path of the given file name in the cache folder. */
    public String getCachePath(String fileName){
    	return new File(AudioCacheMap.getFolder(), fileName).getPath();
    }
    
    /** Whether a download of the given remote file is in progress. */
    final boolean isDownloading(String key){
    	return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }
    /** 
     * Makes the given filename the current cache file.
     * <p>
     * If there is a current filename, the current cache is registered and saved under it first,
     * and the new cache replaces it. Otherwise the current cache is merged into the new one.
     */
    public final void changeFile(String filename){
		// filename must not be null. An empty name is ignored.
		if(filename.length()>0){
			if(cacheMap!=null){
				if(filename.equals(currentFilename)){
					// Do nothing.
					return;
				}
				
				// With a current file, the old map is saved under that name and the new file
				// replaces it without merging. Without one, the in-memory cache, which belongs to
				// no file, is merged into the new file's map.
				if(currentFilename!=null && currentFilename.length()>0){
					// Register the current cache map, so that it can be saved.
					registerCacheMap(currentFilename, cacheMap);
					
					saveCacheFile(currentFilename);
				}else{
					// No current filename: merge the current cache into the new one.
					setCurrentFile(filename, true);
					return;
				}
			}
			// Replace the current cache without merging.
			setCurrentFile(filename, false);
		}
	}
    /** Loads the given cache file to be merged into the current cache and then deleted, unless it was marked as not found. */
    public final void mergeFile(String filename){
    	if(filename.length()>0){
    		boolean fileNotFound = false;
			if(filename.length()>0){
				SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(sharedPrefs!=null){
					fileNotFound = sharedPrefs.getBoolean("notfound_" + filename, false);
				}
			}
			if(!fileNotFound && !filename.equals(currentFilename)){
    			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        		intent.putExtra("com.exampleapp.extra.FILENAME", filename);
        		intent.putExtra("com.exampleapp.extra.MERGE_AND_DELETE", true);
        		AudioCacheService.this.startService(intent);
    		}
    	}
	}
    /** Marks the given cache file as not found, so that {@link #mergeFile(String)} skips it. */
    private static void markNotFound(Context context, String filename){
    	if(filename!=null && filename.length()>0){
    		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    		if(sharedPrefs!=null){
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			if(editor!=null){
    				editor.putBoolean("notfound_" + filename, true);
    				editor.apply();
    			}
    		}
    	}
    }
	/**
	 * Whether the current cache has changed since it was last saved.
	 */
    private boolean hasUnsavedChanges(){
    	// A change made in the same millisecond as the last save counts as saved.
    	return lastChangeTime>lastSaveTime;	
    }
    /**
     * Starts {@link AudioCacheLoader} to load the given cache file, unless it is already being loaded.
     * @param filename File to read the cache from.
     */
	final void loadFile(String filename){
		// A request for the file already loading is ignored. loadingFilename is cleared by every
		// loader result for that file.
		if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)){
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.exampleapp.extra.FILENAME", filename);
			loadingFilename = filename;	// Checked when the loader's result is received.
			
			startService(intent);
			
			if(filename.equals(pendingLoadFilename)){
				pendingLoadFilename = "";
			}
		}
	}
	/**
	 * Saves the current cache to the given filename.
	 * @param filename filename to save the cache under.
	 */
	final void saveCacheFile(String filename){
		startSaver(filename, cacheMap);
	}
	/**
	 * Registers the given cache map under the given filename and starts {@link AudioCacheSaver} to save it,
	 * unless that filename is already being saved. The result is handled in {@link AudioCacheSaverReceiver}.
	 */
    private void startSaver(String filename, AudioCacheMap cacheMap){
		// A save for a filename already being saved is dropped, not queued. The map is registered
		// under the filename before the saver starts.
		if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFilename)){
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, cacheMap);
			intent.putExtra("com.exampleapp.extra.FILENAME", filename);
			savingFilename = filename;	// Checked when the saver's result is received.
			
			// From API 26 a service started this way must call startForeground within a short
			// time, or the system stops it.
			ContextCompat.startForegroundService(this, intent);
		}
	}
	/**
	 * Makes the cache map registered under the given filename the current one. If none is registered,
	 * a new empty cache map is registered and the file is loaded.
	 * @param filename Filename of the new current cache.
	 * @param merge Whether the previous current cache is merged into a registered cache map.
	 */
	private void setCurrentFile(String filename, boolean merge){
		// A registered map takes priority. This service's listeners are attached to it so its
		// changes are rebroadcast from here.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if(map!=null){
			// Re-register the listeners of this service.
			map.removalListener = mapListener;
			map.statusListener = statusListener;
			if(merge && map!=cacheMap && cacheMap!=null){
				map.merge(cacheMap);
			}
			cacheMap = map;
		}else{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		// Set last; loadFile above does not read currentFilename.
		currentFilename = filename;
	}

    public void onTaskRemoved(Intent rootIntent){
    	super.onTaskRemoved(rootIntent);
    }
    
    private void saveIfChanged(){
    	if(hasUnsavedChanges()){
        	saveCacheFile(currentFilename);
    	}
    }
    
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	
	public void onDestroy() {
		if(downloaderReceiver!=null){
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver!=null){
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver!=null){
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver!=null){
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
    	
		// Runs after the receivers are unregistered, so this instance never handles the result of
		// this save.
		saveIfChanged();
		
		// The map stays in the static registry, so its listeners are detached to stop callbacks
		// into the destroyed service.
		if(cacheMap!=null){
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	/** A local receiver for sending local broadcasts. */
    LocalBroadcastManager localBroadcastManager;
}
