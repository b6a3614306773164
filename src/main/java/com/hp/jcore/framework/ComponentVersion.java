package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.io.Serializable;

/**
 * The versions of a set of components: a subkey a group, a value a component, as in
 * &lt;Components&gt;&lt;client&gt;&lt;ui.jar&gt;1.2&lt;/ui.jar&gt;&lt;/client&gt;&lt;/Components&gt;.
 */
public class ComponentVersion implements Serializable {
	private PropertyDB m_db;

	public ComponentVersion(PropertyDB db) {
		m_db = db;
	}

	public PropertyDB getComponentDB() {
		return m_db;
	}
}
