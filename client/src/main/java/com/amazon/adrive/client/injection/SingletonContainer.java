package com.amazon.adrive.client.injection;

import java.util.HashMap;
import java.util.Map;

/*
 * Container - thread safe
 */
public class SingletonContainer {

	/*
	 * It is initialized on first call to getInstance(). Guarantees thread safety by JVM
	 */
	private static class InstanceHolder {
		static SingletonContainer instance = new SingletonContainer();
	}
	
	/**
	 * Get instance of this
	 * @return instance of this
	 */
	public static SingletonContainer getInstance() {
		// The holder class is loaded on first access, so the container is created lazily and the
		// JVM makes that creation thread-safe.
		return InstanceHolder.instance;
	}

	private final Map<Singleton, Object> singletons;
    
	 /**
     * Constructor
     */
	private SingletonContainer(){
        this.singletons = new HashMap<Singleton, Object>();
	}
	
	/**
	 * Register a singleton
	 * @param singleton singleton
	 * @param instance instance
	 */
	public synchronized void register(final Singleton singleton, final Object instance) {
		// Registering the same key again replaces the earlier instance.
		singletons.put(singleton, instance);
	}
	
	/**
	 * De-Register a singleton
	 * @param singleton singleton
	 */
	public synchronized void deRegister(final Singleton singleton) {
		singletons.remove(singleton);
	}
	
	/**
	 * Get instance of a singleton
	 * @param singleton singleton for which to get instance
	 * @return instance of the singleton
	 */
	public synchronized Object get(final Singleton singleton) {
		// Returns null for an unregistered key. Callers cast the result, so the registered object
		// must have the type they expect.
		return singletons.get(singleton);
	}
	
	/**
	 * Clear all the singletons
	 */
	public synchronized void clear() {
		singletons.clear();
	}
}
