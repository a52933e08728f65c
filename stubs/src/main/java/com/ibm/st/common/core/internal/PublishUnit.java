/* Stand-in for the IBM server tools common core (com.ibm.st.common): only the members the project calls. */
package com.ibm.st.common.core.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/** A module path to publish with its delta kind, linked to its parent and children. */
public class PublishUnit {
	private final IModule[] module;
	private final int deltaKind;
	private PublishUnit parent;
	private final List<PublishUnit> children = new ArrayList<PublishUnit>();

	public PublishUnit(IModule[] module, int deltaKind) {
		this.module = module;
		this.deltaKind = deltaKind;
	}

	public IModule[] getModule() {
		return module;
	}

	public int getDeltaKind() {
		return deltaKind;
	}

	public String getModuleName() {
		return module[module.length - 1].getName();
	}

	public PublishUnit getParent() {
		return parent;
	}

	public void setParent(PublishUnit parent) {
		this.parent = parent;
	}

	public List<PublishUnit> getChildren() {
		return children;
	}

	public void addChild(PublishUnit child) {
		children.add(child);
	}

	/** True when this unit or one below it has a delta kind other than NO_CHANGE. */
	public boolean hasChanges() {
		if (deltaKind != ServerBehaviourDelegate.NO_CHANGE) {
			return true;
		}
		for (PublishUnit child : children) {
			if (child.hasChanges()) {
				return true;
			}
		}
		return false;
	}

	/** This module path and every path below it, parents first. */
	public List<IModule[]> getModuleList() {
		List<IModule[]> list = new ArrayList<IModule[]>();
		list.add(module);
		for (PublishUnit child : children) {
			list.addAll(child.getModuleList());
		}
		return list;
	}

	/** The delta kinds in the order of getModuleList. */
	public List<Integer> getDeltaKindList() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(deltaKind);
		for (PublishUnit child : children) {
			list.addAll(child.getDeltaKindList());
		}
		return list;
	}

	public String toString() {
		return "PublishUnit[" + getModuleName() + ", delta=" + deltaKind + ", children=" + children.size() + "]";
	}
}
