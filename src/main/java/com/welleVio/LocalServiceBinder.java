package com.welleVio;

import android.os.Binder;

/**
 * Hands the service itself to clients bound in the same process.
 */
public class LocalServiceBinder<T> extends Binder
{
    private final T service;

    public LocalServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
