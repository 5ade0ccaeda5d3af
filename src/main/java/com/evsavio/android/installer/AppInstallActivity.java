/*
 * Drives the install of one app package, either onto a device registered to a signed-in account or
 * by handing off to the market app. When the automatic-install extra is false, postCreate opens
 * the package's market page and shows an installing progress dialog. Otherwise the base class's
 * flow runs and its callbacks continue here. onAuthTokenRetrieved opens a market session in the
 * background, onMarketSessionInitialized picks or asks for a device, checkInstallPermitted checks
 * compatibility, and initiateInstall sends the remote install request. The prompt dialogs loop
 * back into these steps or finish the activity, and the chosen device and install flags are kept
 * across recreation in the saved instance state.
 */
package com.evsavio.android.installer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.util.AsyncTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class AppInstallActivity extends AbstractAppInstallActivity {
	/**
	 * Read in onCreate as a boolean extra. It selects between the market-page path and the account
	 * and device flow, and it gates storing the selections in onInstallComplete.
	 */
	public static final String EXTRA_INSTALL_AUTOMATICALLY = "com.evsavio.android.installer.InstallAutomically";
	/**
	 * A Bundle the caller may supply. onInstallComplete copies it into the result intent, so the
	 * caller gets back whatever it sent with the request.
	 */
	public static final String EXTRA_RESULT_PAYLOAD = "com.evsavio.android.installer.ResultPayload";
	
	private static final String TAG = "AppInstallActivity";
	/**
	 * Back stack tags that IncompatibleDeviceDialog and NoDevicesDialog look up to decide whether
	 * a step can be taken back. SelectDeviceDialog reports the device tag through getBackStackTag.
	 */
	private static final String BACKSTACK_SELECT_ACCOUNT = "select_account";
	private static final String BACKSTACK_SELECT_DEVICE = "select_device";
	/**
	 * Preference keys written by onInstallComplete.
	 */
	private static final String PREF_ACCOUNT_NAME = "account.name";
	private static final String PREF_DEVICE_ID = "deviceId";
	/**
	 * Instance-state keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String KEY_SELECTED_DEVICE_ID = "selectedDeviceId";
	private static final String KEY_INITIATING_INSTALL = "initiatingInstall";
	private static final String KEY_INSTALL_INITIATED = "installInitiated";

	private boolean installAutomatically;
	/**
	 * Device chosen by the user or picked automatically. checkInstallPermitted sets it,
	 * onAccountUnselected and onDeviceUnselected clear it, and onMarketSessionInitialized reuses
	 * it after recreation to skip the device list.
	 */
	private String selectedDeviceId;
	/**
	 * Set after the first closed session for the current account, so a second one shows
	 * ErrorSigningInDialog instead of signing in again. onAccountUnselected resets it.
	 */
	private boolean retryAttempted;
	/**
	 * Set when an install request starts and kept in the saved instance state.
	 */
	private boolean initiatingInstall;
	/**
	 * Set by showInstallingProgress. Once true, postCreate after recreation only shows the
	 * installing progress, and onInstallComplete may store the selections.
	 */
	private boolean installInitiated;
	/**
	 * A new session is made for each auth token in onAuthTokenRetrieved, and destroy closes the
	 * current one.
	 */
	private AndroidMarketSession marketSession;
	
	public AppInstallActivity() {
		super(false);
	}
	
	/**
	 * With no extras, installAutomatically stays false and the activity takes the market-page
	 * path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			installAutomatically = extras.getBoolean(EXTRA_INSTALL_AUTOMATICALLY);
		}
		if(debug) {
			Log.d(TAG, "onCreate with state [" + savedInstanceState + "] installAutomatically [" + installAutomatically + "] appPackageName [" + appPackageName + "]");
		}
	}
	
	/**
	 * Bundle.getString and getBoolean return null and false for missing keys. These match the
	 * unset values that onSaveInstanceState leaves out, so an absent key restores the default
	 * state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedDeviceId = savedInstanceState.getString(KEY_SELECTED_DEVICE_ID);
		initiatingInstall = savedInstanceState.getBoolean(KEY_INITIATING_INSTALL);
		installInitiated = savedInstanceState.getBoolean(KEY_INSTALL_INITIATED);
	}
	
	/**
	 * Example: with installAutomatically true and installInitiated restored as true, the install
	 * request was already accepted before recreation. Only the waiting dialog is shown, and
	 * sign-in does not start again.
	 */
	@Override
	protected void postCreate(Bundle savedInstanceState) {
		if(!installAutomatically) {
			openMarketPage();
		} else {
			if(installInitiated) {
				showInstallingProgress();
			} else {
				super.postCreate(savedInstanceState);
			}
		}
	}

	/**
	 * Only values that differ from their defaults are written. Restoring treats missing keys as
	 * the defaults.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(selectedDeviceId != null) {
			outState.putString(KEY_SELECTED_DEVICE_ID, selectedDeviceId);
		}
		if(initiatingInstall) {
			outState.putBoolean(KEY_INITIATING_INSTALL, initiatingInstall);
		}
		if(installInitiated) {
			outState.putBoolean(KEY_INSTALL_INITIATED, installInitiated);
		}
	}
	
	/**
	 * The session stays null when no auth token was ever retrieved, and then nothing is closed.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if(marketSession != null) {
			marketSession.close();
		}
	}
	
	/**
	 * On success the activity stays open behind the installing progress dialog. If no app handles
	 * market: URIs, the failure is logged and the activity finishes without calling setResult.
	 */
	private void openMarketPage() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=" + appPackageName));
		try {
			startActivity(marketIntent);
			showInstallingProgress();
		} catch(ActivityNotFoundException anfe) {
			Log.e(TAG, "Unable to launch market application", anfe);
			finish();
		}
	}
	
	/**
	 * Shown when the permission check returns false. With no select-device entry on the back
	 * stack, the device was picked automatically, so the only button finishes the activity.
	 * Otherwise the user can go back through onDeviceUnselected or cancel.
	 */
	protected static class IncompatibleDeviceDialog extends PromptDialog {
		public static IncompatibleDeviceDialog newInstance() {
			return new IncompatibleDeviceDialog();
		}
		
		public IncompatibleDeviceDialog() {
			super();
		}

		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			final AppInstallActivity activity = (AppInstallActivity)getActivity();
			ResourceIdentifierResolver resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
				.setTitle(resourceIdResolver.resolveString("pc_installer_incompatible_device_dialog_title", R.string.pc_installer_incompatible_device_dialog_title))
				.setMessage(resourceIdResolver.resolveString("pc_installer_incompatible_device_dialog_message", R.string.pc_installer_incompatible_device_dialog_message));
			if(activity.dialogManager.findBackStackEntryByTag(BACKSTACK_SELECT_DEVICE) == null) {
				alertDialogBuilder.setNeutralButton(resourceIdResolver.resolveString("pc_installer_incompatible_device_dialog_ok_button", R.string.pc_installer_incompatible_device_dialog_ok_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			} else {
				alertDialogBuilder.setPositiveButton(resourceIdResolver.resolveString("pc_installer_incompatible_device_dialog_select_alternate_device_button", R.string.pc_installer_incompatible_device_dialog_select_alternate_device_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.onDeviceUnselected();
					}
				})
				.setNegativeButton(resourceIdResolver.resolveString("pc_installer_incompatible_device_dialog_cancel_button", R.string.pc_installer_incompatible_device_dialog_cancel_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			}
			return alertDialogBuilder.create();
		}
	}
	
	/**
	 * The retry button calls initiateInstall again, which targets the current selectedDeviceId
	 * through the same session.
	 */
	protected static class InstallErrorDialog extends PromptDialog {
		protected static InstallErrorDialog newInstance() {
			return new InstallErrorDialog();
		}
		
		public InstallErrorDialog() {
			super();
		}
		
		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			final AppInstallActivity activity = (AppInstallActivity) getActivity();
			ResourceIdentifierResolver resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setTitle(resourceIdResolver.resolveString("pc_installer_install_error_dialog_title", R.string.pc_installer_install_error_dialog_title))
				.setMessage(resourceIdResolver.resolveString("pc_installer_install_error_dialog_message", R.string.pc_installer_install_error_dialog_message))
				.setPositiveButton(resourceIdResolver.resolveString("pc_installer_install_error_dialog_retry_button", R.string.pc_installer_install_error_dialog_retry_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.initiateInstall();
					}
				})
				.setNegativeButton(resourceIdResolver.resolveString("pc_installer_install_error_dialog_cancel_button", R.string.pc_installer_install_error_dialog_cancel_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			return alertDialogBuilder.create();
		}
	}
	
	/**
	 * Shown when the account has no devices at all. If a select-account entry is on the back
	 * stack, the user may choose another account through onAccountUnselected; otherwise the only
	 * button finishes.
	 */
	protected static class NoDevicesDialog extends PromptDialog {
		protected static NoDevicesDialog newInstance() {
			return new NoDevicesDialog();
		}
		
		public NoDevicesDialog() {
			super();
		}
		
		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			final AppInstallActivity activity = (AppInstallActivity) getActivity();
			ResourceIdentifierResolver resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setTitle(resourceIdResolver.resolveString("pc_installer_no_devices_dialog_title", R.string.pc_installer_no_devices_dialog_title))
				.setMessage(resourceIdResolver.resolveString("pc_installer_no_devices_dialog_message", R.string.pc_installer_no_devices_dialog_message));
			if(activity.dialogManager.findBackStackEntryByTag(BACKSTACK_SELECT_ACCOUNT) == null) {
				alertDialogBuilder.setNeutralButton(resourceIdResolver.resolveString("pc_installer_no_devices_dialog_ok_button", R.string.pc_installer_no_devices_dialog_ok_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			} else {
				alertDialogBuilder.setPositiveButton(resourceIdResolver.resolveString("pc_installer_no_devices_dialog_select_another_account_button", R.string.pc_installer_no_devices_dialog_select_another_account_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.onAccountUnselected();
					}
				});
				alertDialogBuilder.setNegativeButton(resourceIdResolver.resolveString("pc_installer_no_devices_dialog_cancel_button", R.string.pc_installer_no_devices_dialog_cancel_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			}
			return alertDialogBuilder.create();
		}
	}
	
	/**
	 * Shown when the sign-in task fails, or when a session closes a second time for the same
	 * account.
	 */
	protected static class ErrorSigningInDialog extends PromptDialog {
		public static ErrorSigningInDialog newInstance() {
			return new ErrorSigningInDialog();
		}
		
		public ErrorSigningInDialog() {
			super();
		}
		
		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			final AppInstallActivity activity = (AppInstallActivity) getActivity();
			ResourceIdentifierResolver resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(activity);
			return new AlertDialog.Builder(activity)
			.setTitle(resourceIdResolver.resolveString("pc_installer_error_signing_in_dialog_title", R.string.pc_installer_error_signing_in_dialog_title))
			.setMessage(resourceIdResolver.resolveString("pc_installer_error_signing_in_dialog_message", R.string.pc_installer_error_signing_in_dialog_message))
			.setPositiveButton(resourceIdResolver.resolveString("pc_installer_error_signing_in_dialog_retry_button", R.string.pc_installer_error_signing_in_dialog_retry_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Retries with the same account without resetting retryAttempted. If the
					// session closes again, this dialog comes back at once and there is no silent
					// retry.
					activity.onAccountSelected(activity.selectedAccount);
				}
			})
			.setNegativeButton(resourceIdResolver.resolveString("pc_installer_error_signing_in_dialog_cancel_button", R.string.pc_installer_error_signing_in_dialog_cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			}).create();
		}
	}
	
	/**
	 * Pairs a device ID with its display name and is Parcelable, so an array of them can be handed
	 * to SelectDialog.newInstance.
	 */
	private static class Device implements Parcelable {
	    public final String deviceId;
	    public final String deviceName;
	    
	    public Device(String deviceId, String deviceName) {
	    	this.deviceId = deviceId;
	    	this.deviceName = deviceName;
	    }
	    
	    @Override
	    public int describeContents() {
	            return 0;
	    }

	    /**
	     * The write order must match the read order in createFromParcel, ID first and then name.
	     * Swapping one side would exchange the two fields.
	     */
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(deviceId);
			dest.writeString(deviceName);
	    }

	    public static final Parcelable.Creator<Device> CREATOR = new Creator<Device>() {
	        @Override
	        public Device createFromParcel(Parcel source) {
	        	String deviceId = source.readString();
	        	String deviceName = source.readString();
	                return new Device(deviceId, deviceName);
	        }

	        @Override
	        public Device[] newArray(int size) {
	                return new Device[size];
	        }
	    };
	}
	
	/**
	 * Lists the candidate devices by name. A click starts the compatibility check for the clicked
	 * device's ID.
	 */
	protected static class SelectDeviceDialog extends SelectDialog<Device> {
		public static SelectDeviceDialog newInstance(Device[] devices) {
			// Sorts the caller's array in place before handing it over, so the list shows the
			// devices in name order.
			sortDevicesByName(devices);
			return newInstance(SelectDeviceDialog.class, devices);
		}
		
		public SelectDeviceDialog() {
			super();
		}
		
		@Override
		public Dialog createDialog(Bundle savedInstanceState) {
			return createDialogBuilder().setTitle(ResourceIdentifierResolverFactory.getResolver(getActivity()).resolveString("pc_installer_select_device_dialog_title", R.string.pc_installer_select_device_dialog_title)).create();
		}
		
		@Override
		protected String getBackStackTag() {
			return BACKSTACK_SELECT_DEVICE;
		}
		
		/**
		 * Names are built in the order of items, so the index passed to the click listener selects
		 * the same Device.
		 */
		@Override
		protected String[] getItemNames() {
			String[] deviceNames = new String[items.length];
			for(int index = 0; index < deviceNames.length; index++) {
				deviceNames[index] = items[index].deviceName;
			}
			return deviceNames;
		}
		
		@Override
		protected ItemClickListener createItemClickListener() {
			final AppInstallActivity activity = (AppInstallActivity)getActivity();
			return new ItemClickListener() {
				@Override
				public void onClick(int which) {
					activity.checkInstallPermitted(items[which].deviceId);
				}
			};
		}
		
		/**
		 * String.compareTo orders by UTF-16 code unit and is case-sensitive. For example, "Tablet"
		 * sorts before "phone" because uppercase letters come first.
		 */
		private static void sortDevicesByName(Device[] devices) {
			Arrays.sort(devices, new Comparator<Device>() {
				@Override
				public int compare(Device lhs, Device rhs) {
					return lhs.deviceName.compareTo(rhs.deviceName);
				}
			});
		}
	}
	
	/**
	 * Clearing both gives a newly chosen account its own automatic retry, and no device from the
	 * previous account gets preselected.
	 */
	@Override
	protected void onAccountUnselected() {
		retryAttempted = false;
		selectedDeviceId = null;
		super.onAccountUnselected();
	}
	
	/**
	 * initializeHttpClient has to run before the task, because the task fetches the JS control
	 * with httpClient. The client is shut down in onMarketSessionInitialized only when the session
	 * opened.
	 */
	@Override
	protected void onAuthTokenRetrieved(String authToken) {
		super.onAuthTokenRetrieved(authToken);
		// The session of an earlier sign-in is replaced here and closed by the task, off the main
		// thread.
		final AndroidMarketSession previousSession = marketSession;
		marketSession = new AndroidMarketSession(this, authToken, debug);
		initializeHttpClient();
		// The task opens the session and blocks until it is initialized. The progress dialog is
		// tied to the returned task.
		AsyncTask<Void> signInTask = getTaskManager().executeTask(new AsyncTask.Delegate<Void>(true) {
			@Override
			public Void invoke() throws Throwable {
				if(previousSession != null) {
					previousSession.close();
				}
				String jsControl = AndroidMarketSession.retrieveJsControl(httpClient);
				marketSession.open(jsControl);
				marketSession.awaitInitialization();
				return null;
			}
			
			@Override
			public void onSuccess(Void result) {
				onMarketSessionInitialized();
			}

			@Override
			public void onError(Throwable throwable) {
				showSignInError(throwable);
			}
		});
		showProgressDialog(resourceIdResolver.resolveString("pc_installer_progress_dialog_signing_in_message", R.string.pc_installer_progress_dialog_signing_in_message), signInTask);
	}
	
	/**
	 * Runs after the sign-in task succeeds. A session that is already closed is taken as a
	 * rejected token. The token is invalidated, and the account is signed in once more, or the
	 * error dialog is shown if that retry was already used.
	 */
	private void onMarketSessionInitialized() {
		if(marketSession.isClosed()) {
			getAccountManager().invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, authToken);
			
			if(retryAttempted) {
				dialogManager.showDialog(ErrorSigningInDialog.newInstance());
			} else {
				retryAttempted = true;
				onAccountSelected(selectedAccount);
			}
		} else {
			shutdownHttpClient();
			// Devices matching this phone's manufacturer and model are preferred; if none match,
			// every device on the account is offered. Example: three devices with one match give a
			// count of one, which goes straight to the permission check. With no match, all three
			// are listed.
			Set<String> availableDeviceIds = marketSession.getMatchingDeviceIds(Build.MANUFACTURER, Build.MODEL);
			if(availableDeviceIds.isEmpty()) {
				availableDeviceIds = marketSession.getDeviceNameById().keySet();
			}
			
			int availableDeviceCount = availableDeviceIds.size();
			if(availableDeviceCount == 1) {
				checkInstallPermitted(availableDeviceIds.iterator().next());
			} else if(availableDeviceCount == 0) {
				dialogManager.showDialog(NoDevicesDialog.newInstance());
			} else {
				Device[] devices = new Device[availableDeviceCount];
				int index = 0;
				Map<String, String> deviceNameById = marketSession.getDeviceNameById();
				for(String deviceId : availableDeviceIds) {
					devices[index] = new Device(deviceId, deviceNameById.get(deviceId));
					index++;
				}
				dialogManager.showDialog(SelectDeviceDialog.newInstance(devices));
				// After recreation, selectedDeviceId may still hold the earlier choice. If the
				// session knows that ID, the list just shown is dismissed and the check resumes
				// with that device. The test uses the full device map, not only the matching set.
				if(selectedDeviceId != null && marketSession.getDeviceNameById().containsKey(selectedDeviceId)) {
					dialogManager.dismissDialog(true, BACKSTACK_SELECT_DEVICE);
					checkInstallPermitted(selectedDeviceId);
				}
			}
		}
	}

	private void showSignInError(Throwable throwable) {
		Log.e(TAG, "Error initializing session", throwable);
		dialogManager.showDialog(ErrorSigningInDialog.newInstance());
	}
	
	/**
	 * The device is recorded before the check so that it survives recreation and is the one
	 * initiateInstall uses.
	 */
	private void checkInstallPermitted(final String deviceId) {
		if(debug) {
			Log.d(TAG, "Selected device [" + deviceId + "]");
		}
		selectedDeviceId = deviceId;
		AsyncTask<Boolean> task = getTaskManager().executeTask(new AsyncTask.Delegate<Boolean>(false) {
			@Override
			public Boolean invoke() throws Throwable {
				// Any failure while fetching or evaluating device permissions is logged and
				// treated as permitted, so the install is still tried. Only an explicit false
				// leads to IncompatibleDeviceDialog. The device ID and stack trace appear in the
				// log only in debug mode.
				try {
					return AndroidMarketSession.installPermitted(marketSession.getDevicePermissions(appPackageName), deviceId);
				} catch(Throwable t) {
					if(debug) {
						Log.e(TAG, "Error retrieving device compatibility information for package [" + appPackageName + "] device [" + deviceId + "]", t);
					} else {
						Log.e(TAG, "Error retrieving device compatibility information for package [" + appPackageName + "]");
					}
				}
				return true;
			}

			@Override
			public void onSuccess(Boolean result) {
				if(result) {
					initiateInstall();
				} else {
					showIncompatibleDevice();
				}
			}
		});
		showProgressDialog(resourceIdResolver.resolveString("pc_installer_progress_dialog_checking_install_permitted_message", R.string.pc_installer_progress_dialog_checking_install_permitted_message), task);
	}
	
	private void onDeviceUnselected() {
		// This is cleared so that a later onMarketSessionInitialized does not auto-select the device
		// just rejected.
		selectedDeviceId = null;
		// Pops the select-device entry together with any entries added after it.
		getSupportFragmentManager().popBackStack(BACKSTACK_SELECT_DEVICE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Reached after a positive permission check or from the retry button in InstallErrorDialog.
	 */
	private void initiateInstall() {
		initiatingInstall = true;
		// The device ID is captured before the background task starts. A later change to the
		// field, such as onDeviceUnselected clearing it, then cannot change the device this
		// install targets.
		final String deviceId = selectedDeviceId;
		// Success switches to the installing progress dialog. Failure logs the error and shows
		// InstallErrorDialog, which offers a retry.
		AsyncTask<Void> task = getTaskManager().executeTask(new AsyncTask.Delegate<Void>(true) {
			@Override
			public Void invoke() throws Throwable {
				marketSession.initiateInstall(appPackageName, deviceId);
				return null;
			}
			
			@Override
			public void onSuccess(Void result) {
				showInstallingProgress();
			}

			@Override
			public void onError(Throwable throwable) {
				showInstallError(throwable);
			}
		});
		showProgressDialog(resourceIdResolver.resolveString("pc_installer_progress_dialog_initiating_install_message", R.string.pc_installer_progress_dialog_initiating_install_message), task);
	}
	
	private void showIncompatibleDevice() {
		dialogManager.showDialog(IncompatibleDeviceDialog.newInstance());
	}
	
	/**
	 * No task is passed, so the dialog is not tied to a background job. The flag lets recreation
	 * and onInstallComplete see that the install was requested.
	 */
	private void showInstallingProgress() {
		installInitiated = true;
		showProgressDialog(resourceIdResolver.resolveString("pc_installer_progress_dialog_installing_message", R.string.pc_installer_progress_dialog_installing_message), null);
	}
	
	/**
	 * Selections are stored only for automatic installs started here. The market-page path sets
	 * installInitiated, but installAutomatically is false there.
	 */
	@Override
	protected void onInstallComplete() {
		if(installAutomatically && installInitiated) {
			SharedPreferences.Editor preferencesEditor = getSharedPreferences("com.evsavio.android.installer.AppInstallPreferences", MODE_PRIVATE).edit();
			preferencesEditor.putString(PREF_ACCOUNT_NAME, selectedAccount.name);
			preferencesEditor.putString(PREF_DEVICE_ID, selectedDeviceId);
			// commit writes the preferences synchronously before the activity finishes.
			preferencesEditor.commit();
		}
		Intent resultIntent = new Intent();
		// The result data names the installed package as a package: URI, for example
		// "package:com.example.app".
		resultIntent.setData(Uri.parse("package:" + appPackageName));
		resultIntent.putExtra(EXTRA_RESULT_PAYLOAD, getIntent().getBundleExtra(EXTRA_RESULT_PAYLOAD));
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	private void showInstallError(Throwable throwable) {
		Log.e(TAG, "Error initiating installation", throwable);
		dialogManager.showDialog(InstallErrorDialog.newInstance());
	}
}
