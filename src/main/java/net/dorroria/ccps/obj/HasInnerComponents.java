package net.dorroria.ccps.obj;

import java.util.List;

/**
 * A component holding other components, searched when looking a component up by id.
 */
public interface HasInnerComponents {
	List<Component> getInnerComponents();
}
