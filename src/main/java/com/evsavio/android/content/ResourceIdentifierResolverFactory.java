/*
 * Single place that creates ResourceIdentifierResolver instances, each for the given context.
 */
package com.evsavio.android.content;

import android.content.Context;

public class ResourceIdentifierResolverFactory {
	public static ResourceIdentifierResolver getResolver(final Context context) {
		return new ResourceIdentifierResolver(context);
	}
}
