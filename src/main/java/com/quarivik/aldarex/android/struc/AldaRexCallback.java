/*
 * Abstract callback whose one method receives any number of untyped arguments, which
 * implementations must cast themselves.
 */
package com.quarivik.aldarex.android.struc;

public abstract class AldaRexCallback {
	public abstract void callback(Object... params);
}
