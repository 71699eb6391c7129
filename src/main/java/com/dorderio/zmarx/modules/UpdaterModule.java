/*
 * Downloads an app update APK into an "updates" cache folder, resumes partial downloads with
 * retries, checks the SHA-256 hash and then the archive's package name and version code, and hands
 * the file to the system installer. Download and cleanup requests run as tasks on one background
 * thread, in the order they were submitted. The atomic counters are written by that thread and
 * read by progress polls from JavaScript. A volatile flag set by a cancel request or by invalidate
 * stops a transfer at its next chunk. The absolute path that download resolves with is the one
 * install expects.
 */
package com.dorderio.zmarx.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dorderio.zmarx.specs.NativeZmarxUpdaterSpec;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CloseableUtil;
import unnamed.Intrinsics;
import unnamed.MatchGroups;
import unnamed.MatchResult;
import unnamed.Regex;
import unnamed.StringNumbers;
import unnamed.StringUtil;
import unnamed.Toasts;

public final class UpdaterModule extends NativeZmarxUpdaterSpec {

	public static final String APK_MIME = "application/vnd.android.package-archive";
	public static final int RETRIES = 4;
	/**
	 * Matches both finished and partial files and captures the version digits, so
	 * "zmarx-42.apk.part" yields 42.
	 */
	private static final Regex FILE_PATTERN = new Regex("^zmarx-(\\d+)\\.apk(\\.part)?$");

	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final AtomicLong received = new AtomicLong(0L);
	/**
	 * -1 means the server sent no usable Content-Length, so the size is unknown.
	 */
	private final AtomicLong total = new AtomicLong(-1L);
	/**
	 * Volatile because the JavaScript thread writes it while the download thread reads it inside
	 * the copy loop.
	 */
	private volatile boolean cancelled;

	public UpdaterModule(ReactApplicationContext reactContext) {
		super(reactContext);
		Toasts.context = reactContext.getApplicationContext();
	}

	private File apkFor(long version) {
		return new File(folder(), "zmarx-" + version + ".apk");
	}

	private String fetch(String url, String sha256, long version) throws IOException, InterruptedException, NoSuchAlgorithmException {
		// Plain HTTP is accepted only in debuggable builds. Returning null resolves the download
		// promise with null after the toast.
		if (!StringUtil.startsWith(url, "https://", false) && !getDebuggable()) {
			Toasts.show("Updates are only downloaded over HTTPS");
			return null;
		}

		File apk = apkFor(version);
		// A finished file with the right hash is reused without any network request, and progress
		// is reported as complete.
		if (apk.exists()) {
			if (Intrinsics.areEqual(sha256Of(apk), sha256)) {
				received.set(apk.length());
				total.set(apk.length());
				return verified(apk, version);
			}
			apk.delete();
		}

		File partial = new File(folder(), apk.getName() + ".part");
		// Every other file is deleted, including other versions and their partials. Only this
		// version's partial is kept so it can be resumed.
		File[] files = folder().listFiles();
		if (files != null) {
			for (File file : files) {
				if (!Intrinsics.areEqual(file, partial)) {
					file.delete();
				}
			}
		}
		// RETRIES counts total attempts. After failures 1, 2 and 3 it waits 2, 4 and 6 seconds,
		// and the fourth failure is rethrown. Each retry resumes from the partial's current
		// length, and a cancel is rethrown at once.
		int attempt = 0;
		while (true) {
			try {
				transfer(url, partial);
				break;
			} catch (IOException error) {
				if (cancelled || ++attempt >= RETRIES) { throw error; }
				Thread.sleep(2000L * attempt);
			}
		}

		// The expected hash was lowercased in download to match the lowercase hex that sha256Of
		// produces.
		if (!Intrinsics.areEqual(sha256Of(partial), sha256)) {
			partial.delete();
			Toasts.show("The downloaded update is damaged. Please try again.");
			return null;
		}
		// A file gets the final .apk name only here, after its hash matched.
		if (!partial.renameTo(apk)) {
			Toasts.show("Could not save the update");
			return null;
		}
		return verified(apk, version);
	}

	private File folder() {
		File folder = new File(getReactApplicationContext().getCacheDir(), "updates");
		folder.mkdirs();
		return folder;
	}

	private boolean getDebuggable() {
		return (getReactApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters.
	 */
	private String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		FileInputStream stream = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			while (true) {
				int read = stream.read(buffer);
				if (read < 0) { break; }
				digest.update(buffer, 0, read);
			}
		} catch (Throwable error) {
			CloseableUtil.closeFinally(stream, error);
			throw error;
		}
		stream.close();
		byte[] bytes = digest.digest();
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(toHex(b));
		}
		return builder.toString();
	}

	private static final CharSequence toHex(byte it) {
		// For a Byte argument, %x formats a negative value as unsigned, so -1 becomes "ff" and 10
		// becomes "0a".
		return String.format("%02x", it);
	}

	private void start(Intent intent) {
		Activity activity = getReactApplicationContext().getCurrentActivity();
		if (activity != null) {
			activity.startActivity(intent);
		} else {
			// A new task is needed outside an activity.
			getReactApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	private void transfer(String url, File file) throws IOException {
		// The length of the existing partial is the byte offset to request from.
		long offset = file.exists() ? file.length() : 0L;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		// Asks for an uncompressed body, so byte counts and Range offsets refer to the raw file
		// bytes.
		connection.setRequestProperty("Accept-Encoding", "identity");
		// Resume a partial download where it stopped
		if (offset > 0L) {
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		try {
			int code = connection.getResponseCode();
			// 416 on a resumed request: nothing is left to fetch
			if (code == 416 && offset > 0L) {
				// The partial is treated as complete here. If it is not, the hash check in fetch
				// deletes it.
				received.set(offset);
				total.set(offset);
				return;
			}
			// Any IOException thrown here makes fetch retry, including after a 404.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				String message = "The update server answered " + code;
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					message = "The update file is not on the server";
				}
				throw new IOException(message);
			}
			// A server that ignores Range replies 200. The file is then rewritten from the start
			// instead of appended to. For example, an offset of 1000 with a 200 reply gives start
			// 0.
			boolean continued = code == HttpURLConnection.HTTP_PARTIAL && offset > 0L;
			long start = continued ? offset : 0L;
			long contentLength = connection.getContentLengthLong();
			// A 206 reply's length covers only the remaining bytes. With 1000 bytes already stored
			// and 4000 remaining, total is 5000.
			total.set(contentLength >= 0 ? contentLength + start : -1L);
			received.set(start);
			InputStream body = connection.getInputStream();
			try {
				FileOutputStream output = new FileOutputStream(file, continued);
				try {
					byte[] buffer = new byte[65536];
					while (true) {
						// Checked before each chunk. The resulting IOException is rethrown by
						// fetch without a retry and rejects the download promise with this
						// message.
						if (cancelled) {
							throw new IOException("Download cancelled");
						}
						int read = body.read(buffer);
						if (read < 0) { break; }
						output.write(buffer, 0, read);
						received.addAndGet(read);
					}
				} catch (Throwable error) {
					CloseableUtil.closeFinally(output, error);
					throw error;
				}
				output.close();
			} catch (Throwable error) {
				CloseableUtil.closeFinally(body, error);
				throw error;
			}
			CloseableUtil.closeFinally(body, null);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the archive's package name and version code, using the long version code on API 28 and
	 * later. On any mismatch, or if the archive cannot be parsed, the file is deleted and null is
	 * returned.
	 */
	private String verified(File file, long version) {
		PackageManager manager = getReactApplicationContext().getPackageManager();
		PackageInfo info = manager.getPackageArchiveInfo(file.getPath(), 0);
		long installedVersion = info == null ? -1L : Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
		if (!Intrinsics.areEqual(info != null ? info.packageName : null, getReactApplicationContext().getPackageName()) || installedVersion != version) {
			file.delete();
			Toasts.show("The downloaded file is not a Zmarx update");
			return null;
		}
		return file.getAbsolutePath();
	}

	@Override
	public void canInstall(Promise promise) {
		promise.getClass();
		// Before API 26 there is no per-app install permission, so this resolves true.
		promise.resolve(Build.VERSION.SDK_INT < 26 || getReactApplicationContext().getPackageManager().canRequestPackageInstalls());
	}

	@Override
	public void cancelDownload(Promise promise) {
		promise.getClass();
		// Only sets the flag. A running transfer stops at its next chunk.
		cancelled = true;
		promise.resolve(null);
	}

	@Override
	public void download(String url, String sha256, double version, Promise promise) {
		url.getClass();
		sha256.getClass();
		promise.getClass();
		// Progress is reset before the task is queued, so polling right after this call reports 0
		// of unknown. The cancel flag is reset when the task starts, so a download cancelled just
		// before this call still stops; after invalidate it stays set.
		received.set(0L);
		total.set(-1L);
		Runnable task = () -> {
			cancelled = io.isShutdown();
			try {
				// The version arrives from JavaScript as a double and is truncated to a long. A
				// null result means a toast has already explained the failure.
				promise.resolve(fetch(url, sha256.toLowerCase(Locale.ROOT), (long) version));
			} catch (Exception error) {
				String message = error.getMessage();
				if (message == null) {
					message = "The update could not be downloaded";
				}
				promise.reject("update_download", message, error);
			}
		};
		io.execute(task);
	}

	@Override
	public void downloadProgress(Promise promise) throws JSONException {
		promise.getClass();
		// Resolves a JSON string such as {"received":1000,"total":5000}, with total -1 when the
		// size is unknown.
		promise.resolve(new JSONObject().put("received", received.get()).put("total", total.get()).toString());
	}

	@Override
	public void install(String path, Promise promise) {
		path.getClass();
		promise.getClass();
		try {
			File apk = new File(path);
			// Compares canonical paths, so a path containing ".." or a link that leads outside the
			// updates folder is refused.
			boolean valid = Intrinsics.areEqual(apk.getCanonicalFile().getParentFile(), folder().getCanonicalFile());
			if (!valid || !apk.exists()) {
				throw new IllegalArgumentException("The update file is missing. Download it again.");
			}
			// A content URI with a read grant lets the installer read this file from the app's
			// private cache.
			Uri uri = FileProvider.getUriForFile(getReactApplicationContext(), getReactApplicationContext().getPackageName() + ".files", apk);
			start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			promise.resolve(null);
		} catch (Exception error) {
			String message = error.getMessage();
			if (message == null) {
				message = "Could not open the installer";
			}
			promise.reject("update_install", message, error);
		}
	}

	@Override
	public void invalidate() {
		// After shutdown, tasks already queued still run. Their downloads see the flag still set
		// and stop at their first chunk.
		cancelled = true;
		io.shutdown();
		super.invalidate();
	}

	@Override
	public void openInstallSettings(Promise promise) {
		promise.getClass();
		try {
			// From API 26 this opens this app's own unknown-sources toggle. Older versions open
			// the general security settings screen.
			Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getReactApplicationContext().getPackageName())) : new Intent(Settings.ACTION_SECURITY_SETTINGS);
			start(intent);
			promise.resolve(null);
		} catch (Exception e) {
			promise.reject("update_settings", "Could not open the install permission screen", e);
		}
	}

	@Override
	public void removeDownloads(double version, Promise promise) {
		promise.getClass();
		Runnable task = () -> {
			// Deletes finished and partial files whose version is at most current. With current
			// 42, it removes zmarx-41.apk and zmarx-42.apk.part but keeps zmarx-43.apk and files
			// with other names. Running on the download thread means it waits for queued
			// downloads.
			long current = (long) version;
			File[] files = folder().listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					Matcher matcher = FILE_PATTERN.pattern.matcher(name);
					MatchResult match = !matcher.matches() ? null : new MatchResult(matcher, name);
					Long value = null;
					if (match != null) {
						if (match.groups == null) {
							match.groups = new MatchGroups(match);
						}
						value = StringNumbers.toLongOrNull(match.groups.get(1));
					}
					if (value != null && value <= current) {
						file.delete();
					}
				}
			}
			promise.resolve(null);
		};
		io.execute(task);
	}

}
