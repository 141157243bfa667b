/*
 * Lists the script classes SMARTPro makes loadable: server communication, media items and map
 * utilities, each added when initLoadables runs.
 */
package net.dorroria.smartpro;

import net.dorroria.ccps.script.MapUtils;
import net.dorroria.ccps.script.SPMediaItem;
import net.dorroria.ccps.script.SPServerCommunication;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.script.loadables.CCPSLoadables;

public final class SMARTProCCPSLoadables extends CCPSLoadables {

  @Override
  protected final void initLoadables() {
    // Casting through the raw Class type lets each class pass addLoadable's generic bound.
    addLoadable((Class<? extends CCPSLoadable>) (Class) SPServerCommunication.class);
    addLoadable((Class<? extends CCPSLoadable>) (Class) SPMediaItem.class);
    addLoadable((Class<? extends CCPSLoadable>) (Class) MapUtils.class);
  } // initLoadables

} // SMARTProCCPSLoadables
