/*
 * Lets scripts list the available skins and switch between them through AppContext.
 */
package net.dorroria.ccps.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.AppContext;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.skin.Skin;
import net.dorroria.ccps.obj.style.SkinStyles;
import net.dorroria.ccps.obj.style.Style;

public class SkinUtils {

	/**
	 * Builds one map per skin, in AppContext order, with name, description, bgSample, textSample
	 * and selected. The sample colours come from the skin's SAMPLE style. A missing style or
	 * colour still puts its key with a null value, so scripts always find both keys.
	 */
	@ScriptCallable
	public static List<HashMap<String, Object>> getSkins() {
		List<HashMap<String, Object>> skinsList = new ArrayList<HashMap<String, Object>>();

		List<Skin> skins = AppContext.getSkins();
		Skin currentSkin = AppContext.getCurrentSkin();
		HashMap<String, Object> skinHash;

		for (Skin skin : skins) {
			skinHash = new HashMap<String, Object>();
			skinHash.put("name", skin.name);
			skinHash.put("description", skin.description);

			Style sampleStyle = skin.getStyle(SkinStyles.SAMPLE);
			if (sampleStyle != null) {
				if (sampleStyle.backgroundColor != null) {
					skinHash.put("bgSample", sampleStyle.backgroundColor);
				}

				if (sampleStyle.textColor != null) {
					skinHash.put("textSample", sampleStyle.textColor);
				}

			}

			if (!skinHash.containsKey("bgSample")) {
				skinHash.put("bgSample", null);
			}

			if (!skinHash.containsKey("textSample")) {
				skinHash.put("textSample", null);
			}

			// selected is true only for the skin equal to AppContext's current skin.
			if (skin.equals(currentSkin)) {
				skinHash.put("selected", true);
			} else {
				skinHash.put("selected", false);
			}

			skinsList.add(skinHash);
		}
		return skinsList;
	}

	/**
	 * Non-string values, including null, are ignored and leave the current skin unchanged.
	 */
	@ScriptCallable
	public static void selectSkin(Object name) {
		if (name instanceof String) {
			AppContext.setCurrentSkin((String) name);
		}
	}

}
