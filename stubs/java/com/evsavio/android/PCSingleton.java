/*
 * One shared instance whose token-counter click only writes a log line.
 */
package com.evsavio.android;

import android.util.Log;

/**
 * Stand-in for the program's singleton, of which the token counter uses only the click. There the
 * click opens the bank, a billing service where tokens are bought; that service is not part of
 * this code, so this stand-in opens nothing, buys nothing and only logs the click.
 */
public class PCSingleton {
	private static final PCSingleton instance = new PCSingleton();

	public static PCSingleton getInstance() {
		return instance;
	}

	public void onTokenCounterClick() {
		Log.i("PCSingleton", "Token counter clicked: the bank would open here");
	}
}
