/*
 * Lets a dynamic proxy stand for an object that is built only when first used. The volatile field,
 * checked again under the lock, makes the factory run at most once across threads as long as it
 * returns non-null.
 */
package com.e1c.langtool.internal.external.cache;

import com.google.inject.Provider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates its target on the first call made through the proxy, then hands every call to it.
 */
public class LazyLoadingInvocationHandler implements InvocationHandler
{
	private final Provider<Object> factory;
	private volatile Object target;

	public LazyLoadingInvocationHandler(Provider<Object> factory)
	{
		this.factory = factory;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Object current = target;
		if (current == null)
		{
			synchronized (this)
			{
				current = target;
				if (current == null)
				{
					current = factory.get();
					target = current;
				}
			}
		}
		try
		{
			return method.invoke(current, args);
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the reflection wrapper so callers of the proxy get the target's own
			// exception.
			throw e.getCause();
		}
	}
}
