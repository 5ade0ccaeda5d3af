/*
 * Opens AppInstallActivity for com.example.game with a result payload and prints the first
 * activity it starts and its progress message. It then installs the package in the shadow package
 * manager and broadcasts ACTION_PACKAGE_ADDED, as the market app and the system would. After the
 * looper delivers that broadcast, it prints the result code, the data and the payload the
 * installer returned.
 */
package com.evsavio.android.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the installer as a calling app does, for the market page of com.example.game, plays the
 * market app's part (the package turns up installed) and prints what the installer showed and
 * returned. Run: mvn -q test -Dtest=MarketPageInstallExample
 */
@RunWith(RobolectricTestRunner.class)
public class MarketPageInstallExample {
	@Test
	public void run() {
		// The payload is printed again from the result intent, which shows that it is handed back
		// to the caller.
		final Bundle payload = new Bundle();
		payload.putString("order", "42");
		final Intent intent = new Intent()
			.setData(Uri.parse("package:com.example.game"))
			.putExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD, payload);
		final AppInstallActivity installer = Robolectric.buildActivity(AppInstallActivity.class, intent).setup().get();
		System.out.println("Opened: " + shadowOf(installer).getNextStartedActivity().getDataString());
		// Reads the message of the progress dialog the installer shows while it waits for the
		// install.
		System.out.println("Shows: " + shadowOf((ProgressDialog) installer.dialogManager.getActiveDialog().getDialog()).getMessage());

		final PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
		// The package: URI carries the package name as its scheme-specific part, which the
		// installer's receiver compares against the package it waits for.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
		// Delivers the broadcast and runs whatever the installer posts in response, so the result
		// below is already set.
		shadowOf(Looper.getMainLooper()).idle();

		final Intent result = shadowOf(installer).getResultIntent();
		System.out.println("Finished: " + installer.isFinishing() + ", result code " + shadowOf(installer).getResultCode()
			+ ", data " + result.getDataString() + ", payload " + result.getBundleExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD));
	}
}
