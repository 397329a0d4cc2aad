package com.mivorio.dev872461.app1007508;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading/saving and
 * expanding playlists.
 */
public class Audio567507_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions are built from this prefix, not from EXTRA_PREFIX. getActionPrefix()
	 * exposes it so receivers can match them.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager.";
	
	// Prefix of the extra parameters, which differs from ACTION_PREFIX
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev872461.app1007508.PlaylistManager.";
	
	private static final String PREFS_NAME =
		"com.mivorio.dev872461.app1007508.Audio567507.PlaylistManager";
	
	private static final String STATUS_NAME = "STATUS";
	
	// Actions on intents
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	
	// Extra parameters on intents
	private static final String EXTRA_MAX_AGE_MSECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	
	// Broadcast actions
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager broadcastManager;

	// Set by action CANCEL on intent, read asynchronously
	// by the task executing the LOAD or EXPAND intent
	private volatile boolean cancelled;
	
	// The playlist currently being processed
	// or most recently processed successfully
	private static Playlist currentPlaylist; 

	// Reference to loader while it's in use, so that
	// onDestroy() and onStartCommand() can interrupt it
	private volatile Playlist.PlaylistLoader loader;

	// Reference to expander while it's in use, so that
	// onDestroy() and onStartCommand() can interrupt it
	private volatile Playlist.PlaylistExpander expander;
	
	// Status of the current task, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Getter and setter
	static void setCurrentPlaylist(Playlist aPlaylist) {
		// The field is static, so the playlist outlives this service instance and is shared with
		// any later instance.
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio567507_PlaylistManager() {
		super("Audio567507_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
			
		// Get an instance of the LocalBroadcastManager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	@Override
	public void onDestroy() {
		
		// Note: Interrupt loading asynchronously so that
		// any completing playlist isn't left
		// open for write, and the thread executing
		// onHandleIntent() will complete sooner
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)) {
			// Loading is not cancelled while a save is in progress, because saving reuses the
			// loader field. This lets a save finish during destruction.
			if (loader.isPending()
					|| loader.isRunning()) {
			
				loader.mode =
						Playlist.PlaylistLoader.LoaderMode.CANCELLED;
			}
		}
		
		// Interrupt expanding asynchronously
		if ((expander != null)
				&& (expander.isPending()
						|| expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}

	/**
	 * IntentService handles intents one at a time on a worker thread. A queued CANCEL would only
	 * arrive after the running task ends, so it is acted on here, on the main thread.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	// Actionable intents are detected here before being enqueued,
		// as the queued ones could never be seen until loading completes.
		if (intent != null) {
			
			String action = intent.getAction();
			
			// This flag is read by the worker thread in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true; // Observed by task thread for us to stop

				// Note: Interrupt asynchronously so that
				// any completing playlist isn't left
				// open for write, and the thread executing
				// onHandleIntent() will complete
				// See onDestroy()

				if (loader != null) {

					loader.mode =
							Playlist.PlaylistLoader.LoaderMode.CANCELLED;
				}
				
				// Also interrupt expanding asynchronously
				// See onDestroy()
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy(), which repeats these interrupts for
				// whatever is still starting or running.
				this.stopSelf();
			}

		}
		
		// The CANCEL intent is still queued. When it reaches onHandleIntent, no branch matches it
		// and it is ignored.
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. It applies only when the extra is absent, and
				// createLoadIntent() sends 0.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MSECS,
								86400000L); // 24 hours

				// Try to load the playlist or report an error if unloadable
				if ((filename == null)
						|| "".equals(filename)) {

					// With a null filename, the error broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist loaded =
							loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns. Any playlist it
					// produced is discarded, and CANCELLED_LOADING is reported instead.
					if (cancelled
							|| ((loader != null)
									&& (loader.isCancelled()))
							|| ((expander != null)
									&& (expander.isCancelled()))) {

						// Cancelled asynchronously by
						// ACTION_CANCEL or by onDestroy()
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancel inside
						// open(). The status extra lets receivers tell these cases apart.
						if (loaded == null) {

							// Playlist was not loaded
							final Intent aBroadcast =
									new Intent();
							aBroadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							aBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							aBroadcast.putExtra(EXTRA_STATUS,
									this.status.name());
							aBroadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(aBroadcast);

						} else {

							// Publish it for other components to receive
							if (loaded != null) {

								final Intent aBroadcast =
										new Intent();
								aBroadcast
										.setAction(BROADCAST_PLAYLIST_LOADED);
								aBroadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast is sent, so
								// receivers calling getCurrentPlaylist() see this playlist.
								setCurrentPlaylist(loaded);
								
								// Filename identifies
								// the source of the playlist
								aBroadcast.putExtra(EXTRA_FILENAME,
										filename);

								// The playlist itself is kept in memory
								// in PlaylistManager
								aBroadcast.putExtra(EXTRA_PLAYLIST_ID,
										loaded.id);

								broadcastManager.sendBroadcast(aBroadcast);
							}

							// Returning here leaves the status set by loadPlaylist, which is
							// FRESH.
							return;

						} // not loaded

					} // not cancelled

				} // filename valid

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current playlist
				final Playlist source = getCurrentPlaylist();
				
				if (source == null) {

					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String sourceId = source.id;
										
				// An id missing from the intent defaults to 0. getStringArray(0) throws
				// Resources.NotFoundException, which is not caught here, so callers must supply
				// all four ids.
				final int filesColId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesColId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsColId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesColId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still sets the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveflag =
						! ""
								.equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Try to expand the current playlist
				Playlist expanded = null;
				
				// A cancel received before expansion starts skips creating the expander.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;

				} else if (source != null) {
				
					final Resources resources = getResources(); 
					
					if (resources != null) {

						// Create an expander
						expander =
								new Playlist.PlaylistExpander(source.id,
										source.title);
						
						if (expander != null) {
						
							// Load the files,
							// titles, descriptions, 
							// and trackTypes before expanding
							String[] trackFiles =
									resources.getStringArray(
											filesColId);

							String[] trackTitles =
									resources.getStringArray(
											titlesColId);

							String[] trackDescriptions =
									resources.getStringArray(
											descriptionsColId);

							String[] trackTypes =
									resources.getStringArray(
											trackTypesColId);
													
							// Copy enclosure, link, type,
							// click count and folder from source
							expander.enclosure =
									source.enclosure;
							expander.link =
									source.link;
							expander.type =
									source.type;
							expander.clickCount =
									source.clickCount;
							expander.folder =
									source.folder;
		
		
							/// Expand! ///
							expanded =
									expander.expand(trackFiles,
											trackTitles,
											trackDescriptions,
											trackTypes).build();
						}

					}

				} // source not null

				// Cancellation is checked after expand() returns, so a cancelled expansion is
				// reported even if it produced a playlist.
				if ((expander != null)
						&& (expander.isCancelled())) {

					// Cancelled asynchronously
					// by ACTION_CANCEL or onDestroy()
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);

				} else {

					if (expanded != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify the audio service of the
						// expanded playlist
						AudioService.onPlaylistExpanded(expanded);
						
						// Publish it for other components to receive
						if (expanded != null) {

							final Intent aBroadcast =
									new Intent();
							aBroadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							aBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the current playlist
							// before receivers are notified.
							setCurrentPlaylist(expanded);

							// Playlist Id identifies the expanded playlist
							aBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);

							broadcastManager.sendBroadcast(aBroadcast);

						}
													
						// Save to storage as requested
						if (saveflag) {

							// Saving happens after the EXPANDED broadcast. The final stored status
							// is therefore SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(expanded, filename);

						}

					} else {
						
						// Not expanded!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);

					}

				} // not cancelled

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				final Playlist source = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(source, filename);
				
			}
				
		}		
		
	}
	
	/**
	 * Loads the playlist from the given file, unless it is older
	 * than the given maximum age (a maximum age of zero or less
	 * accepts a playlist of any age).
	 */
	private Playlist loadPlaylist(final String newFilename, final long newMaxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {

				// The time is taken before open(), so the time spent opening does not add to the
				// file's age.
				long currently = System.currentTimeMillis();

				// Load playlist
				loader.load(this, newFilename);
				
				// Proceed if not cancelled
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {

					// Age of existing list
					long itsAge =
							currently - loader.timestamp;
					// A maximum age of zero or less never expires. With 86400000 ms and a file
					// modified 25 hours ago, the age is 90000000 ms, so the list is STALE and is
					// not read. A negative age, meaning a timestamp after the current time, also
					// counts as expired.
					boolean expired =
							(newMaxAge > 0)
									&& ((itsAge < 0) // (shouldn't be in future)
											|| (itsAge > newMaxAge)); // file too old?

					if (expired) {
						
						setStatus(PlaylistStatus.STALE);

					} else {

						playlist =
								loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The audio service is told about the playlist before the LOADED broadcast
						// is sent.
						AudioService.onPlaylistLoaded(playlist);
						
					} // not expired

				} // not cancelled

				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {

				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it and would otherwise be caught as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;
	}

	private void savePlaylist(Playlist source, String filename) {

		if (source != null
				&& filename != null
				&& !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// The saver is stored in the loader field, so onStartCommand can set its mode on
			// CANCEL. onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(source);

			if (loader == null) {
				return;
			}
			
			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
	
				return;				
				
			} catch (IOException e) {

				e.printStackTrace();
				
			}
			
		}
		
		// Not saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}

	/**
	 * The status is kept both in memory and in shared preferences. The static getStatus() helpers
	 * read the preferences copy from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_NAME, status);
	}


	private void storeStatus(String name, PlaylistStatus value) {
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {

				editor.putString(name, value.name());
				// commit() writes synchronously. It runs on the worker thread, so the status is
				// stored before the next step starts.
				editor.commit();
			}
			
		}
		
	}

	// Static utilities
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		
		if (settings != null) {
			
			if (settings.contains(STATUS_NAME)) {
			
				// valueOf() throws IllegalArgumentException for a stored name that is not a
				// constant. Renaming PlaylistStatus constants breaks statuses that are already
				// saved.
				status = PlaylistStatus.valueOf(
						settings.getString(STATUS_NAME,
								PlaylistStatus.UNKNOWN.name()));

			}
			
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
	
		PlaylistStatus status =
				getStatus(context);
	
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status =
				getStatus(context);
	
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status =
				getStatus(context);
	
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// Helper for starting service to load a purchase playlist
	static Intent createLoadIntent(Context context, String filename) {
		
		// Start the loading service.
		Intent anIntent =
			new Intent(
					Audio567507_PlaylistManager.ACTION_LOAD, null,
					context, Audio567507_PlaylistManager.class);
		
		// Set known parameters
		anIntent.putExtra(Audio567507_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A maximum age of zero accepts a playlist of any age
		anIntent.putExtra(Audio567507_PlaylistManager.EXTRA_MAX_AGE_MSECS,
				0L);
		
		return anIntent;
	}

	private void broadcastSaved(String filename) {
	
		final Intent aBroadcast = new Intent();
		aBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename identifies the playlist
		aBroadcast.putExtra(Audio567507_PlaylistManager.EXTRA_FILENAME,
				filename);
	
		broadcastManager.sendBroadcast(aBroadcast);
		
	}

	private void broadcastError(String filename, String playlistId) {

		final Intent aBroadcast = new Intent();
		aBroadcast.setAction(BROADCAST_ERROR);
		aBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed or was cancelled.
		aBroadcast.putExtra(EXTRA_STATUS, this.status.name());

		// Report failure identified by filename
		if (filename != null) {
			aBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		// and/or report failure source identified by playlistId
		if (playlistId != null) {
			aBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(aBroadcast);
	}

	
	/**
	 * @return the action prefix for PlaylistManager actions 
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
