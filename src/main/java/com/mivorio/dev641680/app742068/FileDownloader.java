/*
 * Downloads one URI per queued intent on the IntentService worker thread into a file or directory,
 * reporting each stage as a local broadcast that carries the caller's extras. onHandleIntent reads
 * the request, and downloadFile holds a non-counted Wi-Fi lock while ConnectionHelper writes the
 * response through DownloadProgressListener. The outcome becomes a DOWNLOADED, ERROR or CANCELLED
 * broadcast. Cancel intents are matched in onStartCommand on the main thread against the URI and
 * timestamp of the download in progress, so those fields and the cancel flags are volatile and
 * shared by both threads.
 */
package com.mivorio.dev641680.app742068;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast helper sends through it, so none may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Listener of the current download, replaced for each one; onStartCommand and onDestroy set
	 * its flag to stop its progress broadcasts.
	 */
	DownloadProgressListener listener;
	/**
	 * URI and timestamp of the current download, written by onHandleIntent and compared by
	 * onStartCommand; a timestamp of 0 means none was given.
	 */
	private volatile String fromUri;
	private volatile long timestamp = 0;
	private volatile boolean cancelled = false;
	/**
	 * Set once onStartCommand has broadcast CANCELLED, so onHandleIntent does not send a second
	 * one.
	 */
	private volatile boolean cancelTold = false;
	
	final class DownloadProgressListener implements ConnectionHelper.ProgressCallback {
		
		private String fromUri;
		private Intent sourceIntent;
		/**
		 * Package-visible so the outer service can set it from another thread.
		 */
		boolean cancelled = false;
		
		/**
		 * Stays 0 until setTotalBytes is called, which makes getBufferSize fall back to its
		 * minimum.
		 */
		private long totalBytes;
		
		DownloadProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}
		
		/**
		 * Broadcasts progress only while not cancelled and hands the cancel flag back to the
		 * caller.
		 */
		@Override
		final public boolean onProgress(long progressBytes) {
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.sourceIntent);
			}
			return cancelled;
		}

		@Override
		final public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		
		@Override
		final public int getBufferSize() {
			final int MIN = 2 * 1048576; // 2 MB
			final double FACTOR = 0.05;	// 5% of the total bytes
			
			// For 100 MB total, 104857600 * 0.05 gives 5242880 bytes; for 10 MB it gives 524288,
			// which is raised to 2097152.
			int size = (int)(totalBytes * FACTOR);
			if (size < MIN) {
				size = MIN;	
			}
			
			return size;
		}
		
	}

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		
		if (listener != null) {
			listener.cancelled = true;
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		// A cancel request was handled by onStartCommand; it is queued only so that the service
		// stops after it, and is no download of its own.
		if ("com.mivorio.dev641680.app742068.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in the field before validation so that a cancel request can match it while the
		// download runs.
		fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.mivorio.dev641680.app742068.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev641680.app742068.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev641680.app742068.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled download reports CANCELLED even if a file
		// came back, unless onStartCommand has told it already. A null file means an error was
		// already broadcast.
		if (cancelled) {
			if (!cancelTold) {
				broadcastCancelled(fromUri, intent);
			}
		}
		else if (toFile != null) {
			broadcastCompleted(fromUri, toFile.getAbsolutePath(), intent);
		}
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A matching cancel is acted on here, on the main thread, because the worker thread is
		// busy with the download it targets.
		if ((intent != null) && "com.mivorio.dev641680.app742068.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.mivorio.dev641680.app742068.extra.FROM_URI");
			long timestamp = intent.getLongExtra("com.mivorio.dev641680.app742068.extra.TIMESTAMP", 0);
			
			// A cancel request older than the current download is ignored
			boolean timestampValid = (((timestamp == 0) || (this.timestamp == 0)) || (timestamp >= this.timestamp));
			
			// Without a URI the current download is cancelled regardless of its source
			if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampValid)) {
				this.cancelled = true;
				
				if (listener != null) {
					listener.cancelled = true;
				}
				
				broadcastCancelled(this.fromUri, intent);
				cancelTold = true;
				
				stopSelf();
			}
		}
		
        // Cancel intents are queued too, reaching onHandleIntent as no-ops.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns the destination file after a download or when an existing file is kept; returns null
	 * after an IOException, whose ERROR broadcast is already sent.
	 */
	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (uri != null && toPath != null) {
			File dstFile = new File(toPath);
			
			// For a directory the last path segment of the URI, for example b.zip from a URI
			// ending in /a/b.zip, becomes the file name.
			if (dstFile.isDirectory()) {
				// The name is guessed from the URI.
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename != null) {
					dstFile = new File(dstFile, filename);
				}
				else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// An existing file with overwrite off is returned without any network access and is
			// then reported as completed.
			if (!dstFile.exists() || overwrite) {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
                try {
                    if (wifiLock != null) {
						// A single release frees the lock
						wifiLock.setReferenceCounted(false);
						try {
							// When acquiring is not supported, the download goes on without the
							// lock.
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException x) {
							x.printStackTrace();
						}
                    }

                    broadcastDownloading(uri, dstFile.getAbsolutePath(), sourceIntent);

                    // The listener gets its own copy of the source intent for its progress
                    // broadcasts.
                    this.listener = new DownloadProgressListener(uri, new Intent(sourceIntent));
                    if (uri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = ConnectionHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // A rejected content type is raised as FileNotFoundException, an
                        // IOException, so it ends in the ERROR broadcast with that message.
                        if (unacceptableMimeTypes != null && ConnectionHelper.hasContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        ConnectionHelper.writeToFile(connection, dstFile, this.listener);
                    }
                    return dstFile;
                }
                catch (IOException x) {
					x.printStackTrace();

					broadcastError(uri, x.getMessage(), sourceIntent);
                }
                finally {
                    // Runs on every exit, including the successful return.
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
			}
			else {
				return dstFile;
			}
		}
		
		return null;
	}

	/**
	 * Each broadcast helper copies the request's extras first, so the keys it then puts override
	 * the caller's values of the same name.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADING");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null) {
			localIntent.putExtras(sourceIntent.getExtras());
		}
		
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.PROGRESS");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null) {
			localIntent.putExtras(sourceIntent.getExtras());
		}
		
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.PROGRESS_BYTES", progressBytes);
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.TOTAL_BYTES", totalBytes);
		
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastError(String fromUri, String message, Intent sourceIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null) {
			localIntent.putExtras(sourceIntent);
		}
		
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCompleted(String fromUri, String toPath, Intent sourceIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null) {
			localIntent.putExtras(sourceIntent.getExtras());
		}
		
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev641680.app742068.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null) {
			localIntent.putExtras(sourceIntent);
		}
		
		localIntent.putExtra("com.mivorio.dev641680.app742068.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(localIntent);
	}

}
