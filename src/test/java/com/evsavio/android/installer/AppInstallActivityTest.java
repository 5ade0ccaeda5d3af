/*
 * Robolectric tests drive AppInstallActivity against a local market stub on port 8765, which reads
 * a properties file of permissions, devices, tokens and packages, with accounts and auth tokens
 * held in the shadow AccountManager. start builds the activity with a result payload, an optional
 * package URI and the auto-install flag. Helpers poll the main looper until the activity's active
 * dialog has the expected type, click or choose in it, answer the permission prompt and broadcast
 * a package install. The tests cover the market-page path, the automatic path from permission
 * prompt through account, sign-in, device and install request to the package-added broadcast, each
 * error dialog's retry and cancel, and state surviving recreation. Each test gets a fresh data
 * file and server, and the server is stopped afterwards.
 */
package com.evsavio.android.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.evsavio.android.stubs.MarketStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppInstallActivityTest {
	private static final String GAME = "com.example.game";

	private File data;
	private HttpServer server;
	private AccountManager accountManager;
	private ActivityController<AppInstallActivity> controller;
	private AppInstallActivity activity;

	@Before
	public void startMarket() throws IOException {
		data = File.createTempFile("market-data", ".properties");
		data.deleteOnExit();
		// ann-token maps to the single device phone-1 by default; tests that need other mappings
		// rewrite the file through writeData.
		writeData("token.ann-token=phone-1");
		// Tests rewrite the data file while this server runs and expect later requests to see the
		// new content.
		server = MarketStubServer.start(8765, data);
		accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopMarket() {
		// A delay of 0 stops the server at once and frees port 8765 for the next test's server.
		server.stop(0);
	}

	/** The permission list, the devices and the game come with every data file; lines add to them. */
	private void writeData(final String... lines) throws IOException {
		// The five default lines come first and the given lines follow; writeData("a", "b") writes
		// seven lines with a and b at indexes 5 and 6. The first field of a device value is the
		// name the chooser shows, and the game's entry names tab-1, which the tests expect to be
		// reported as incompatible.
		final String[] all = Arrays.copyOf(new String[]{"permissions=android.permission.INTERNET",
			"device.phone-1=Ann's phone|robolectric|robolectric", "device.tab-1=Tab|Acme|Tab 10",
			"device.tab-2=Big tab|Acme|Tab 12", "package." + GAME + "=tab-1"}, 5 + lines.length);
		System.arraycopy(lines, 0, all, 5, lines.length);
		Files.write(data.toPath(), Arrays.asList(all));
	}

	private Account addAccount(final String name, final String token) {
		final Account account = new Account(name, AbstractAppInstallActivity.GOOGLE_ACCOUNT_TYPE);
		shadowOf(accountManager).addAccount(account);
		shadowOf(accountManager).setFeatures(account, new String[]{"service_android"});
		// A null token leaves the account with no cached auth token, which the auth-token error
		// test needs.
		if (token != null) accountManager.setAuthToken(account, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE, token);
		return account;
	}

	private AppInstallActivity start(final String data, final boolean automatically) {
		final Bundle payload = new Bundle();
		// The payload must come back unchanged in the result intent, as assertInstalledResult
		// checks.
		payload.putString("order", "42");
		final Intent intent = new Intent().putExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD, payload);
		if (data != null) intent.setData(Uri.parse(data));
		if (automatically) intent.putExtra(AppInstallActivity.EXTRA_INSTALL_AUTOMATICALLY, true);
		controller = Robolectric.buildActivity(AppInstallActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	private static void waitFor(final BooleanSupplier condition) {
		// The loop gives up after 10 seconds and idles the main looper each round, so callbacks
		// that background work posts there get to run while the HTTP and account threads progress.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (final InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private <D extends DialogFragment> D waitForDialog(final Class<D> type) {
		// Waiting on the type rather than on any dialog keeps an earlier dialog from satisfying
		// the wait.
		waitFor(() -> type.isInstance(activity.dialogManager.getActiveDialog()));
		return (D) activity.dialogManager.getActiveDialog();
	}

	private void waitForProgress(final String message) {
		// Both the fragment type and its message must match before the wait ends.
		waitFor(() -> activity.dialogManager.getActiveDialog() instanceof AbstractAppInstallActivity.ProgressDialogFragment
			&& message.equals(shadowOf((ProgressDialog) activity.dialogManager.getActiveDialog().getDialog()).getMessage().toString()));
	}

	private static View button(final DialogFragment dialog, final int which) {
		return ((AlertDialog) dialog.getDialog()).getButton(which);
	}

	private static void click(final DialogFragment dialog, final int which) {
		button(dialog, which).performClick();
		// Idling after the click lets the dialog's listener and whatever it posts run before the
		// test checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView choices(final DialogFragment chooser) {
		return (ListView) shadowOf((AlertDialog) chooser.getDialog()).getView();
	}

	private static void choose(final DialogFragment chooser, final int position) {
		// No row view is passed; the position also stands in as the item id.
		choices(chooser).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String[] names(final ListView list) {
		final String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) names[i] = (String) list.getAdapter().getItem(i);
		return names;
	}

	private void answerPermissionPrompt(final int resultCode) {
		// The prompt is started only after the permission list comes back from the stub, so the
		// wait covers that request; getNextStartedActivity then takes the intent off the queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		final Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(AcceptPermissionsActivity.class.getName(), prompt.getComponent().getClassName());
		// Only INTERNET is expected, because the data file's permissions line lists just that
		// name.
		assertArrayEquals(new String[]{"android.permission.INTERNET"}, prompt.getStringArrayExtra(AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES));
		// Hands the prompt's answer to the activity as if the prompt had finished.
		shadowOf(activity).receiveResult(prompt, resultCode, null);
	}

	private static String installs() throws IOException {
		// The stub lists one line per install request, as device id, tab, package; it is empty
		// when nothing was requested.
		return new String(new URL("http://127.0.0.1:8765/market/installs").openStream().readAllBytes()).trim();
	}

	private static void install(final String packageName) {
		final PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
		// Adding the package to the shadow package manager alone is not enough, since the activity
		// is expected to react to this ACTION_PACKAGE_ADDED broadcast with a package: URI.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertInstalledResult() {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals("package:" + GAME, result.getDataString());
		assertEquals("42", result.getBundleExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD).getString("order"));
	}
	private SharedPreferences preferences() {
		// After an automatic install this file holds account.name and deviceId; the market-page
		// path leaves it empty.
		return activity.getSharedPreferences("com.evsavio.android.installer.AppInstallPreferences", Activity.MODE_PRIVATE);
	}

	@Test
	public void marketPageInstallReturnsOnceThePackageIsInstalled() {
		// Without the auto-install flag the activity opens the market details page and waits
		// there.
		start("package:" + GAME, false);
		final Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + GAME, market.getDataString());
		waitForProgress("Installing…");
		// A package-added broadcast for another package does not finish the activity.
		install("com.example.other");
		assertFalse(activity.isFinishing());
		install(GAME);
		assertInstalledResult();
		assertTrue(preferences().getAll().isEmpty());
	}

	@Test
	public void marketPageInstallNoticesAnInstallMadeWhilePaused() {
		start("package:" + GAME, false);
		controller.pause();
		// An install broadcast while paused does not finish the activity; resuming is what makes
		// it notice the package and return.
		install(GAME);
		assertFalse(activity.isFinishing());
		controller.resume();
		assertInstalledResult();
	}

	@Test
	public void intentDataChoosesThePackage() {
		// With no data URI the storefront package is opened instead.
		start(null, false);
		assertEquals("market://details?id=com.evsavio.android.storefront", shadowOf(activity).getNextStartedActivity().getDataString());

		final Intent web = new Intent().setData(Uri.parse("https://example.com/" + GAME));
		// A URI that is not package: makes the activity finish during create.
		assertTrue(Robolectric.buildActivity(AppInstallActivity.class, web).create().get().isFinishing());

		// When the game is already installed, an automatic start returns at once without starting
		// any activity.
		install(GAME);
		start("package:" + GAME, true);
		assertInstalledResult();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void automaticInstallRunsTheWholeFlow() throws IOException {
		addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		waitForProgress("Installing…");
		// With one account and one device there is no chooser, and the install request reaches the
		// stub before the package appears.
		assertEquals("phone-1\t" + GAME, installs());
		install(GAME);
		assertInstalledResult();
		assertEquals("ann@example.com", preferences().getString("account.name", null));
		assertEquals("phone-1", preferences().getString("deviceId", null));
	}

	@Test
	public void decliningThePermissionPromptFinishes() {
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_CANCELED);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void permissionListErrorOffersRetryAndCancel() throws IOException {
		// A data file without a permissions line makes the permission fetch fail; retry must show
		// a fresh error dialog rather than leave the old one up.
		Files.write(data.toPath(), Arrays.asList("token.ann-token=phone-1"));
		start("package:" + GAME, true);
		final DialogFragment error = waitForDialog(AbstractAppInstallActivity.ErrorRetrievingPermissionsDialog.class);
		click(error, DialogInterface.BUTTON_POSITIVE);
		final DialogFragment again = waitForDialog(AbstractAppInstallActivity.ErrorRetrievingPermissionsDialog.class);
		assertTrue(again != error);
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAccountsPromptFinishes() {
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		// With no accounts the only way out is the neutral button, which finishes.
		click(waitForDialog(AbstractAppInstallActivity.NoAccountsDialog.class), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void accountsErrorOffersRetryAndCancel() {
		addAccount("ann@example.com", "ann-token");
		// The error flag covers only the next response, so it is set again before the retry.
		shadowOf(accountManager).setAuthenticationErrorOnNextResponse(true);
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment error = waitForDialog(AbstractAppInstallActivity.ErrorLoadingAccountsDialog.class);
		shadowOf(accountManager).setAuthenticationErrorOnNextResponse(true);
		click(error, DialogInterface.BUTTON_POSITIVE);
		final DialogFragment again = waitForDialog(AbstractAppInstallActivity.ErrorLoadingAccountsDialog.class);
		assertTrue(again != error);
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void severalAccountsAreOfferedSortedAndRefreshed() throws IOException {
		addAccount("zed@example.com", "zed-token");
		addAccount("Ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment chooser = waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class);
		// Accounts are listed sorted by name.
		assertArrayEquals(new String[]{"Ann@example.com", "zed@example.com"}, names(choices(chooser)));
		addAccount("bob@example.com", "bob-token");
		// The neutral button reloads the accounts, which now include bob.
		click(chooser, DialogInterface.BUTTON_NEUTRAL);
		// Waiting for the old chooser to go first stops the next wait from matching it again.
		waitFor(() -> activity.dialogManager.getActiveDialog() != chooser);
		final DialogFragment refreshed = waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class);
		assertArrayEquals(new String[]{"Ann@example.com", "bob@example.com", "zed@example.com"}, names(choices(refreshed)));
		choose(refreshed, 0);
		waitForProgress("Installing…");
		assertEquals("phone-1\t" + GAME, installs());
	}

	@Test
	public void accountChooserComesBackFromAParcelledState() {
		addAccount("zed@example.com", "zed-token");
		addAccount("ann@example.com", "ann-token");
		final Intent intent = start("package:" + GAME, true).getIntent();
		answerPermissionPrompt(Activity.RESULT_OK);
		waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class);
		final Bundle state = new Bundle();
		// The saved state goes through a real Parcel, so the restored chooser must come from
		// parcelled data and not from live objects.
		controller.pause().stop().saveInstanceState(state).destroy();
		final Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		controller = Robolectric.buildActivity(AppInstallActivity.class, intent).setup(parcel.readBundle(getClass().getClassLoader()));
		activity = controller.get();
		choose(waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class), 0);
		waitForProgress("Installing…");
	}

	@Test
	public void authTokenErrorOffersRetry() {
		final Account ann = addAccount("ann@example.com", null);
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		// Without a cached token, fetching one fails and this error dialog offers a retry that
		// succeeds once a token is set.
		final DialogFragment error = waitForDialog(AbstractAppInstallActivity.ErrorRetrievingAuthTokenDialog.class);
		accountManager.setAuthToken(ann, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE, "ann-token");
		click(error, DialogInterface.BUTTON_POSITIVE);
		waitForProgress("Installing…");
	}

	@Test
	public void refusedTokenIsInvalidatedAndTriedOnceMoreBeforeTheSignInError() {
		// stale-token is not in the data file, so the stub refuses it; the activity is expected to
		// invalidate it, which the null peek below checks, and ask for a token once more.
		final Account ann = addAccount("ann@example.com", "stale-token");
		// The authenticator has no fresh token either, so the second sign-in is refused too
		shadowOf(accountManager).addAuthenticator(AbstractAppInstallActivity.GOOGLE_ACCOUNT_TYPE);
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment error = waitForDialog(AppInstallActivity.ErrorSigningInDialog.class);
		assertNull(accountManager.peekAuthToken(ann, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE));
		accountManager.setAuthToken(ann, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE, "ann-token");
		click(error, DialogInterface.BUTTON_POSITIVE);
		waitForProgress("Installing…");
	}

	@Test
	public void unreachableMarketShowsTheSignInErrorAndKeepsTheToken() throws IOException {
		final Account ann = addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		// Waiting for the prompt means the permission request has already been answered, so only
		// the later sign-in hits the stopped server.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		server.stop(0);
		answerPermissionPrompt(Activity.RESULT_OK);
		waitForDialog(AppInstallActivity.ErrorSigningInDialog.class);
		// A failed connection leaves the cached token in place, unlike a refusal.
		assertEquals("ann-token", accountManager.peekAuthToken(ann, AbstractAppInstallActivity.GOOGLE_PLAY_AUTH_TOKEN_TYPE));
		// A running server is needed again for stopMarket after the test.
		server = MarketStubServer.start(8765, data);
	}

	@Test
	public void devicesOfThisHandsetAreTakenElseAllAreOfferedSorted() throws IOException {
		writeData("token.ann-token=tab-1, phone-1, tab-2");
		addAccount("ann@example.com", "ann-token");
		// With the model changed, no device matches this handset, so all three are offered sorted
		// by name and index 1 is Big tab, which is tab-2.
		ShadowBuild.setModel("Pixel");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment chooser = waitForDialog(AppInstallActivity.SelectDeviceDialog.class);
		assertArrayEquals(new String[]{"Ann's phone", "Big tab", "Tab"}, names(choices(chooser)));
		choose(chooser, 1);
		waitForProgress("Installing…");
		assertEquals("tab-2\t" + GAME, installs());
	}

	@Test
	public void noDevicesOffersAnotherAccountOnlyAfterTheAccountChooser() throws IOException {
		// bob-token maps to no devices; with a single account the positive button is hidden
		// because there is no account chooser to return to, and neutral finishes.
		writeData("token.ann-token=phone-1", "token.bob-token=");
		addAccount("bob@example.com", "bob-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment alone = waitForDialog(AppInstallActivity.NoDevicesDialog.class);
		assertEquals(View.GONE, button(alone, DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(alone, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());

		addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		// The accounts sort as ann then bob; index 1 is bob, who has no devices, and the positive
		// button leads back to the chooser, where ann is picked.
		choose(waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class), 1);
		click(waitForDialog(AppInstallActivity.NoDevicesDialog.class), DialogInterface.BUTTON_POSITIVE);
		choose(waitForDialog(AbstractAppInstallActivity.SelectAccountDialog.class), 0);
		waitForProgress("Installing…");
	}

	@Test
	public void incompatibleDeviceOffersAnotherDeviceOnlyAfterTheDeviceChooser() throws IOException {
		// tab-1 alone is taken without a chooser and is incompatible, so the positive button is
		// hidden as there is no device chooser to return to.
		writeData("token.ann-token=tab-1");
		addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment alone = waitForDialog(AppInstallActivity.IncompatibleDeviceDialog.class);
		assertEquals(View.GONE, button(alone, DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(alone, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());

		writeData("token.ann-token=tab-1, tab-2");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		// The devices sort as Big tab then Tab; index 1 is Tab, the incompatible tab-1, and the
		// positive button returns to the chooser for Big tab.
		choose(waitForDialog(AppInstallActivity.SelectDeviceDialog.class), 1);
		click(waitForDialog(AppInstallActivity.IncompatibleDeviceDialog.class), DialogInterface.BUTTON_POSITIVE);
		choose(waitForDialog(AppInstallActivity.SelectDeviceDialog.class), 0);
		waitForProgress("Installing…");
		assertEquals("tab-2\t" + GAME, installs());
	}

	@Test
	public void installErrorOffersRetry() throws IOException {
		addAccount("ann@example.com", "ann-token");
		// com.example.unknown has no package entry, so the install fails and the stub records
		// nothing until an entry is added and the retry is pressed.
		start("package:com.example.unknown", true);
		answerPermissionPrompt(Activity.RESULT_OK);
		final DialogFragment error = waitForDialog(AppInstallActivity.InstallErrorDialog.class);
		assertEquals("", installs());
		writeData("token.ann-token=phone-1", "package.com.example.unknown=");
		click(error, DialogInterface.BUTTON_POSITIVE);
		waitForProgress("Installing…");
		assertEquals("phone-1\tcom.example.unknown", installs());
	}

	@Test
	public void everyPromptsCancelFinishes() {
		for (final DialogFragment prompt : new DialogFragment[]{
			AbstractAppInstallActivity.ErrorRetrievingAuthTokenDialog.newInstance(),
			AppInstallActivity.ErrorSigningInDialog.newInstance(),
			AppInstallActivity.InstallErrorDialog.newInstance()
		}) {
			// The market-page path is used so that no automatic-flow dialog competes with the one
			// shown directly.
			start("package:" + GAME, false);
			activity.dialogManager.showDialog(prompt);
			click(prompt, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void recreatedInstallerShowsInstallingAgain() throws IOException {
		addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		waitForProgress("Installing…");
		// The progress dialog must come back after recreation, and the stub still records just one
		// install request.
		controller.recreate();
		activity = controller.get();
		waitForProgress("Installing…");
		install(GAME);
		assertInstalledResult();
		assertEquals("phone-1\t" + GAME, installs());
		assertEquals("phone-1", preferences().getString("deviceId", null));
	}

	@Test
	public void recreatedInstallerSignsInAgainAndReusesTheChosenDevice() throws IOException {
		writeData("token.ann-token=tab-1, tab-2");
		addAccount("ann@example.com", "ann-token");
		start("package:" + GAME, true);
		answerPermissionPrompt(Activity.RESULT_OK);
		choose(waitForDialog(AppInstallActivity.SelectDeviceDialog.class), 1);
		waitForDialog(AppInstallActivity.IncompatibleDeviceDialog.class);
		controller.recreate();
		activity = controller.get();
		// After recreation the incompatible dialog shows the positive button, because the device
		// chooser had been used before.
		final DialogFragment incompatible = waitForDialog(AppInstallActivity.IncompatibleDeviceDialog.class);
		assertEquals(View.VISIBLE, button(incompatible, DialogInterface.BUTTON_POSITIVE).getVisibility());
		click(incompatible, DialogInterface.BUTTON_POSITIVE);
		choose(waitForDialog(AppInstallActivity.SelectDeviceDialog.class), 0);
		waitForProgress("Installing…");
		assertEquals("tab-2\t" + GAME, installs());
	}

	@Test
	public void recreatedInstallerWaitsForThePermissionPromptsAnswer() {
		start("package:" + GAME, true);
		// The prompt is taken off the queue here, so the null peek after recreation shows the new
		// instance does not launch it again.
		waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
		controller.recreate();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// The answer goes straight to the recreated instance, which carries on to the account step
		// and, with no accounts, shows NoAccountsDialog.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
		waitForDialog(AbstractAppInstallActivity.NoAccountsDialog.class);
	}
}
