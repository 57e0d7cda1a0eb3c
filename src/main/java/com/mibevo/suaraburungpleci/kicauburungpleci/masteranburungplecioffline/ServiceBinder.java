package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service returns from onBind: clients take the service itself from service.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
