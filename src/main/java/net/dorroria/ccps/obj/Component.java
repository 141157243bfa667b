package net.dorroria.ccps.obj;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.Display;

public abstract class Component
{
	/**
	 * An optional user-defined ID string of this component.
	 */
	public String id;

	/**
	 * The user-defined class that can be used to externally control the look of
	 * this component
	 */
	public String styleClass;

	/**
	 * When duplicate is false the component is passed to Display.putComponent under its new id.
	 * Pass true to set the id without that call.
	 */
	public final void setId(String id, boolean duplicate)
	{
		this.id = id;
		if (!duplicate)
		{
			Display.putComponent(this);
		}
	}

	/**
	 * Sets the style-class property of the Component. This is used to match this Component to a
	 * style or skin to define the look and feel of the object.
	 *
	 * @param styleClass The new style-class to apply to this Component.
	 */
	@ScriptCallable
	public void setClass(String styleClass)
	{
		this.styleClass = styleClass;
	}

	/**
	 * Performs a reload action on the Component.  A reload is an update of any values that might be dynamic.
	 */
	@ScriptCallable
	public abstract void reload();

	/**
	 * Checks whether this component, or any of its nested inner components, is of the given type.
	 *
	 * @param componentClass The component type to check for.
	 * @return True if the component is the desired component or contains the desired component in a nested fashion.  False otherwise.
	 */
	public final boolean containsComponentOfType(Class<?> componentClass)
	{
		// The isAssignableFrom check also matches subclasses. The search goes depth first through
		// HasInnerComponents, stops at the first match and treats a null inner list as empty.
		if (componentClass.isAssignableFrom(this.getClass()))
		{
			return (true);
		}
		else if (this instanceof HasInnerComponents)
		{
			List<Component> components = ((HasInnerComponents) this).getInnerComponents();
			if (components != null && !components.isEmpty())
			{
				for (Component component : components)
				{
					if (component.containsComponentOfType(componentClass))
					{
						return (true);
					}
				}
			}
		}
		return (false);
	}
}
