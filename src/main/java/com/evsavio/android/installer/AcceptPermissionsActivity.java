/*
 * Lists, for the user's decision, the permissions named in the EXTRA_PERMISSION_NAMES extra, one
 * list row per permission group, under a header row. Install finishes with RESULT_OK and Cancel
 * with RESULT_CANCELED. Every layout, view id and string is looked up by name first, so the host
 * app's resources take precedence over the library's own. groupPermissions turns the names into
 * the rows the SimpleAdapter binds.
 */
package com.evsavio.android.installer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the permissions the app to install asks for, grouped as the package manager groups them,
 * and returns RESULT_OK on Install; Cancel or back return RESULT_CANCELED.
 */
public class AcceptPermissionsActivity extends Activity {
	/**
	 * Extra holding a String array of permission names; onCreate reads it without a null check, so
	 * callers must supply it.
	 */
	public static final String EXTRA_PERMISSION_NAMES = "com.evsavio.android.installer.PermissionNames";
	private static final String KEY_LABEL = "label";
	private static final String KEY_PERMISSIONS = "permissions";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The names passed below are matched in the host package, with the library's R ids as
		// fallbacks.
		final ResourceIdentifierResolver idResolver = ResourceIdentifierResolverFactory.getResolver(this);
		setContentView(idResolver.resolveLayout("pc_installer_permission_prompt", R.layout.pc_installer_permission_prompt));

		final ListView permissionList = (ListView) findViewById(idResolver.resolveId(
			"pc_installer_permission_prompt_permission_list", R.id.pc_installer_permission_prompt_permission_list));
		// Passing false for isSelectable keeps the header from reacting to taps or being selected.
		permissionList.addHeaderView(getLayoutInflater().inflate(idResolver.resolveLayout(
			"pc_installer_permission_prompt_permission_list_header", R.layout.pc_installer_permission_prompt_permission_list_header), permissionList, false), null, false);
		// Each row map's label value is bound to the label view and its joined permissions text to
		// the permissions view, matched by position in the two arrays.
		permissionList.setAdapter(new SimpleAdapter(
			this,
			groupPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSION_NAMES), getString(idResolver.resolveString(
				"pc_installer_permission_list_uncategorized_permission_group_label", R.string.pc_installer_permission_list_uncategorized_permission_group_label))),
			idResolver.resolveLayout("pc_installer_permission_list_item", R.layout.pc_installer_permission_list_item),
			new String[]{KEY_LABEL, KEY_PERMISSIONS},
			new int[]{
				idResolver.resolveId("pc_installer_permission_list_item_label", R.id.pc_installer_permission_list_item_label),
				idResolver.resolveId("pc_installer_permission_list_item_permissions_list", R.id.pc_installer_permission_list_item_permissions_list)
			}));

		findViewById(idResolver.resolveId("pc_installer_permission_prompt_install_button", R.id.pc_installer_permission_prompt_install_button))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// The result is set before finish so the caller receives it in
					// onActivityResult.
					setResult(RESULT_OK);
					finish();
				}
			});
		findViewById(idResolver.resolveId("pc_installer_permission_prompt_cancel_button", R.id.pc_installer_permission_prompt_cancel_button))
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
	}

	/**
	 * One row a permission group, in the order the groups first appear: the group's label over
	 * its permissions' labels. A permission the package manager puts in no group goes under the
	 * uncategorized label, and one it does not know is shown by its name.
	 */
	private List<Map<String, String>> groupPermissions(final String[] permissionNames, final String uncategorizedLabel) {
		final PackageManager packageManager = getPackageManager();
		// LinkedHashMap keeps groups in the order they first appear. For example, names [INTERNET,
		// X, ACCESS_NETWORK_STATE], with the first and last in one group and X unknown, give a row
		// for that group with both labels joined by ", ", followed by an uncategorized row holding
		// X. A name given twice is listed twice.
		final Map<String, StringBuilder> permissionsByGroup = new LinkedHashMap<String, StringBuilder>();
		for (final String permissionName : permissionNames) {
			// Defaults used when the lookup fails: the raw name under the uncategorized label.
			String permissionLabel = permissionName;
			String groupLabel = uncategorizedLabel;
			try {
				final PermissionInfo permission = packageManager.getPermissionInfo(permissionName, 0);
				permissionLabel = permission.loadLabel(packageManager).toString();
				if (permission.group != null) {
					// If this group lookup throws, the permission keeps its loaded label but stays
					// under the uncategorized label.
					groupLabel = packageManager.getPermissionGroupInfo(permission.group, 0).loadLabel(packageManager).toString();
				}
			} catch (final PackageManager.NameNotFoundException e) {
				// Shown as named, under the label found so far
			}
			final StringBuilder permissions = permissionsByGroup.get(groupLabel);
			if (permissions == null) {
				// The first permission starts a group's text; later ones append after a comma and
				// space.
				permissionsByGroup.put(groupLabel, new StringBuilder(permissionLabel));
			} else {
				permissions.append(", ").append(permissionLabel);
			}
		}
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (final Map.Entry<String, StringBuilder> group : permissionsByGroup.entrySet()) {
			// One map per row, in group order, keyed as the adapter's from-array expects.
			final Map<String, String> row = new HashMap<String, String>();
			row.put(KEY_LABEL, group.getKey());
			row.put(KEY_PERMISSIONS, group.getValue().toString());
			rows.add(row);
		}
		return rows;
	}
}
