/*
 * Talks to a note sync server over HTTPS. checkExists reads a note's stored state with a GET, and
 * save uploads hashed and encrypted content with a POST; each runs on an AsyncTask and posts its
 * outcome through a Handler back to the calling thread. Every request first calls fetchAuthToken,
 * which stores a derived token under "phcha" if none is stored yet, then sends that token and the
 * app version as headers. Replies are JSON, and a non-empty messageForUser is shown as a toast one
 * second later on the main thread. A NoteSync instance only carries the fields that load fills in.
 */
package notes.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bellatix.android.PtApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.core.AppState;
import app.core.Crypto;

import app.model.Note;

import org.json.JSONObject;

public class NoteSync {
	/**
	 * load splices "app" in before the last character, so the GET query ends in
	 * "?action=jsonapp2", while post sends action=save in its body instead.
	 */
	private static String actionSuffix = "?action=json2";

	/**
	 * Called on the thread that started the request; save always passes null as the NoteSync.
	 */
	public interface ResultListener {
		void onResult(SyncStatus syncResult, NoteSync noteSync);
	}

	/**
	 * DISCONNECTED covers any network, parse or missing-field failure, not only a lost connection.
	 */
	public enum SyncStatus {
		DISCONNECTED, EXIST, NOT_EXIST, SUCCESS, MODIFIED_IN_BETWEEN
	}

	private boolean exists = false;
	private String eContent = null;
	private String path;
	/**
	 * The two DB versions stay at 1 unless a successful load overwrites them from the server
	 * reply.
	 */
	private int currentDBVersion = 1;
	private int expectedDBVersion = 1;

	public static void checkExists(final String notePath,
			final ResultListener listener) {
		final NoteSync ps = new NoteSync();
		// The no-argument Handler binds to the calling thread's Looper, so checkExists must be
		// called from a thread that has one, such as the UI thread.
		final Handler handler = new Handler();

		new AsyncTask<NoteSync, Void, Void>() {
			protected Void doInBackground(NoteSync... params) {
				final NoteSync ps = params[0];
				// load fills ps in place, so the same instance carries exists, eContent and the
				// versions to the listener.
				if (load(notePath, ps)) {
					handler.post(new Runnable() {
						public void run() {
							listener.onResult(ps.exists ? SyncStatus.EXIST
									: SyncStatus.NOT_EXIST, ps);
						}
					});
				} else {
					handler.post(new Runnable() {
						public void run() {
							listener.onResult(SyncStatus.DISCONNECTED, ps);
						}
					});
				}
				return null;
			}
		}.execute(ps);

	}

	/**
	 * The preconditions are checked synchronously, so an incomplete note throws
	 * IllegalStateException on the caller before any thread starts.
	 */
	public static void save(final Note note, final ResultListener listener) {
		if (note.isEncrypted() && note.getPlainContent() != null
				&& note.getUrl() != null && note.getInitHash() != null) {
			final Handler handler = new Handler();
			new AsyncTask<Note, Void, Void>() {

				protected Void doInBackground(Note... params) {
					final Note localNote = params[0];
					JSONObject response;
					boolean hasConnection = false;
					try {
						// post rethrows every failure unchecked, so any network or parse error
						// lands in the catch below and is reported as DISCONNECTED.
						response = buildSaveResponse(localNote);
						hasConnection = true;
					} catch (Exception ex) {
						response = null;
					}
					final boolean responded = hasConnection;
					final JSONObject result = response;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!responded) {
								listener.onResult(SyncStatus.DISCONNECTED, null);
								return;
							}
							String status = null;
							try {
								// A reply without a "status" string also counts as DISCONNECTED.
								status = result.getString("status");
							} catch (Exception e) {
								listener.onResult(SyncStatus.DISCONNECTED, null);
								return;
							}
							// Any status other than "success" is read as a conflict, for example
							// "failed" gives MODIFIED_IN_BETWEEN.
							if (status != null && status.equals("success"))
								listener.onResult(SyncStatus.SUCCESS, null);
							else
								listener.onResult(
										SyncStatus.MODIFIED_IN_BETWEEN, null);

						}
					});

					return null;
				}
			}.execute(note);
		} else {
			throw new IllegalStateException(
					"Note doesn't contain enought information to be stored online");
		}
	}

	/**
	 * Runs on the caller's thread and throws unchecked on network failure; it sends no initial
	 * hash and both encrypted forms of the content.
	 */
	public static JSONObject postSaveLegacy(String url, String content,
			String password, int timeOutSec) {
		if (url == null || content == null) {
			throw new IllegalStateException();
		}

		String hash = Crypto.hashForRound(content, password, 2);
		String encryptedContent = Crypto
				.encryptWithKey(content, password, url);
		String encryptedContent2 = Crypto.encryptWithArgon2(content, password,
				url);

		return post(url, null, hash, encryptedContent, encryptedContent2,
				timeOutSec);
	}

	/**
	 * An empty string means no token yet, which is what fetchAuthToken checks for.
	 */
	private static String getAuthToken() {
		return AppState.getInstance().getString("phcha", "");
	}

	private static String getServer() {
		return AppState.getInstance().getString("syncServer", "https://www.notesync.example");
	}

	/**
	 * Returns "0" if the package lookup fails; from Android P on, the long version code is used.
	 */
	private static String getAppVersion() {
		long appVersionCode = 0;
		try {
			Context context = PtApplication.getApp().getCurrentActivity();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				appVersionCode = pInfo.getLongVersionCode();
			} else {
				appVersionCode = pInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException exception) {
		}
		return appVersionCode + "";
	}

	/**
	 * Returns true only when the reply parsed and held eContent, both DB versions and isNew; on
	 * false, ps may be partly filled.
	 */
	private static boolean load(String url, NoteSync ps) {
		InputStream is = null;
		try {
			fetchAuthToken();
			URL urlObj = new URL(getServer() + url
					+ actionSuffix.substring(0, actionSuffix.length() - 1)
					+ "app" + actionSuffix.substring(actionSuffix.length() - 1));
			HttpsURLConnection conn = (HttpsURLConnection) urlObj
					.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setReadTimeout(20000); // milliseconds
			conn.setConnectTimeout(7000); // milliseconds
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("X-andheaautnum", getAuthToken());
			conn.setRequestProperty("X-andver", getAppVersion());
			// Start the query
			conn.connect();
			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, StandardCharsets.UTF_8), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			// getURL reports the URL after any followed redirects, so path is the server's final
			// path, lowercased.
			ps.path = conn.getURL().getPath().toLowerCase();

			JSONObject json = new JSONObject(sb.toString());

			try {
				// getString throws when the key is absent, and the empty catch makes the message
				// optional.
				final String messageForUser = json.getString("messageForUser");
				if (messageForUser != null && messageForUser.length() > 0) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(
									PtApplication.getApp().getCurrentActivity(),
									messageForUser, Toast.LENGTH_LONG).show();
						}
					}, 1000);

				}
			} catch (Exception e) {
			}

			try {
				ps.eContent = json.getString("eContent");
				ps.currentDBVersion = json.getInt("currentDBVersion");
				ps.expectedDBVersion = json.getInt("expectedDBVersion");
				// For a new note, any eContent the server sent is dropped so callers see null.
				if (json.getBoolean("isNew")) {
					ps.exists = false;
					ps.eContent = null;
				} else
					ps.exists = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * getContent(true) supplies the legacy field; the Argon2 field is added only when a password
	 * and URL exist, otherwise post omits it.
	 */
	private static JSONObject buildSaveResponse(Note note) {

		if (note.getUrl() == null || note.getPlainContent() == null || note.getInitHash() == null) {
			throw new IllegalArgumentException();
		}

		String eContLegacy = note.getContent(true);
		String eContArgon2LatestProcedure = null;

		if (eContLegacy != null && note.getPassword() != null && note.getUrl() != null) {
			eContArgon2LatestProcedure = Crypto.encryptWithArgon2(eContLegacy, note.getPassword(),
					note.getUrl());
		}

		return post(note.getUrl(), note.getInitHash(), note.computeHash(), eContLegacy,
				eContArgon2LatestProcedure, 20);
	}

	/**
	 * Wraps all checked exceptions via sneakyThrow, so callers get them without a throws clause;
	 * the reply JSON is returned whole.
	 */
	private static JSONObject post(String url, String initHashContent,
			String currentHashContent, String eContLegacy,
			String eContArgon2LatestProcedure, int timeOutSec) {

		InputStream is = null;

		try {
			fetchAuthToken();
			URL urlObj = new URL(getServer() + url);
			HttpsURLConnection conn = (HttpsURLConnection) urlObj
					.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setReadTimeout(timeOutSec * 1000); // milliseconds
			// The connect timeout is half the read timeout: with 20 seconds, reads wait 20000 ms
			// and connecting waits 10000 ms.
			conn.setConnectTimeout(timeOutSec * 1000 / 2); // milliseconds
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setRequestProperty("X-andheaautnum", getAuthToken());
			conn.setRequestProperty("X-andver", getAppVersion());
			// Starts the query
			conn.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("initHashContent", initHashContent)
					.appendQueryParameter("currentHashContent",
							currentHashContent).appendQueryParameter("action",
							"save").appendQueryParameter(
							"encryptedContentLegacy", eContLegacy);
			if (eContArgon2LatestProcedure != null) {
				builder.appendQueryParameter("encryptedContentArgon2",
						eContArgon2LatestProcedure);
			}

			// The form-encoded query becomes the POST body and must be written and closed before
			// the response is read.
			String query = builder.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, StandardCharsets.UTF_8), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			// The body is parsed twice: this parse only serves the optional toast, and a failure
			// here is ignored, while the return below throws on bad JSON.
			try {
				JSONObject json = new JSONObject(sb.toString());
				final String messageForUser = json.getString("messageForUser");
				if (messageForUser != null && messageForUser.length() > 0) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(
									PtApplication.getApp().getCurrentActivity(),
									messageForUser, Toast.LENGTH_LONG).show();
						}
					}, 1000);
				}
			} catch (Exception e) {
			}

			return new JSONObject(sb.toString());

			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} catch (Exception e) {
			throw sneakyThrow(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Does nothing once a token is stored, so the server is asked at most until one fetch
	 * succeeds; failures are printed and leave the token empty.
	 */
	private static void fetchAuthToken() {
		String storedToken = getAuthToken();
		if (storedToken.length() == 0) {
			InputStream is = null;
			try {
				URL url = new URL(getServer() + "/" + "p"
						+ "978" + 168764681);
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new java.security.SecureRandom());
				conn.setSSLSocketFactory(sc.getSocketFactory());
				conn.setReadTimeout(20 * 1000); // milliseconds
				conn.setConnectTimeout(7 * 1000); // milliseconds
				conn.setRequestMethod("GET");

				// Start the query
				conn.connect();
				is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, StandardCharsets.UTF_8), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String hash = sb.toString().trim();

				// Only an all-digit body is used; a body shorter than 18 digits makes substring
				// throw, which the catch swallows, so no token is stored.
				if (hash.matches("\\d+")) {
					// The first 18 digits always fit in a long and are non-negative, so the
					// digit-sum loop and the modulo work on a positive value.
					long n = Long.parseLong(hash.substring(0, 18));
					long sum = 0;
					for (long current = Math.abs(n); current > 0;) {
						sum += current % 10;
						current /= 10;
					}
					// The token is the full digit string followed by the digit sum of n plus n
					// modulo (n mod 48459164 plus 51251923), written as a decimal number.
					String token = hash + (sum + n % (n % 48459164L + 51251923L));
					AppState.getInstance().setString("phcha", token);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Null when the note is new or no load has succeeded.
	 */
	public String getEContent() {
		return eContent;
	}

	public int getCurrentDBVersion() {
		return currentDBVersion;
	}

	public int getExpectedDBVersion() {
		return expectedDBVersion;
	}

	/**
	 * Set only by load, from the final request URL.
	 */
	public String getPath() {
		return path;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original exception is thrown as is and
		// the declared return is never reached.
		throw (T) thrown;
	}

}
