/*
 * Robolectric tests start AcceptPermissionsActivity with an intent extra of permission names,
 * after registering permission and group infos on the shadow package manager. The prompt shows a
 * header row, then one row per group whose labels are joined with ", ", then an "Other" row for
 * ungrouped permissions and unknown names. The install button finishes with RESULT_OK, and the
 * cancel button and back both finish with RESULT_CANCELED.
 */
package com.evsavio.android.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcceptPermissionsActivityTest {
	private static AcceptPermissionsActivity start(final String... permissionNames) {
		final Intent intent = new Intent().putExtra(AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES, permissionNames);
		// setup runs the lifecycle through to resumed so the list and buttons can be found.
		return Robolectric.buildActivity(AcceptPermissionsActivity.class, intent).setup().get();
	}

	private static void addPermission(final String name, final String label, final String group) {
		final PermissionInfo permission = new PermissionInfo();
		permission.name = name;
		// A non-localized label needs no string resource; the prompt is expected to show it
		// unchanged.
		permission.nonLocalizedLabel = label;
		permission.group = group;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(permission);
	}

	private static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePermissionsByGroupAndInstallAccepts() {
		final PermissionGroupInfo contacts = new PermissionGroupInfo();
		contacts.name = "com.example.group.CONTACTS";
		contacts.nonLocalizedLabel = "Your contacts";
		final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).addPermissionGroupInfo(contacts);
		addPermission("com.example.permission.READ_CONTACTS", "read contacts", contacts.name);
		addPermission("com.example.permission.WRITE_CONTACTS", "change contacts", contacts.name);
		// A null group puts this permission in the "Other" row.
		addPermission("com.example.permission.NETWORK", "full network access", null);

		final AcceptPermissionsActivity prompt = start("com.example.permission.READ_CONTACTS", "com.example.permission.NETWORK",
			"com.example.permission.WRITE_CONTACTS", "com.example.permission.UNKNOWN");
		final ListView list = (ListView) prompt.findViewById(R.id.pc_installer_permission_prompt_permission_list);
		// A ListView in Robolectric gets no child views without a layout pass; populateItems turns
		// the adapter's rows into children so getChildAt works.
		shadowOf(list).populateItems();
		// Four names collapse into three rows: the header, the contacts group and "Other".
		assertEquals(3, list.getChildCount());
		assertEquals("Permissions", text(list.getChildAt(0), R.id.pc_installer_permission_list_header));
		assertEquals("Your contacts", text(list.getChildAt(1), R.id.pc_installer_permission_list_item_label));
		// Labels follow the order the names were passed, READ before WRITE, even with NETWORK
		// between them.
		assertEquals("read contacts, change contacts", text(list.getChildAt(1), R.id.pc_installer_permission_list_item_permissions_list));
		assertEquals("Other", text(list.getChildAt(2), R.id.pc_installer_permission_list_item_label));
		// UNKNOWN has no PermissionInfo, so its raw name is shown after the labelled permission,
		// in the order given.
		assertEquals("full network access, com.example.permission.UNKNOWN", text(list.getChildAt(2), R.id.pc_installer_permission_list_item_permissions_list));

		prompt.findViewById(R.id.pc_installer_permission_prompt_install_button).performClick();
		assertTrue(prompt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
	}

	@Test
	public void cancelAndBackDecline() {
		final AcceptPermissionsActivity cancelled = start("android.permission.INTERNET");
		cancelled.findViewById(R.id.pc_installer_permission_prompt_cancel_button).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		final AcceptPermissionsActivity backedOut = start("android.permission.INTERNET");
		backedOut.onBackPressed();
		assertTrue(backedOut.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
	}
}
