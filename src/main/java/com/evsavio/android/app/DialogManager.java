/*
 * Keeps at most one dialog fragment, under a fixed tag, in the given FragmentManager. Showing a
 * dialog removes the current one in the same transaction. Dismissing can record the removal on the
 * back stack under a name, so that popping that entry restores the dialog. saveBackStack records
 * the back stack depth in a Bundle, and restoreBackStack later pops back to that depth. Every
 * change is committed allowing state loss and executed at once, so getActiveDialog reflects it
 * immediately.
 */
package com.evsavio.android.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Shows one dialog at a time. A dismissed dialog can be kept on the fragment back stack under a
 * tag, so that popping that entry shows it again.
 */
public class DialogManager {
	/**
	 * Every managed dialog shares this one tag, which is how getActiveDialog finds it.
	 */
	private static final String DIALOG_TAG = "com.evsavio.android.app.DialogManager.Dialog";
	private static final String KEY_BACK_STACK_ENTRY_COUNT = "backStackEntryCount";

	private final FragmentManager fragmentManager;

	public DialogManager(final FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Replaces the active dialog, if any, with the given one.
	 */
	public void showDialog(final DialogFragment dialog) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		final DialogFragment activeDialog = getActiveDialog();
		// Removal and addition go in one transaction, so two managed dialogs are never added at
		// the same time.
		if (activeDialog != null) transaction.remove(activeDialog);
		commit(transaction.add(dialog, DIALOG_TAG));
	}

	/**
	 * The dialog showing now, or null. A dismissed dialog kept on the back stack is not active.
	 */
	public DialogFragment getActiveDialog() {
		final Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
		// A fragment removed in a back-stack transaction can still be found by its tag while not
		// being added, so isAdded decides whether it counts as active.
		return fragment != null && fragment.isAdded() ? (DialogFragment) fragment : null;
	}

	/**
	 * Dismisses the active dialog; with addToBackStack, popping the entry backStackTag shows it
	 * again.
	 */
	public void dismissDialog(final boolean addToBackStack, final String backStackTag) {
		final DialogFragment activeDialog = getActiveDialog();
		if (activeDialog == null) return;
		final FragmentTransaction transaction = fragmentManager.beginTransaction().remove(activeDialog);
		// With a back-stack entry, popping it reverses the removal and the dialog is added again.
		if (addToBackStack) transaction.addToBackStack(backStackTag);
		commit(transaction);
	}

	public FragmentManager.BackStackEntry findBackStackEntryByTag(final String tag) {
		// Searches from the newest entry down, so when several entries share a tag the most recent
		// one is returned.
		for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
			final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
			if (tag.equals(entry.getName())) return entry;
		}
		return null;
	}

	public void saveBackStack(final Bundle outState) {
		outState.putInt(KEY_BACK_STACK_ENTRY_COUNT, fragmentManager.getBackStackEntryCount());
	}

	/**
	 * Pops the entries added since saveBackStack wrote the given state. Popping shows their
	 * dismissed dialogs again; dismissOptDialog takes them away.
	 */
	public void restoreBackStack(final Bundle savedState) {
		// A bundle without the key yields 0, which pops the whole back stack.
		final int entryCount = savedState.getInt(KEY_BACK_STACK_ENTRY_COUNT);
		// Pops one entry at a time until the saved depth is reached. For example, a saved count of
		// 2 with 4 entries now pops the two newest.
		while (fragmentManager.getBackStackEntryCount() > entryCount) {
			fragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * Dismisses whatever dialog is showing, if any, without touching the back stack.
	 */
	public void dismissOptDialog() {
		DialogFragment activeDialog;
		// Repeats until no added fragment carries the tag, since removing one can leave another
		// with the same tag; each pass commits and executes its removal before looking again.
		while ((activeDialog = getActiveDialog()) != null) {
			commit(fragmentManager.beginTransaction().remove(activeDialog));
		}
	}

	private void commit(final FragmentTransaction transaction) {
		// Task callbacks may show a dialog after the activity saved its state.
		transaction.commitAllowingStateLoss();
		// Runs the transaction now instead of on a later main-thread pass, so callers and the next
		// getActiveDialog see the change.
		fragmentManager.executePendingTransactions();
	}
}
