/*
 * Holds the loaded application data (screens, alerts, styles, skins and layout) in static fields
 * so any code can reach it without passing references. Each list setter rebuilds its whole
 * collection, while a null list leaves the previous value in place. Screens are keyed with a
 * package prefix; skins and alerts are keyed by their own name or id.
 */
package net.dorroria.ccps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.dorroria.ccps.obj.Alert;
import net.dorroria.ccps.obj.layout.AbstractLayout;
import net.dorroria.ccps.obj.screen.ScreenType;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.Style;
import net.dorroria.ccps.obj.style.StylesWrapper;

/**
 * This class acts as a singleton that holds references to application data.
 *
 */
public class AppContext {
    private static String currentSkin;
    private static HashMap<String, ScreenType> screenMap;
    private static HashMap<String, Alert> alertMap;
    private static StylesWrapper stylesWrapper;
	private static LinkedHashMap<String,Skin> skinMap;
    private static AbstractLayout layout;

	/**
	 * True once setScreens has received a non-null list; styles, skins, alerts and layout are not
	 * checked.
	 */
	public static boolean isInitialized() {
		return screenMap != null;
	}
	
	public static void setScreens(List<ScreenType> screens) {
		if (screens != null) {
			// A LinkedHashMap keeps screens in the list's order; a later screen with the same id
			// replaces the earlier one.
			screenMap = new LinkedHashMap<String, ScreenType>();
			for (ScreenType screen : screens) {
				screenMap.put(createScreenMapId(screen.id), screen);
			}
		}
	}
	
    public static ScreenType getScreen(String name) {
        return screenMap.get(createScreenMapId(name));
    }

    /**
     * Keys carry this package name as a prefix, e.g. "main" becomes "net.dorroria.ccps.main";
     * storing and lookup must both go through here.
     */
    private static String createScreenMapId(String screenId) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppContext.class.getPackage().getName()).append(".").append(screenId);
        return sb.toString();
    }
    
    public static void setLayout(AbstractLayout layout) {
    	AppContext.layout = layout;
    }
    
    public static AbstractLayout getLayout() {
		return layout;
	}

	public static void setStyles(List<Style> styles) {
		if( styles != null ) {
			stylesWrapper = new StylesWrapper(styles);
		}
	}
	
	public static StylesWrapper getStyles() {
		return stylesWrapper;
	}
	
	public static void setSkins(List<Skin> skins) {
		if( skins != null ) {
			skinMap = new LinkedHashMap<String, Skin>();
			for(Skin skin : skins) {
				// With several default skins the last one wins; with none, currentSkin keeps
				// whatever it held before.
				if(skin.def) {
					currentSkin = skin.name;
				}
				skinMap.put(skin.name, skin);
			}
		}
	}
	
	/**
	 * Returns a fresh list, so callers cannot change the map through it, and an empty list rather
	 * than null before setSkins.
	 */
	public static List<Skin> getSkins() {
		if( skinMap != null && skinMap.size() > 0 )
			return new ArrayList<Skin>(skinMap.values());
		else
			return new ArrayList<Skin>();
	}
	
	public static boolean setCurrentSkin(String skinName) {
		// An unknown name, or a call before setSkins, returns false and leaves the current skin
		// unchanged.
		if( skinMap != null && skinMap.keySet().contains(skinName) ) {
			currentSkin = skinName;
			return true;
		}
		return false;
	}
	
	public static Skin getCurrentSkin() {
		// Falls back to a default skin when no skin is selected, skins are unset, or the selected
		// name is not in the map.
		if( currentSkin == null || skinMap == null || skinMap.get(currentSkin) == null ) {
			return Skin.createDefaultSkin();
		}
		return skinMap.get(currentSkin);
	}

    public static void setAlerts(List<Alert> alerts) {
        if (alerts != null) {
            alertMap = new LinkedHashMap<String, Alert>();
            for (Alert alert: alerts) {
                alertMap.put(alert.id, alert);
            }
        }
    }

    /**
     * Hands back the live map, which is null until setAlerts gets a non-null list.
     */
    public static HashMap<String, Alert> getAlerts() {
        return alertMap;
    }
}
