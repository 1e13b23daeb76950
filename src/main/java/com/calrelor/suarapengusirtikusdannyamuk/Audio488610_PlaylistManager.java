package com.calrelor.suarapengusirtikusdannyamuk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calrelor.suarapengusirtikusdannyamuk.Playlist.PlaylistBuilder;
import com.calrelor.suarapengusirtikusdannyamuk.Playlist.PlaylistDefaults;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts on
 * the main thread in onStartCommand. Status is mirrored to shared preferences so other components
 * can read it through readStatus.
 */
public class Audio488610_PlaylistManager extends IntentService  {
	// Service state - prefercences entry
	private volatile ServiceStatus status = ServiceStatus.UNKNOWN;
	
	// We use a cancelled flag to forcefully force
	// the service to cancel the current operation	
	private volatile boolean cancelled;
	
	// The playlist file currently being loaded or saved
	// and the builder currently expanding a playlist
	private volatile PlaylistDefaults playlistFile;
	private volatile PlaylistBuilder playlistExpander;
	
	// Broadcast manager instance 
	private LocalBroadcastManager broadcastManager;

	// Currently loaded playlist in memory
	private static Playlist currentPlaylist;
	
	
	public Audio488610_PlaylistManager() {
		super("Audio488610_PlaylistManager");		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy, but loads are. The expander is
		// cancelled in either case.
		if (status != ServiceStatus.SAVING) {
			if (playlistFile != null &&
				(playlistFile.state == PlaylistDefaults.State.PENDING ||
				playlistFile.state == PlaylistDefaults.State.RUNNING)) {
				playlistFile.state = PlaylistDefaults.State.CANCELLED;
			}
		}

		if (playlistExpander != null &&
			(playlistExpander.state == PlaylistBuilder.State.PENDING ||
			playlistExpander.state == PlaylistBuilder.State.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy. The
		// flag is never set back to false, so later LOAD or EXPAND requests on this instance
		// report cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state =
						PlaylistDefaults.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//
		// This method is invoked on the worker thread with a request to process.
		// Only one Intent is processed at a time, but the processing happens on a
		// worker thread that runs independently from other application logic.
		// So, if this code takes a long time, it will hold up other requests to
		// the same Service, but it will not hold up anything else. When all
		// requests have been handled, the Service stops itself, so you should not
		// call stopSelf().
		//
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(ServiceStatus.LOADING);
				
				// The file name 
				final String categoryFilename =
					intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME");
				// The maximum age of the category
				final long maxAgeMillisecs =
					intent.getLongExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// The default maximum age is 86400000 ms, one day. createLoadIntent passes 0,
				// which turns off the age check.
				if (categoryFilename == null ||
					"".equals(categoryFilename)) {
					updateStatus(ServiceStatus.ERROR_LOADING);
					
					broadcastError(categoryFilename, null);
					
					return;
				}

				Playlist playlist = loadPlaylist(categoryFilename, maxAgeMillisecs);

				// Checked after loading because CANCEL can arrive while loadPlaylist runs.
				if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(ServiceStatus.CANCELLED_LOADING);

					broadcastError(categoryFilename, null);
					
					// Ignore the category and return
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent bi = new Intent();
						bi.setAction("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast, so receivers can read it through
						// getCurrentPlaylist.
						Audio488610_PlaylistManager.currentPlaylist = playlist;
						
						bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME", categoryFilename);
						bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(bi);
					}
				} else {
					final Intent bi = new Intent();
					bi.setAction("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers the last status set during loading.
					bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.STATUS", status.name());
					bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME", categoryFilename);
					
					broadcastManager.sendBroadcast(bi);
				}

				return;
			}

			if ("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(ServiceStatus.EXPANDING);
				
				// The category to to expand the metadata for
				final Playlist tocShallow = currentPlaylist;

				if (tocShallow == null) {
					updateStatus(ServiceStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				final String categoryShallowId = tocShallow.id;
				
				//
				// The intent contains the resource Id's of
				// the files, the titles, the descriptions 
				// and the track types of the category and the file name
				// under which to save it eventually.
				//
				final int filesResId = intent.getIntExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titleResId = intent.getIntExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionResId = intent.getIntExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
				final String categoryFilename =
						intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME");

				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveCategoryEagerly =
					!"".equals(categoryFilename) &&
					intent.getBooleanExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Register the playlistExpander with the service so that we can
				// cancel it if necessary
				Playlist tocExpanded = null;
				
				if (cancelled) {
					updateStatus(ServiceStatus.CANCELLED_EXPANDING);
					broadcastError(null, tocShallow.id);
				} else if (tocShallow != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so CANCEL or onDestroy can
						// cancel it mid-expansion.
						playlistExpander = new PlaylistBuilder(tocShallow.id, tocShallow.title);
						
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.summary = tocShallow.summary;
							playlistExpander.category = tocShallow.category;
							playlistExpander.author = tocShallow.author;
							playlistExpander.version = tocShallow.version;

							// Expand the category with the metadata of each song
							tocExpanded =
								playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}					
					}
				}
							
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(ServiceStatus.CANCELLED_EXPANDING);
					broadcastError(null, categoryShallowId);
	
					// The category is simply ignored and will
					// get garbage collected eventually
				} else if (tocExpanded != null) {
					updateStatus(ServiceStatus.EXPANDED);
					
					// Tell the audio/media service that
					// the category has been expanded
					AudioService.onPlaylistExpanded(tocShallow);
					
					if (tocExpanded != null) {
						final Intent bi = new Intent();
						bi.setAction("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio488610_PlaylistManager.currentPlaylist = tocExpanded;
						
						bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.PLAYLIST_ID", tocExpanded.id);

						broadcastManager.sendBroadcast(bi);
					}

					// Runs after the EXPANDED broadcast. savePlaylist then changes the status to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveCategoryEagerly) {
						savePlaylist(tocExpanded, categoryFilename);
					}
				} else {
					updateStatus(ServiceStatus.ERROR_EXPANDING);
					
					broadcastError(null, categoryShallowId);
				}
				return;
			}
			
			if ("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(ServiceStatus.SAVING);

				// The category to save to file
				final Playlist playlist = currentPlaylist;
				
				// The file name for the category
				final String categoryFilename =
					intent.getStringExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, categoryFilename);

				return;
			}
			
			if ("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled by the onStartCommand method
				return;
			}
		}
	}
	
	private Playlist loadPlaylist(String categoryFilename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		// Held in a field so CANCEL can mark it cancelled while load runs.
		playlistFile = new PlaylistDefaults();
		
		if (playlistFile != null) {
			try {
				// Current time
				final long now = System.currentTimeMillis();
				// Opens the existing file
    			playlistFile.load(this, categoryFilename);
    			
    			// Check if the opening of the file went OK
    			if (playlistFile.isCancelled() ||
					playlistFile.state == PlaylistDefaults.State.FAILED) {
    				// The playlist file currently opened could not be opened or was canceled
    				return result;
    			}

    			// Check the age of the category
    			final long ageMillisecs = now - playlistFile.timestamp;
    			// Example: maxAge 86400000 with a timestamp 25 hours old gives an age of 90000000,
    			// which is STALE. A timestamp in the future also counts as stale. A maxAge of 0
    			// skips the check.
    			if (maxAgeMilliseconds > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliseconds)) {
	    			updateStatus(ServiceStatus.STALE);
    				return result;
    			}

    			// The playlist file was opened in its entirety,
	    		// now construct the category in memory
    			result = new Playlist(playlistFile, this);
    			
    			updateStatus(ServiceStatus.FRESH);

    			// Called before currentPlaylist is updated in onHandleIntent.
    			AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
        		// The file does not exist
    			updateStatus(ServiceStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				updateStatus(ServiceStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist category, String categoryFilename) {
		if (category != null &&
			categoryFilename != null &&
			!"".equals(categoryFilename)) {
			updateStatus(ServiceStatus.SAVING);

			playlistFile = new PlaylistDefaults(category);
			if (playlistFile != null) {
				DataOutputStream dos = null;
				try {
					// Mark the playlist file as being written
					playlistFile.state =
    					PlaylistDefaults.State.RUNNING;
					
					try {
						// MODE_PRIVATE replaces any existing file with this name.
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(categoryFilename, MODE_PRIVATE)));
						
						playlistFile.write(dos);
						
						playlistFile.state =
							PlaylistDefaults.State.FINISHED;
					} catch (IOException e) {
						playlistFile.state =
							PlaylistDefaults.State.FAILED;
						
						// Rethrown so the outer catch skips SAVED and reaches ERROR_SAVING. The
						// finally block flushes and closes the stream first.
						throw e;
					} finally {
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
							dos = null;
						}
					}

					updateStatus(ServiceStatus.SAVED);
					
					final Intent bi = new Intent();
					bi.setAction("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME", categoryFilename);
					broadcastManager.sendBroadcast(bi);
					
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		updateStatus(ServiceStatus.ERROR_SAVING);
		
		broadcastError(categoryFilename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void updateStatus(ServiceStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}			
		}
	}

	/**
	 * Always carries the current status. Filename and id are added only when non-null.
	 */
	private void broadcastError(String categoryFilename, String categoryId) {
		// An error indicated that either loading or
		// expanding the category failed.
		final Intent bi = new Intent();
		bi.setAction("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.STATUS", status.name());
		if (categoryFilename != null) {
			bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME", categoryFilename);
		}
		if (categoryId != null) {
			bi.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.PLAYLIST_ID", categoryId);
		}
		broadcastManager.sendBroadcast(bi);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Reads preferences, not the field, so it also works while the service is not running. A
	 * status from an earlier run stays until the next update.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        final ServiceStatus ss = readStatus(context);
        
        return
    		ss == ServiceStatus.LOADING ||
    		ss == ServiceStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
        final ServiceStatus ss = readStatus(context);
        
        return
    		ss == ServiceStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        final ServiceStatus ss = readStatus(context);
        
        return
    		ss == ServiceStatus.SAVING ||
    		ss == ServiceStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String categoryFilename) {
		final Intent i = new Intent("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.action.LOAD", null, context, Audio488610_PlaylistManager.class);
		i.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.FILENAME", categoryFilename);
		// 0 turns off the age check in loadPlaylist.
		i.putExtra("com.calrelor.suarapengusirtikusdannyamuk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	static ServiceStatus readStatus(ContextWrapper context) {
        ServiceStatus result = ServiceStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences("com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		final String statusStr = prefs.getString("STATUS", ServiceStatus.UNKNOWN.name());    		
	        // valueOf throws IllegalArgumentException for a stored name that is no ServiceStatus
	        // constant.
	        result = ServiceStatus.valueOf(statusStr);
    	}
        	        
		return result;
	}
	
	 /**
	  * Matches the start of the action and broadcast strings used above.
	  */
	 public static String getActionPrefix() {
		return "com.calrelor.suarapengusirtikusdannyamuk.Audio488610.PlaylistManager.";
	}

	
}
