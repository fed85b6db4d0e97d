/*
 * Stand-in for the IDE maker's wiring library: the members the plug-in calls.
 */
package com._1c.g5.wiring;

/**
 * A service that holds resources (listeners, files) while the plug-in that owns it runs. The owner
 * activates it when it starts and deactivates it when it stops.
 */
public interface IManagedService
{
    /**
     * Acquires the service's resources, for example registers its listeners.
     */
    void activate();

    /**
     * Releases what {@link #activate()} acquired.
     */
    void deactivate();
}
