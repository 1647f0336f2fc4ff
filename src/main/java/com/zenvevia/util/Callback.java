/*
 * Declares a single hook that hands an untyped result object to its implementer.
 */
package com.zenvevia.util;

public interface Callback {
	void onResult(Object resultObject);
}
