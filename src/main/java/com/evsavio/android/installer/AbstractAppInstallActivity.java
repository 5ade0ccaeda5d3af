/*
 * Runs an install flow for one app package as a chain of steps, each finishing on the main thread
 * before starting the next. It fetches a permission list over HTTP and shows it for acceptance,
 * loads device accounts, picks one (automatically or through a dialog), and then fetches an auth
 * token for it. The permission flags, the selected account, the token and a bundle of dialog
 * back-stack snapshots are saved across recreation, and postCreate resumes at the furthest step
 * reached. A broadcast receiver, registered only while resumed, and a check in onPostCreate end
 * the activity once the package is found installed. Nested dialog fragments report errors and
 * offer retry, refresh or finish.
 */
package com.evsavio.android.installer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evsavio.android.R;
import com.evsavio.android.app.DialogManager;
import com.evsavio.android.app.FragmentActivityWithTasks;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.http.HttpClientFactory;
import com.evsavio.android.util.AsyncTask;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.BasicResponseHandler;

public abstract class AbstractAppInstallActivity extends FragmentActivityWithTasks implements AppInstallBroadcastReceiver.AppInstallSubscriber {
	/**
	 * Keys into restorePoints; each names the dialog back stack saved when that step began, so a
	 * recreated activity can rebuild it before re-running the step.
	 */
	protected static final String RESTORE_POINT_ACCOUNT_SELECTED = "account_selected";
	protected static final String RESTORE_POINT_AUTH_TOKEN_RETRIEVED = "auth_token_retrieved";
	public static final String GOOGLE_PLAY_AUTH_TOKEN_TYPE = "googleplay";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	protected static final String SELECT_ACCOUNT_DIALOG_TAG = "select_account";

	public static final String EXTRA_REDEMPTION_URL = "com.evsavio.android.installer.RedemptionUrl";

	/**
	 * Set once by the subclass constructor; when true, lifecycle and flow steps are written to the
	 * debug log.
	 */
	protected final boolean debug;
	/**
	 * Read from EXTRA_REDEMPTION_URL in onCreate and null when the extra is absent; nothing here
	 * reads it again.
	 */
	protected String redemptionUrl;
	/**
	 * Written in onCreate on the main thread and read by the install check; volatile so a value
	 * written there is visible to other threads.
	 */
	protected volatile String appPackageName;
	private AppInstallBroadcastReceiver appInstallReceiver;
	protected DialogManager dialogManager;
	protected ResourceIdentifierResolver resourceIdResolver;
	/**
	 * Volatile because shutdownHttpClient clears it from the background thread started in
	 * onDestroy while the main thread may still read it.
	 */
	protected volatile HttpClient httpClient;
	protected Account selectedAccount;
	protected String authToken;
	/**
	 * Set only after the permissions activity starts; together with permissionsAccepted it stops
	 * postCreate from fetching the list a second time.
	 */
	private boolean permissionsDisplayed;
	private boolean permissionsAccepted;
	/**
	 * Bundle of bundles keyed by restore point name, each holding a DialogManager back-stack
	 * snapshot; created lazily by createRestorePoint and saved with the instance state.
	 */
	private Bundle restorePoints;

	protected AbstractAppInstallActivity(final boolean debug) {
		this.debug = debug;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Uri data = intent.getData();

		// A missing data URI selects a fixed default package instead of finishing.
		if (data == null) {
			// Without intent data, the storefront app is installed
			appPackageName = "com.evsavio.android.storefront";
		} else {
			// Only data of the form package:[packagename] is supported
			final String dataScheme = data.getScheme();
			// Only the scheme is checked; for a URI such as package:com.example.app the
			// scheme-specific part gives com.example.app as the package name.
			if (!dataScheme.equals("package")) {
				Log.e("AbstractAppInstallActivity", "Unsupported intent data scheme [" + dataScheme + "]");
				finish();
				// Returning here skips creating the receiver, dialog manager and resolver, so no
				// other field set below exists once this path is taken.
				return;
			}
			appPackageName = data.getSchemeSpecificPart();
		}

		redemptionUrl = intent.getStringExtra(EXTRA_REDEMPTION_URL);
		// The receiver is bound to the package chosen above, so appPackageName must be settled
		// before this line.
		appInstallReceiver = new AppInstallBroadcastReceiver(this, appPackageName);
		dialogManager = new DialogManager(getSupportFragmentManager());
		resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(this);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Keys that onSaveInstanceState skipped because they were false or null read back as false
		// or null here, which is the same as never having reached that step.
		permissionsDisplayed = savedInstanceState.getBoolean("permissionsDisplayed");
		permissionsAccepted = savedInstanceState.getBoolean("permissionsAccepted");
		selectedAccount = savedInstanceState.getParcelable("selectedAccount");
		authToken = savedInstanceState.getString("authToken");
		restorePoints = savedInstanceState.getBundle("restorePoints");
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// If the package is already present, no step of the flow starts and onInstallComplete ends
		// the activity.
		if (isAppInstalled()) {
			onInstallComplete();
		} else {
			postCreate(savedInstanceState);
		}
	}
	
	/**
	 * Resumes at the furthest step reached, checked from last to first: token, then account, then
	 * accepted permissions, then a first permissions fetch. For example, recreated after an
	 * account was chosen but before a token came back, selectedAccount is set and authToken is
	 * null, so the back stack saved at account selection is restored and the token fetch starts
	 * again. If the permissions were shown but not yet accepted, nothing runs, since the
	 * permissions activity is still answering.
	 */
	protected void postCreate(final Bundle savedInstanceState) {
		if (authToken != null) {
			restoreToPoint(RESTORE_POINT_AUTH_TOKEN_RETRIEVED);
			onAuthTokenRetrieved(authToken);
		} else if (selectedAccount != null) {
			restoreToPoint(RESTORE_POINT_ACCOUNT_SELECTED);
			onAccountSelected(selectedAccount);
		} else if (permissionsAccepted) {
			loadAccounts();
		} else if (!permissionsDisplayed) {
			fetchAppPermissions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume and unregistered on pause, so broadcasts arrive only while the
		// activity is in the foreground.
		registerReceiver(appInstallReceiver, AppInstallBroadcastReceiver.INTENT_FILTER);
		// Checks at once because an install may have finished while the receiver was unregistered.
		notifyAppInstalled();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(appInstallReceiver);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only true flags and non-null values are written; absent keys restore as false or null.
		if (permissionsDisplayed) outState.putBoolean("permissionsDisplayed", permissionsDisplayed);
		if (permissionsAccepted) outState.putBoolean("permissionsAccepted", permissionsAccepted);
		if (selectedAccount != null) outState.putParcelable("selectedAccount", selectedAccount);
		if (authToken != null) outState.putString("authToken", authToken);
		if (restorePoints != null) outState.putBundle("restorePoints", restorePoints);
	}

	@Override
	protected void onDestroy() {
		if (debug) Log.d("AbstractAppInstallActivity", "onDestroy");
		super.onDestroy();

		// Cleanup runs on a new thread; shutdownHttpClient then sees a non-main thread and shuts
		// the connection manager down directly.
		new Thread() {
			@Override
			public void run() {
				AbstractAppInstallActivity.this.destroy();
			}
		}.start();
	}

	@Override
	public void destroy() {
		shutdownHttpClient();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 is the one used by showAcceptPermissions; any other result is ignored,
		// and a rejected or cancelled permissions screen ends the activity.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) onPermissionsAccepted();
			else finish();
		}
	}
	
	/**
	 * Snapshots the current dialog back stack under the key, replacing any earlier snapshot with
	 * that key.
	 */
	protected void createRestorePoint(final String key) {
		if (restorePoints == null) restorePoints = new Bundle();
		final Bundle restorePoint = new Bundle();
		dialogManager.saveBackStack(restorePoint);
		restorePoints.putBundle(key, restorePoint);
	}
	
	/**
	 * Requires that createRestorePoint has run at least once, otherwise it throws
	 * IllegalStateException; removing a key that is absent is harmless.
	 */
	protected void deleteRestorePoint(final String key) {
		if (restorePoints == null) throw new IllegalStateException("restorePoints cannot be null");
		restorePoints.remove(key);
	}
	
	/**
	 * Rebuilds the dialog back stack saved under the key and then calls dismissOptDialog on the
	 * dialog manager.
	 */
	protected void restoreToPoint(final String key) {
		final Bundle restorePoint = restorePoints.getBundle(key);
		dialogManager.restoreBackStack(restorePoint);
		dialogManager.dismissOptDialog();
	}

	private boolean isAppInstalled() {
		return ContextUtils.appIsInstalled(this, appPackageName);
	}

	@Override
	public void notifyAppInstalled() {
		if (isAppInstalled()) onInstallComplete();
	}

	/**
	 * Shows one progress dialog for the current step; when cancelableTask is non-null, cancelling
	 * the dialog cancels that task with interruption allowed.
	 */
	protected void showProgressDialog(final int resourceId, final AsyncTask<?> cancelableTask) {
		final String message = getString(resourceId);
		final Runnable onCancelCallback = cancelableTask == null
				? null
				: new Runnable() {
					@Override
					public void run() {
						cancelableTask.cancel(true);
					}
				};

		final DialogFragment currentDialog = dialogManager.getActiveDialog();
		// An open progress dialog is reused and only gets a new message and cancel callback, so
		// moving from one step to the next does not stack a second spinner.
		if (!(currentDialog instanceof ProgressDialogFragment)) {
			final DialogFragment progressDialog = ProgressDialogFragment.newInstance(message, onCancelCallback);
			dialogManager.showDialog(progressDialog);
		} else {
			final ProgressDialogFragment progressDialog = (ProgressDialogFragment) currentDialog;
			progressDialog.setMessage(message);
			progressDialog.setOnCancelCallback(onCancelCallback);
		}
	}

	/**
	 * Requests a comma-separated permission list from the installer server, then opens the accept
	 * screen on success or an error dialog on failure.
	 */
	private void fetchAppPermissions() {
		// Must run before the task, whose invoke reads httpClient and relies on its default host
		// for the relative path.
		initializeHttpClient();
		final AsyncTask<String[]> permissionsTask = getTaskManager().executeTask(
			new AsyncTask.Delegate<String[]>(true) {
				@Override
				public String[] invoke() throws Throwable {
					return loadPermissions();
				}
				@Override
				public void onSuccess(final String[] permissions) {
					showPermissions(permissions);
				}
				String[] loadPermissions() throws Throwable {
					final HttpGet permissionsInfoGet = new HttpGet("/android-app-permissions.txt");
					// BasicResponseHandler returns the body as a string and throws for a status of
					// 300 or higher, which reaches onError.
					final String permissionsInfo = httpClient.execute(permissionsInfoGet, new BasicResponseHandler());
					// Splits on commas and trims the spaces around them: a body of "a , b,c" gives
					// ["a", "b", "c"].
					return permissionsInfo.split("\\s*,\\s*");
				}
				void showPermissions(final String[] permissions) {
					showAcceptPermissions(permissions);
				}
				@Override
				public void onError(final Throwable error) {
					showPermissionsError(error);
				}
			}
		);
		// The progress dialog is shown after the task is started; cancelling it cancels that task.
		showProgressDialog(resourceIdResolver.resolveString(
			"pc_installer_progress_dialog_retrieving_app_info_message",
			R.string.pc_installer_progress_dialog_retrieving_app_info_message
		), permissionsTask);
	}
	
	/**
	 * Starts the accept screen for result with request code 1, which onActivityResult matches.
	 */
	private void showAcceptPermissions(final String[] permissions) {
		final Intent intent = new Intent(this, AcceptPermissionsActivity.class);
		intent.putExtra(AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES, permissions);
		try {
			startActivityForResult(intent, 1);
			// Set only once the launch succeeded; if no activity handles the intent, the flag
			// stays false and the activity finishes.
			permissionsDisplayed = true;
		} catch (final ActivityNotFoundException e) {
			Log.e("AbstractAppInstallActivity", "Unable to launch permissions activity", e);
			finish();
		}
	}

	private void showPermissionsError(final Throwable error) {
		Log.e("AbstractAppInstallActivity", "Error retrieving permissions", error);
		dialogManager.showDialog(ErrorRetrievingPermissionsDialog.newInstance());
	}

	/**
	 * Records acceptance before loading accounts, so a recreation during loading resumes at
	 * loadAccounts in postCreate.
	 */
	private void onPermissionsAccepted() {
		permissionsAccepted = true;
		loadAccounts();
	}

	/**
	 * Queries accounts of GOOGLE_ACCOUNT_TYPE that have the requested feature and passes them to
	 * onAccountsLoaded; failures show a dialog offering retry or finish.
	 */
	protected void loadAccounts() {
		final AsyncTask<Account[]> loadAccountsTask = getTaskManager().executeTask(
			new AsyncTask.Delegate<Account[]>(true) {
				@Override
				public Account[] invoke() throws Throwable {
					return fetchAccounts();
				}
				@Override
				public void onSuccess(final Account[] accounts) {
					handleAccounts(accounts);
				}
				Account[] fetchAccounts() throws Throwable {
					final AccountManager acctMgr = getAccountManager();
					// Both callback and handler are null, so the result is taken only through the
					// future below.
					final AccountManagerFuture<Account[]> futureAccts = acctMgr.getAccountsByTypeAndFeatures(GOOGLE_ACCOUNT_TYPE, new String[]{"service_android"}, null, null);
					// getResult blocks until the account query finishes and throws on failure,
					// which reaches onError.
					return futureAccts.getResult();
				}
				void handleAccounts(final Account[] accounts) {
					onAccountsLoaded(accounts);
				}
				@Override
				public void onError(final Throwable error) {
					showAccountsError(error);
				}
			}
		);
		showProgressDialog(resourceIdResolver.resolveString(
			"pc_installer_progress_dialog_loading_account_information_message",
			R.string.pc_installer_progress_dialog_loading_account_information_message
		), loadAccountsTask);
	}

	/**
	 * With one account the choice is made without a dialog; with none a prompt ends the flow; with
	 * two or more a sorted selection list appears.
	 */
	private void onAccountsLoaded(final Account[] accounts) {
		final int numAccounts = accounts.length;
		if (numAccounts == 1) {
			onAccountSelected(accounts[0]);
		} else if (numAccounts == 0) {
			dialogManager.showDialog(NoAccountsDialog.newInstance());
		} else {
			dialogManager.showDialog(SelectAccountDialog.newInstance(accounts));
		}
	}

	private void showAccountsError(final Throwable error) {
		Log.e("AbstractAppInstallActivity", "Error retrieving account information", error);
		dialogManager.showDialog(ErrorLoadingAccountsDialog.newInstance());
	}

	/**
	 * Saves the current dialog back stack before recording the account and showing the signing-in
	 * progress, then fetches a token of GOOGLE_PLAY_AUTH_TOKEN_TYPE for it. It is also the retry
	 * path of ErrorRetrievingAuthTokenDialog and the resume path of postCreate.
	 */
	protected void onAccountSelected(final Account account) {
		if (debug) Log.d("AbstractAppInstallActivity", "Account [" + account.name + "] selected");

		createRestorePoint(RESTORE_POINT_ACCOUNT_SELECTED);
		
		selectedAccount = account;
		
		final AsyncTask<String> fetchAuthTokenTask = getTaskManager().executeTask(
			new AsyncTask.Delegate<String>(true) {
				@Override
				public String invoke() throws Throwable {
					return fetchAuthToken();
				}
				@Override
				public void onSuccess(final String token) {
					handleAuthToken(token);
				}
				String fetchAuthToken() throws Throwable {
					final AccountManager accountManager = getAccountManager();
					// Passing the activity lets the account manager start any sign-in or consent
					// screen it needs from this activity.
					final AccountManagerFuture<Bundle> futureTokenResp = accountManager.getAuthToken(
						account,
						GOOGLE_PLAY_AUTH_TOKEN_TYPE,
						null,
						AbstractAppInstallActivity.this,
						null,
						null);
					final Bundle tokenRespBundle = futureTokenResp.getResult();
					// Returns the token string from the result bundle; it is null if the bundle
					// holds no token.
					return tokenRespBundle.getString(AccountManager.KEY_AUTHTOKEN);
				}
				void handleAuthToken(final String token) {
					onAuthTokenRetrieved(token);
				}
				@Override
				public void onError(final Throwable error) {
					showAuthTokenError(error);
				}
			}
		);
		showProgressDialog(resourceIdResolver.resolveString(
			"pc_installer_progress_dialog_signing_in_message",
			R.string.pc_installer_progress_dialog_signing_in_message
		), fetchAuthTokenTask);
	}
	
	/**
	 * Clears the account and token and both restore points, then pops the back stack down to and
	 * including the entry tagged SELECT_ACCOUNT_DIALOG_TAG. Both deleteRestorePoint calls throw if
	 * no restore point was ever created.
	 */
	protected void onAccountUnselected() {
		selectedAccount = null;
		authToken = null;
		deleteRestorePoint(RESTORE_POINT_ACCOUNT_SELECTED);
		deleteRestorePoint(RESTORE_POINT_AUTH_TOKEN_RETRIEVED);
		
		getSupportFragmentManager().popBackStack(SELECT_ACCOUNT_DIALOG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Saves the back stack and stores the token; the flow here goes no further. When postCreate
	 * calls it after a restore, the snapshot under the same key is replaced.
	 */
	protected void onAuthTokenRetrieved(final String authToken) {
		if (debug) Log.d("AbstractAppInstallActivity", "Retrieved auth token");

		createRestorePoint(RESTORE_POINT_AUTH_TOKEN_RETRIEVED);
		
		this.authToken = authToken; 
	}

	private void showAuthTokenError(final Throwable error) {
		Log.e("AbstractAppInstallActivity", "Error retrieving authentication token", error);
		dialogManager.showDialog(ErrorRetrievingAuthTokenDialog.newInstance());
	}

	protected void onInstallComplete() {
		finish();
	}
	
	/**
	 * Base for the nested dialogs: subclasses build the dialog in createDialog, and every dialog
	 * ignores touches outside its window.
	 */
	protected static abstract class DefaultDialog extends DialogFragment {
		public DefaultDialog() {}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			final Dialog dialog = createDialog(savedInstanceState);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		protected abstract Dialog createDialog(final Bundle savedInstanceState);
	}

	/**
	 * Adds setCancelable(false), so the back key cannot dismiss the prompt and the user must press
	 * one of its buttons.
	 */
	protected static abstract class PromptDialog extends DefaultDialog {
		public PromptDialog() {
			super();
			setCancelable(false);
		}
	}

	/**
	 * Fails early with a clear message if the account service is unavailable, rather than failing
	 * later on a null.
	 */
	protected AccountManager getAccountManager() {
		final AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		if (accountManager == null) throw new NullPointerException("AccountManager unavailable");
		return accountManager;
	}

	/**
	 * Creates the client once and keeps it across retries of the permissions fetch; a relative
	 * request such as the permissions path resolves against DEFAULT_HOST.
	 */
	protected void initializeHttpClient() {
		if (httpClient == null) {
			httpClient = HttpClientFactory.createSingleConnectionClient();
			// Relative requests go to the installer's web server that the settings name.
			httpClient.getParams().setParameter(ClientPNames.DEFAULT_HOST, HttpHost.create(AndroidMarketSession.getSetting(this, "installer_server")));
		}
	}

	/**
	 * Clears the field before shutting down, so later callers see null. On the main thread the
	 * connection-manager shutdown moves to a new thread; elsewhere it runs inline. The captured
	 * local keeps the client reachable after the field is cleared.
	 */
	protected void shutdownHttpClient() {
		final HttpClient client = httpClient;
		if (client != null) {
			httpClient = null;
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				new Thread() {
					@Override
					public void run() {
						client.getConnectionManager().shutdown();
					}
				}.start();
			} else {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Progress dialog whose message survives recreation through the arguments and saved state; the
	 * cancel callback is held only in a field.
	 */
	protected static class ProgressDialogFragment extends DefaultDialog {
		private String message;
		private Runnable onCancelCallback;

		public static ProgressDialogFragment newInstance(final String message) {
			return newInstance(message, null);
		}

		public static ProgressDialogFragment newInstance(final String message, final Runnable onCancelCallback) {
			final ProgressDialogFragment fragment = new ProgressDialogFragment();
			final Bundle args = new Bundle();
			args.putString("message", message);
			fragment.setArguments(args);
			// The callback is not put into the arguments bundle, so a recreated fragment starts
			// with none until setOnCancelCallback is called.
			if (onCancelCallback != null) fragment.setOnCancelCallback(onCancelCallback);
			return fragment;
		}

		public ProgressDialogFragment() {}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Saved state wins over the arguments, so a message changed by setMessage survives
			// recreation.
			final Bundle bundleWithMsg = savedInstanceState == null ? getArguments() : savedInstanceState;
			message = bundleWithMsg.getString("message");
		}

		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString("message", message);
		}

		@Override
		protected Dialog createDialog(final Bundle savedInstanceState) {
			return ProgressDialog.show(getActivity(), null, message);
		}

		@Override
		public void onCancel(final DialogInterface dialogInterface) {
			// Runs the cancel callback if one is set, which in showProgressDialog cancels the
			// running task.
			if (onCancelCallback != null) onCancelCallback.run();
		}

		@Override
		public ProgressDialog getDialog() {
			return (ProgressDialog) super.getDialog();
		}

		/**
		 * Updates the stored message for the next save as well as the visible dialog; getDialog
		 * must already return the created dialog.
		 */
		public void setMessage(final String message) {
			this.message = message;
			getDialog().setMessage(message);
		}

		public void setOnCancelCallback(final Runnable onCancelCallback) {
			this.onCancelCallback = onCancelCallback;
		}
	}

	/**
	 * Base for list dialogs over Parcelable items: items come from the arguments, each row shows
	 * the name at the same index, and a click dismisses the dialog before calling the listener
	 * with that index.
	 */
	protected static abstract class SelectDialog<Item extends Parcelable> extends DefaultDialog {
		protected Item[] items;

		/**
		 * Builds the dialog by reflection, so each subclass needs a public no-argument
		 * constructor; any failure is rethrown wrapped in a RuntimeException.
		 */
		protected static <I extends Parcelable, D extends SelectDialog<I>> D newInstance(final Class<D> clazz, final I[] items) {
			final D dialog;
			try {
				dialog = clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			final Bundle args = new Bundle();
			args.putParcelableArray("items", items);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final Bundle arguments = getArguments();
			items = (Item[]) arguments.getParcelableArray("items");
			if (items == null) throw new NullPointerException("items array cannot be null");
			// A null or empty array is rejected here, and the non-empty check also lets the next
			// step read items[0] for the element class.
			if (items.length < 1) throw new IllegalArgumentException("items array must contain at least one element");
			// Arguments read back from a parcel hold a plain Parcelable[], so the items are copied
			// into an array of their own class, the type that subclasses read them as.
			items = Arrays.copyOf(items, items.length, (Class<? extends Item[]>) Array.newInstance(items[0].getClass(), 0).getClass());
		}

		/**
		 * Returns a builder holding only the list view, so subclasses can still add a title and
		 * buttons before creating the dialog.
		 */
		protected AlertDialog.Builder createDialogBuilder() {
			final ListView listView = createItemsView();
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			final ItemClickListener listener = createItemClickListener();

			final ListAdapter itemAdapter = new ArrayAdapter<String>(
				activity,
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
				getItemNames());
			listView.setAdapter(itemAdapter);
			// List positions match item indices because the adapter is filled from getItemNames in
			// item order.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View cell, final int position, final long id) {
					// Dismissal through the dialog manager uses the subclass back-stack tag and
					// happens before the listener runs, so a dialog the listener opens is not
					// closed with this one.
					activity.dialogManager.dismissDialog(true, getBackStackTag());
					if (listener != null) listener.onClick(position);
				}
			});
			return new AlertDialog.Builder(activity).setView(listView);
		}
		
		protected ListView createItemsView() {
			return new ListView(getActivity());
		}
		
		protected ItemClickListener createItemClickListener() {
			return null;
		}

		protected abstract String[] getItemNames();
		protected abstract String getBackStackTag();
		
		protected static interface ItemClickListener {
			void onClick(int position);
		}
	}

	/**
	 * Lists accounts by name; picking one calls onAccountSelected and the neutral button reloads
	 * the list.
	 */
	protected static class SelectAccountDialog extends SelectDialog<Account> {
		protected static SelectAccountDialog newInstance(final Account[] accounts) {
			// Sorts the caller's array in place before it is stored in the arguments.
			sortByName(accounts);
			return newInstance(SelectAccountDialog.class, accounts);
		}

		public SelectAccountDialog() {}

		@Override
		public Dialog createDialog(final Bundle savedInstanceState) {
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(activity);

			final AlertDialog.Builder dialogBuilder = createDialogBuilder();
			dialogBuilder.setTitle(
				idResolver.resolveString(
					"pc_installer_select_account_dialog_title",
					R.string.pc_installer_select_account_dialog_title)
				);
			// The refresh button starts loadAccounts again, which shows a new list, auto-selects
			// or reports no accounts as the new count requires.
			dialogBuilder.setNeutralButton(
				idResolver.resolveString(
					"pc_installer_select_account_dialog_refresh_button",
					R.string.pc_installer_select_account_dialog_refresh_button
				),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						activity.loadAccounts();
					}
				}
			);
			return dialogBuilder.create();
		}

		@Override
		protected String getBackStackTag() {
			return SELECT_ACCOUNT_DIALOG_TAG;
		}

		@Override
		protected String[] getItemNames() {
			final int numItems = items.length;
			final String[] accountNames = new String[numItems];
			for (int i = 0; i < numItems; i++) {
				accountNames[i] = items[i].name;
			}
			return accountNames;
		}

		/**
		 * String.compareTo is case-sensitive, so names sort by character code: Zed comes before
		 * alpha, and alpha before beta.
		 */
		private static void sortByName(final Account[] accounts) {
			Arrays.sort(accounts, new Comparator<Account>() {
				@Override
				public int compare(final Account lhs, final Account rhs) {
					return lhs.name.compareTo(rhs.name);
				}
			});
		}

		/**
		 * Captures the activity when the dialog is built and passes the item at the clicked
		 * position to onAccountSelected.
		 */
		@Override
		protected ItemClickListener createItemClickListener() {
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			return new ItemClickListener() {
				@Override
				public void onClick(final int position) {
					activity.onAccountSelected(items[position]);
				}
			};
		}
	}

	/**
	 * Shown when no account matches; its only button finishes the activity.
	 */
	protected static class NoAccountsDialog extends PromptDialog {
		public static NoAccountsDialog newInstance() {
			return new NoAccountsDialog();
		}

		public NoAccountsDialog() {}

		@Override
		public Dialog createDialog(final Bundle savedInstanceState) {
			final Activity activity = getActivity();
			final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			return new AlertDialog.Builder(activity)
				.setTitle(
					idResolver.resolveString(
						"pc_installer_no_accounts_dialog_title",
						R.string.pc_installer_no_accounts_dialog_title
					)
				)
				.setMessage(
					idResolver.resolveString(
						"pc_installer_no_accounts_dialog_message",
						R.string.pc_installer_no_accounts_dialog_message
					)
				)
				.setNeutralButton(
					idResolver.resolveString(
						"pc_installer_no_accounts_dialog_ok_button",
						R.string.pc_installer_no_accounts_dialog_ok_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.finish();
						}
					}
				)
				.create();
		}
	}

	/**
	 * Shown when the account query fails; retry calls loadAccounts again and cancel finishes the
	 * activity.
	 */
	protected static class ErrorLoadingAccountsDialog extends PromptDialog {
		public static ErrorLoadingAccountsDialog newInstance() {
			return new ErrorLoadingAccountsDialog();
		}

		public ErrorLoadingAccountsDialog() {}

		@Override
		public Dialog createDialog(final Bundle savedInstanceState) {
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(activity);

			return new AlertDialog.Builder(activity)
				.setTitle(
					idResolver.resolveString(
						"pc_installer_error_loading_accounts_dialog_title",
						R.string.pc_installer_error_loading_accounts_dialog_title
					)
				)
				.setMessage(
					idResolver.resolveString(
						"pc_installer_error_loading_accounts_dialog_message",
						R.string.pc_installer_error_loading_accounts_dialog_message
					)
				)
				.setPositiveButton(
					idResolver.resolveString(
						"pc_installer_error_loading_accounts_dialog_retry_button",
						R.string.pc_installer_error_loading_accounts_dialog_retry_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.loadAccounts();
						}
					}
				)
				.setNegativeButton(
					idResolver.resolveString(
						"pc_installer_error_loading_accounts_dialog_cancel_button",
						R.string.pc_installer_error_loading_accounts_dialog_cancel_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.finish();
						}
					}
				)
				.create();
		}
	}

	/**
	 * Shown when the token fetch fails.
	 */
	protected static class ErrorRetrievingAuthTokenDialog extends PromptDialog {
		public static ErrorRetrievingAuthTokenDialog newInstance() {
			return new ErrorRetrievingAuthTokenDialog();
		}

		public ErrorRetrievingAuthTokenDialog() {}

		@Override
		public Dialog createDialog(final Bundle savedInstanceState) {
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			return new AlertDialog.Builder(activity)
				.setTitle(
					idResolver.resolveString(
						"pc_installer_error_retrieving_auth_token_dialog_title",
						R.string.pc_installer_error_retrieving_auth_token_dialog_title
					)
				)
				.setMessage(
					idResolver.resolveString(
						"pc_installer_error_retrieving_auth_token_dialog_message",
						R.string.pc_installer_error_retrieving_auth_token_dialog_message
					)
				)
				.setPositiveButton(
					idResolver.resolveString(
						"pc_installer_error_retrieving_auth_token_dialog_retry_button",
						R.string.pc_installer_error_retrieving_auth_token_dialog_retry_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Retry reuses the account already stored on the activity, and
							// onAccountSelected saves a new restore point before fetching again.
							activity.onAccountSelected(activity.selectedAccount);
						}
					}
				)
				.setNegativeButton(
					idResolver.resolveString(
						"pc_installer_error_retrieving_auth_token_dialog_cancel_button",
						R.string.pc_installer_error_retrieving_auth_token_dialog_cancel_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.finish();
						}
					}
				)
				.create();
		}
	}

	/**
	 * Shown when the permission list cannot be fetched; retry calls fetchAppPermissions again,
	 * which reuses the existing HTTP client, and cancel finishes the activity.
	 */
	protected static class ErrorRetrievingPermissionsDialog extends PromptDialog {
		public static ErrorRetrievingPermissionsDialog newInstance() {
			return new ErrorRetrievingPermissionsDialog();
		}

		public ErrorRetrievingPermissionsDialog() {}

		@Override
		public Dialog createDialog(final Bundle savedInstanceState) {
			final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
			final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			return new AlertDialog.Builder(activity)
				.setTitle(
					idResolver.resolveString(
						"pc_installer_error_retrieving_permissions_dialog_title",
						R.string.pc_installer_error_retrieving_permissions_dialog_title
					)
				)
				.setMessage(
					idResolver.resolveString(
						"pc_installer_error_retrieving_permissions_dialog_message",
						R.string.pc_installer_error_retrieving_permissions_dialog_message
					)
				)
				.setPositiveButton(
					idResolver.resolveString(
						"pc_installer_error_retrieving_permissions_dialog_retry_button",
						R.string.pc_installer_error_retrieving_permissions_dialog_retry_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.fetchAppPermissions();
						}
					}
				)
				.setNegativeButton(
					idResolver.resolveString(
						"pc_installer_error_retrieving_permissions_dialog_cancel_button",
						R.string.pc_installer_error_retrieving_permissions_dialog_cancel_button
					),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							activity.finish();
						}
					}
				)
				.create();
		}
	}
}
