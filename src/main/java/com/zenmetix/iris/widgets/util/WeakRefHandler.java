/*
 * Handler that holds its target only weakly and passes each message to the subclass with that
 * target, dropping the message once the target has been collected.
 */
package com.zenmetix.iris.widgets.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakRefHandler<T> extends Handler
{
    private WeakReference<T> ref;

    public WeakRefHandler(T t)
    {
	ref = new WeakReference<T>(t);
    }

    @Override
    public final void handleMessage(Message msg)
    {
	T obj = ref.get();
	if (obj != null)
	{
	    handleMessageWithObject(obj, msg);
	}
    }

    protected abstract void handleMessageWithObject(T t, Message msg);
}
