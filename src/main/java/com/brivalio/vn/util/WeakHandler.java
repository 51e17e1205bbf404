/*
 * Handler base holding its target weakly; getReference returns null after the target is
 * garbage-collected.
 */
package com.brivalio.vn.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler <T> extends Handler {

	private WeakReference<T> reference;
	
	public WeakHandler(T root)
    {
		reference = new WeakReference<T>(root);
    }
	
	public T getReference() {
		return reference.get();
	}
}
