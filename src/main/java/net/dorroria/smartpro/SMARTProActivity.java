/*
 * Sets up the SMARTPro activity on the CCPS base. Construction registers this package for resource
 * lookup and adds the SMARTPro loadables. Launch instructions are handed to a script function, and
 * the activity declares a single XML resource.
 */
package net.dorroria.smartpro;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.CCPSActivity;
import net.dorroria.ccps.ResourceFinder;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.script.loadables.CCPSLoadableFinder;

public class SMARTProActivity extends CCPSActivity {
  
  public SMARTProActivity() {
    ResourceFinder.registerResourcePackage("net.dorroria.smartpro");
    CCPSLoadableFinder.registerCCPSLoadables(new SMARTProCCPSLoadables());
  } // SMARTProActivity
  
  @Override
  public final void launchedWithInstruction(String instruction, HashMap<String, String> userInfo) {
    // The instruction and user info go unchanged to the script function named
    // "LaunchedWithInstruction".
    Functions.callFunction("LaunchedWithInstruction", instruction, userInfo);
  } // launchedWithInstruction

  @Override
  public final Class<?> getBackgroundServiceClass() {
    // Returning null names no background service class.
    return null;
  } // getBackgroundServiceClass

  @Override
  public final Set<String> getCCPSXmlResources() {
    // A new set is built on every call, holding only "smartpro.xml".
    Set<String> result = new HashSet<String>();
    result.add("smartpro.xml");
    return result;
  } // getCCPSXmlResources

} // SMARTProActivity
