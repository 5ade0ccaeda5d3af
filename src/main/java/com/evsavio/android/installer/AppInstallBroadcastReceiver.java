/*
 * Watches package-added broadcasts and notifies its subscriber when the added package is the one
 * it was built for. Callers register it with INTENT_FILTER.
 */
package com.evsavio.android.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Tells its subscriber when the package it watches has been installed.
 */
public class AppInstallBroadcastReceiver extends BroadcastReceiver {
	public static final IntentFilter INTENT_FILTER = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	static {
		// Without a data scheme the filter would not match package-added intents, which carry a
		// package: URI; with it, only package: URIs match.
		INTENT_FILTER.addDataScheme("package");
	}

	public interface AppInstallSubscriber {
		void notifyAppInstalled();
	}

	private final AppInstallSubscriber subscriber;
	private final String packageName;

	public AppInstallBroadcastReceiver(final AppInstallSubscriber subscriber, final String packageName) {
		this.subscriber = subscriber;
		this.packageName = packageName;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Uri data = intent.getData();
		// For "package:com.example.game" the scheme-specific part is "com.example.game".
		// Broadcasts for other packages or without data are ignored.
		if (data != null && packageName.equals(data.getSchemeSpecificPart())) {
			subscriber.notifyAppInstalled();
		}
	}
}
