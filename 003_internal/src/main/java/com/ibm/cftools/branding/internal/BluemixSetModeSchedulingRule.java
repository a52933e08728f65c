package com.ibm.cftools.branding.internal;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

/**
 * Scheduling rule that conflicts with other rules of this kind working on the
 * same server and module, so that only one such job modifies the application
 * at a time.
 */
public class BluemixSetModeSchedulingRule implements ISchedulingRule {

	private IServer server;
	private IModule module;

	public BluemixSetModeSchedulingRule(IServer server, IModule module) {
		this.server = server;
		this.module = module;
	}

	public IServer getServer() {
		return server;
	}

	public IModule getModule() {
		return module;
	}

	@Override
	public boolean contains(ISchedulingRule rule) {
		// Contains any rule of this class, whatever its server or module.
		return rule instanceof BluemixSetModeSchedulingRule;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		if (rule instanceof BluemixSetModeSchedulingRule) {
			BluemixSetModeSchedulingRule appRule = (BluemixSetModeSchedulingRule) rule;
			IServer curServer = appRule.getServer();
			IModule curModule = appRule.getModule();
			// Rules conflict only when both the server id and the module id match. A rule with a
			// null server or module never conflicts with this one.
			if (curServer != null && curModule != null) {
				return curServer.getId().equals(server.getId()) && curModule.getId().equals(module.getId());
			}
		}
		return false;
	}
}
