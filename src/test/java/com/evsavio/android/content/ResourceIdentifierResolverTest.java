/*
 * Resolves resource names in the application's own package through the factory's resolver, falling
 * back to the given default id when the name is missing or names another resource type.
 */
package com.evsavio.android.content;

import static org.junit.Assert.assertEquals;

import com.evsavio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdentifierResolverTest {
	@Test
	public void namesAreLookedUpInTheContextsPackageElseTheGivenIdStands() {
		final ResourceIdentifierResolver resolver = ResourceIdentifierResolverFactory.getResolver(RuntimeEnvironment.getApplication());
		assertEquals(R.layout.pc_token_counter, resolver.resolveLayout("pc_token_counter", 7));
		assertEquals(7, resolver.resolveLayout("pc_missing_layout", 7));
		// pc_token_counter exists only as a layout, so the drawable lookup returns the fallback 7.
		assertEquals(7, resolver.resolveDrawable("pc_token_counter", 7));
	}
}
