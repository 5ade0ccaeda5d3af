/*
 * Runs AppInstallActivity in automatic mode and acts as both user and host until the activity
 * finishes or twenty seconds pass. Each pass of the loop idles the main looper, then answers
 * whatever the activity shows. A progress dialog is printed when its message changes, and at the
 * install step it fakes the installed package once the server lists the request. An alert is
 * answered with its first list choice or with its cancel or neutral button. A started activity is
 * treated as the permission prompt and accepted. Finally it prints the activity's result and its
 * saved preferences.
 */
package com.evsavio.android.installer;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs an automatic install of com.example.game as a calling app starts it, against the stand-in
 * server started from stubs/ (see the README). It plays the host's part: the account and its
 * token in the account manager, a person who accepts the permissions, takes the first choice of
 * each chooser and answers any other prompt with its cancel or OK button, and the package
 * turning up installed once the market took the request. It prints each prompt and the result.
 * Run: mvn -q test -Dtest=AutomaticInstallExample
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticInstallExample {
	@Test
	public void run() throws Exception {
		// The account gets the feature and the auth token of the type the installer asks for, so
		// the account manager can hand the token over without a prompt.
		final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		final Account ann = new Account("ann@example.com", AbstractAppInstallActivity.GOOGLE_ACCOUNT_TYPE);
		shadowOf(accountManager).addAccount(ann);
		shadowOf(accountManager).setFeatures(ann, new String[]{"service_android"});
		accountManager.setAuthToken(ann, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE, "ann-token");

		final Intent intent = new Intent()
			.setData(Uri.parse("package:com.example.game"))
			.putExtra(AppInstallActivity.EXTRA_INSTALL_AUTOMATICALLY, true);
		// setup() runs onCreate through onResume, which starts the install with the extras above.
		final AppInstallActivity installer = Robolectric.buildActivity(AppInstallActivity.class, intent).setup().get();
		Object shown = null;
		// The deadline keeps the loop from running forever if the activity never finishes.
		final long end = System.currentTimeMillis() + 20000;
		while (!installer.isFinishing() && System.currentTimeMillis() < end) {
			// Idles the main looper so posted callbacks run, then sleeps briefly so that
			// background threads, such as network calls, can make progress between passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			final DialogFragment dialog = installer.dialogManager.getActiveDialog();
			if (dialog != null && dialog.getDialog() instanceof ProgressDialog) {
				final CharSequence message = shadowOf((ProgressDialog) dialog.getDialog()).getMessage();
				// Prints a progress message only when it differs from the last thing shown.
				// Setting shown to an alert below makes the next progress message print again.
				if (!message.equals(shown)) System.out.println("Progress: " + message);
				shown = message;
				// At the install step the loop asks the server on each pass. Once the request is
				// listed, it installs the package in the shadow package manager and broadcasts
				// ACTION_PACKAGE_ADDED, as the system would.
				if ("Installing…".contentEquals(message) && marketTookTheRequest()) {
					final PackageInfo game = new PackageInfo();
					game.packageName = "com.example.game";
					shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
				}
			} else if (dialog != null && dialog.getDialog() != null) {
				final AlertDialog alert = (AlertDialog) dialog.getDialog();
				System.out.print("Prompt: " + shadowOf(alert).getTitle());
				shown = dialog;
				// A list view marks a chooser, which is answered with its first item.
				if (shadowOf(alert).getView() instanceof ListView) {
					final ListView choices = (ListView) shadowOf(alert).getView();
					System.out.println(", choices " + choices.getAdapter().getCount() + " -> " + choices.getAdapter().getItem(0));
					choices.performItemClick(null, 0, 0);
				} else {
					// Prefers the negative button when it has a label and falls back to the
					// neutral one. For example, a dialog with only an OK in the neutral slot gets
					// OK pressed.
					final int which = alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length() > 0
						? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
					System.out.println(": " + shadowOf(alert).getMessage() + " -> " + alert.getButton(which).getText());
					alert.getButton(which).performClick();
				}
			}
			// Any activity the installer started is taken to be the permission prompt, and it is
			// answered with RESULT_OK as if Install had been tapped.
			final Intent prompt = shadowOf(installer).getNextStartedActivity();
			if (prompt != null) {
				System.out.println("Permission prompt: " + Arrays.toString(prompt.getStringArrayExtra(AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES)) + " -> Install");
				shadowOf(installer).receiveResult(prompt, AcceptPermissionsActivity.RESULT_OK, null);
			}
		}
		// Reached once the activity finishes or the deadline passes. The printed isFinishing value
		// tells which of the two happened.
		final Intent result = shadowOf(installer).getResultIntent();
		System.out.println("Finished: " + installer.isFinishing() + ", result code " + shadowOf(installer).getResultCode()
			+ (result == null ? "" : ", data " + result.getDataString()));
		System.out.println("Saved: " + installer.getSharedPreferences("com.evsavio.android.installer.AppInstallPreferences", 0).getAll());
	}

	private static boolean marketTookTheRequest() throws IOException {
		// Reads the whole listing and looks for the package name after a tab, so it only matches a
		// package in a field after the first one of a line.
		return new String(new URL("http://127.0.0.1:8765/market/installs").openStream().readAllBytes()).contains("\tcom.example.game");
	}
}
