/*
 * Looks up resource ids by name and type in the context's own package, falling back to a given id
 * when the name is unknown there. Each public method fixes the resource type and delegates to
 * resolve.
 */
package com.evsavio.android.content;

import android.content.Context;

/**
 * Finds a resource by name in the context's package, so that the host app's merged resources
 * are used; the given id is the fallback when the name is not found there.
 */
public class ResourceIdentifierResolver {
	private final Context context;

	/**
	 * Package-private, so instances are made through ResourceIdentifierResolverFactory.
	 */
	ResourceIdentifierResolver(final Context context) {
		this.context = context;
	}

	public int resolveString(final String name, final int defaultId) {
		return resolve(name, "string", defaultId);
	}

	public int resolveId(final String name, final int defaultId) {
		return resolve(name, "id", defaultId);
	}

	public int resolveLayout(final String name, final int defaultId) {
		return resolve(name, "layout", defaultId);
	}

	public int resolveDrawable(final String name, final int defaultId) {
		return resolve(name, "drawable", defaultId);
	}

	public int resolveAnim(final String name, final int defaultId) {
		return resolve(name, "anim", defaultId);
	}

	private int resolve(final String name, final String type, final int defaultId) {
		// getIdentifier returns 0 for an unknown name. For example, resolving "pc_missing" as a
		// layout returns defaultId unchanged.
		final int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? defaultId : id;
	}
}
