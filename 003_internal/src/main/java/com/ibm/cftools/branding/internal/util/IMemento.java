/*
 * Declares a tree node with a name, an id, typed key/value attributes and typed child nodes.
 * CacheUtil navigates its cache file through getChildren, getString, getInteger, createChild and
 * putString.
 */
package com.ibm.cftools.branding.internal.util;

import java.util.List;

public interface IMemento {

	static final String TAG_ID = "IMemento.internal.id"; //$NON-NLS-1$

	IMemento createChild(String type);

	IMemento createChild(String type, String id);

	IMemento getChild(String type);

	IMemento[] getChildren(String type);

	Float getFloat(String key);

	String getId();

	String getName();

	Integer getInteger(String key);

	String getString(String key);

	Boolean getBoolean(String key);

	List getNames();

	void putFloat(String key, float value);

	void putInteger(String key, int value);

	void putBoolean(String key, boolean value);

	void putMemento(IMemento memento);

	void putString(String key, String value);

}
