/*
 * Full-screen PIN entry screen that finishes once a PIN of at least four characters passes
 * PinState's check. The incorrect-attempt count and last failure time are read from AppState. For
 * any count other than one or two, updateLockState computes a lockout deadline, disables the field
 * and reposts itself every second to show the wait. onPause clears the countdown and onResume
 * restarts it, focuses the field and fakes a tap on it. With debugUnlocked set, the count is
 * treated as zero and checkPin shows extra stored values.
 */
package com.bellatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.core.AppState;
import app.core.Crypto;
import app.core.PinState;

public class EnterPinActivity extends BaseActivity {

	/**
	 * Wall-clock deadline in milliseconds set by updateLockState; input stays disabled while it
	 * lies in the future.
	 */
	private long lockUntil;
	
	/**
	 * Assigned in onResume, so checkPin relies on onResume having run first.
	 */
	private PinState pinVerifier;

	private EditText pinField;
	private TextView statusText;

	/**
	 * Last dialog given to styleDialog, kept so a newer one replaces an open one and onStop can
	 * dismiss it.
	 */
	private AlertDialog dialog;

	/**
	 * Main-looper handler that carries the one-second countdown posts; onPause removes all its
	 * messages.
	 */
	private Handler handler;

	// debug mode; no PIN entered here turns it on
	public static boolean debugUnlocked = false;
	/**
	 * Kept from onCreateOptionsMenu for getOptionsMenu; that method returns false, so the menu is
	 * not displayed.
	 */
	private Menu menu;
	
	@Override
	public Menu getOptionsMenu() {
		return menu;
	}	

	@Override
	public void styleDialog(AlertDialog dialog) {
		if (this.dialog != null && this.dialog.isShowing())
			this.dialog.dismiss();
		this.dialog = dialog;
	}
	
	@Override
	public void onBackPressed() {
		navigation.BackNavigation.handleBack(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// prevent screenshots
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		// fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(LayoutIds.activityEnterPin);
		pinField = (EditText) findViewById(ViewIds.pinInput);
		statusText = (TextView) findViewById(ViewIds.pinStatus);
		handler = new Handler(Looper.getMainLooper());

		// submit the PIN on an IME action or the Enter key
		pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Five IME actions or a hardware Enter key-down submit and consume the event;
				// anything else returns false for default handling.
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_GO)
						|| (actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_SEND)
						|| (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					checkPin(pinField.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// get and store state
		pinVerifier = PinState.getInstance();

		pinField.requestFocus();

		simulateTap();
		// Passing false leaves the status text alone for counts of one or two; other counts still
		// update the lockout display.
		updateLockState(false);
	}

	/**
	 * Sends a synthetic down-up touch pair at the field's local point (0,0), posted on the field's
	 * own queue to run 300 ms later on the UI thread.
	 */
	private void simulateTap() {

		pinField.postDelayed(new Runnable() {
			@Override
			public void run() {
				pinField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				pinField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 300);
	}

	private void updateLockState(boolean enter) {
		
		AppState state = AppState.getInstance();
		// Count stored under prefrandomgenerator2, or 0 if absent.
		int incorrectPins = state.getInt("prefrandomgenerator2", 0);
		if (debugUnlocked)
			incorrectPins = 0;

		// Counts of one and two never lock out and change the message only when enter is true,
		// after a failed entry.
		if (incorrectPins==1) {
			// one previous incorrect pin: no lockout yet
			if (enter)
				statusText.setText(StringIds.pinIncorrect);
			
		} else if (incorrectPins==2) {
			if (enter)
				statusText.setText(Html
						.fromHtml(getString(StringIds.pinIncorrect)
								+ "<br><small>("
								+ incorrectPins
								+ " incorrect PIN attempts)</small>"));
			
		} else {
			// Time of the last failure in epoch milliseconds, or 0 if none is stored.
			final long lastFailTime = state.getLong(
					"prefrandomgenerator1", 0);
			
			// delay doubles with each attempt, 30s at 3 attempts, capped at 24h
			
			if (incorrectPins > 20) {
				lockUntil = lastFailTime + DateUtils.DAY_IN_MILLIS;
			} else {
				// 3 attempts give 30000·2^0 = 30 s and 5 give 120 s. From 15, 30000·2^12 ≈ 34 h is
				// capped at one day. A count of 0 gives 30000·2^-3 = 3750 ms after the stored
				// failure time.
				lockUntil = (long) (lastFailTime + Math.min(
						DateUtils.DAY_IN_MILLIS,
						30000 * (Math.pow(2, ((incorrectPins-3))))));
			}
			
			if (lockUntil > System.currentTimeMillis()) {
				// user is locked out; refresh the countdown every second
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The countdown reposts only while the current activity is an
						// EnterPinActivity; otherwise the chain of posts ends.
						Activity activity = PtApplication.getApp()
								.getCurrentActivity();
						if (activity != null
								&& activity instanceof EnterPinActivity)
							updateLockState(true);
					}
				}, 1000);
				pinField.setText("0000");
				pinField.setEnabled(false);
				// One millisecond is subtracted, then minutes and hours round up. 61 s left gives
				// 60 and "60 sec", 90 s gives 89 and "2 min", and 7200 s gives 7199 and "2 h".
				long lockSecs = (lockUntil - System.currentTimeMillis() - 1) / 1000;
				String timeStr;
				if (lockSecs <= 60)
					timeStr = "" + lockSecs + " sec";
				else if (lockSecs <= 3600)
					timeStr = "" + (lockSecs / 60 + 1) + " min";
				else
					timeStr = "" + (lockSecs / 3600 + 1) + " h";
				statusText
						.setText(Html.fromHtml("Wait <b>" + timeStr
								+ "</b>.<br><small>(" + incorrectPins
								+ " incorrect PIN attempts)</small>"));
			} else {
				// lockout has expired
				pinField.setEnabled(true);
				// A count of zero, including debug mode, reaches this branch once 3750 ms have
				// passed since the stored failure time.
				pinField.setText("");
				statusText.setText("");
				simulateTap();
			}
		}
	}

	@Override
	protected void onPause() {
		// onResume starts the countdown again
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Dismissing here keeps a dialog from staying up after the activity is no longer visible.
		if (this.dialog!=null && this.dialog.isShowing())
			dialog.dismiss();
		super.onStop();
	}
	
	private void checkPin(final String pin) {

		// Inputs shorter than four characters are rejected before PinState is consulted.
		final boolean pinInputValid = pin.length() >= 4;
		final boolean debug = debugUnlocked;

		if (!pinInputValid) {
			statusText.setText(StringIds.pinTooShort);
			return;
		} else if (!pinVerifier.checkPin(pin)) {
			pinField.setText("");
			// A wrong PIN refreshes the lockout display unless in debug mode; this method never
			// changes the stored count itself.
			if (!debug)
				updateLockState(true);
		} else {
			statusText.setText("");
			// In debug mode, the block below still runs after finish is called.
			finish();
		}
		
		// debug mode: show stored hint colors and PIN digests
		if (debug) {
			// The PIN is parsed as a decimal int and shown in hex. Beside it are the two stored
			// hint strings (default "1f1f1f") and the value from Crypto.sha512Hex.
			int debug1 = Integer.parseInt(pin);
			String debug1b = Integer.toHexString(debug1);
			String debug2 = AppState.getInstance().getString("prefHintColor", "1f1f1f");
			String debug2b = AppState.getInstance().getString("prefHintColor2", "1f1f1f");
			String debug3 = Crypto.sha512Hex(pin);
			String debugMsg = debug2+"-"+debug2b+"-"+debug1b+"-"+debug3;
			statusText.setText("debug-"+debugMsg);
		}
	}

}
