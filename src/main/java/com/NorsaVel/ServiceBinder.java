/*
 * Wraps the service in a weak reference, so a binder that is still held does not keep the service
 * alive, and get() can return null once the service is collected.
 */
package com.NorsaVel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind: the bound activity reaches the service itself
 * through serviceReference.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
