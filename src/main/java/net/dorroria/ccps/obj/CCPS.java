/*
 * Holds the top-level objects of one definition: a data model, a layout, and lists of screens,
 * menus, styles, skins, alerts, functions and properties, plus the load, online, offline,
 * background and foreground actions. Every list starts empty and every action starts null, so
 * callers can iterate the lists at once but must test an action before running it.
 */
package net.dorroria.ccps.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.action.OnBackground;
import net.dorroria.ccps.obj.action.OnForeground;
import net.dorroria.ccps.obj.action.OnLoad;
import net.dorroria.ccps.obj.action.OnOffline;
import net.dorroria.ccps.obj.action.OnOnline;
import net.dorroria.ccps.obj.datamodel.DataModel;
import net.dorroria.ccps.obj.layout.AbstractLayout;
import net.dorroria.ccps.obj.menu.Menu;
import net.dorroria.ccps.obj.property.Property;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.Style;

public final class CCPS {
    public DataModel datamodel;
    public AbstractLayout layout;
    public List<ScreenType> screens = new ArrayList<>();
    public List<Menu> menus = new ArrayList<>();
    public List<Style> styles = new ArrayList<>();
    public List<Skin> skins = new ArrayList<>();
    public List<Alert> alerts = new ArrayList<>();
    public List<Function> functions = new ArrayList<>();
    /**
     * Maps a string key to a Text, which holds one value per locale key and resolves it on read.
     */
    public HashMap<String, Text> i18nStrings = new HashMap<>();
    public List<Property> properties = new ArrayList<>();
    public OnLoad onLoadAction = null;
    public OnOnline onOnlineAction;
    public OnOffline onOfflineAction;
    public OnBackground onBackgroundAction;
    public OnForeground onForegroundAction;
}
