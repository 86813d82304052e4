/*
 * Holds a requested component with the sub-component map it is limited to; nothing here is
 * persisted.
 */
package oracle.rat.tfa.entity;

import java.util.Map;

/** A component asked for in a request, with the sub-components it is limited to (database, instance ...). */
public class ComponentEntity {

	private final String component;
	private final Map<String, String> subComponents;

	public ComponentEntity(String component, Map<String, String> subComponents) {
		this.component = component;
		this.subComponents = subComponents;
	}

	public String getComponent() {
		return component;
	}

	public Map<String, String> getSubComponents() {
		return subComponents;
	}

	public String toString() {
		// Appends the map's own toString directly after the component name.
		return component + subComponents;
	}
}
