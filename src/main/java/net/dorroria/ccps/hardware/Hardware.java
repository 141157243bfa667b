package net.dorroria.ccps.hardware;

/**
 * Common super class for hardware specific classes.
 */
public abstract class Hardware
{


}
