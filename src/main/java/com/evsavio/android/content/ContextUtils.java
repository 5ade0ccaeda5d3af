/*
 * Reports whether the package manager knows a package, by treating NameNotFoundException as not
 * installed.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtils {
	public static boolean appIsInstalled(final Context context, final String packageName) {
		try {
			// Flags 0 ask for no extra package details; only the lookup's success matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
