/*
 * Checks the rules that CloudFoundryBluemixServerBehaviour's publishing depends on, starting the
 * IDE host where a real server is needed: the order in which module paths are published, how
 * application notifications update tracked flags and the server's module state, when an
 * application counts as changed and must be published, how application and deploy names are
 * picked, and that the server itself refuses start, stop and restart. Helpers build plain modules
 * and join module paths into names so the expected calls read as text.
 */
package com.ibm.cftools.branding.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Module;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerType;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.jupiter.api.Test;

import com.ibm.st.common.core.internal.PublishUnit;
import com.ibm.st.common.core.internal.connection.IApplicationNotificationListener.State;
import com.ibm.st.common.jee.core.internal.JEEPublisher;

import host.IdeHost;

/** The rules CloudFoundryBluemixServerBehaviour's publish rests on. */
class PublishRulesTest {
	/**
	 * Short aliases for the delta kinds; the recorded calls show them as numbers, 0 for NO_CHANGE,
	 * 1 for ADDED, 2 for CHANGED and 3 for REMOVED.
	 */
	static final int NO_CHANGE = ServerBehaviourDelegate.NO_CHANGE, ADDED = ServerBehaviourDelegate.ADDED, CHANGED = ServerBehaviourDelegate.CHANGED,
			REMOVED = ServerBehaviourDelegate.REMOVED;

	static IModule module(String name, String type, Map<String, String> properties) {
		// The module's name doubles as its id, and its version is fixed at 1.0.
		return new Module(null, name, name, type, "1.0", null, properties);
	}

	static IModule node(String name) {
		return module(name, "com.ibm.cftools.nodejs.module", null);
	}

	static String names(IModule[] path) {
		StringBuilder sb = new StringBuilder();
		for (IModule m : path) {
			// Joins the path with slashes, so {b, child} becomes "b/child".
			sb.append(sb.length() == 0 ? "" : "/").append(m.getName());
		}
		return sb.toString();
	}

	/** Records the module paths the superclass publishes and the modules removed. */
	static class RecordingBehaviour extends CloudFoundryBluemixServerBehaviour {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor) {
			// Records instead of publishing, as deltaKind:path, e.g. "2:b/child" for a changed
			// child path.
			calls.add(deltaKind + ":" + names(module));
		}

		@Override
		public void moduleRemoved(IModule[] module) {
			calls.add("removed:" + names(module));
			// Delegates after recording so the superclass still does its bookkeeping for the
			// removed module.
			super.moduleRemoved(module);
		}
	}

	@Test
	void publishModulesTakesAddedThenOtherThenDeletedAppsWithTheirChildren() throws Exception {
		IdeHost.start(new File("target/platform"));
		IServer server = new ServerType("test.server", null).createServer(null, null, null, null).save(true, null);
		RecordingBehaviour behaviour = new RecordingBehaviour();
		behaviour.initialize((Server) server, new NullProgressMonitor());
		IModule a = node("a"), b = node("b"), child = node("child"), c = node("c"), d = node("d");
		// The input lists removed c first and added a last, with each delta kind at the same index
		// in kinds.
		List<IModule[]> modules = Arrays.asList(new IModule[] { c }, new IModule[] { b }, new IModule[] { b, child }, new IModule[] { d }, new IModule[] { a });
		List<Integer> kinds = Arrays.asList(REMOVED, CHANGED, CHANGED, NO_CHANGE, ADDED);
		MultiStatus multi = new MultiStatus("test", 0, "publish", null);
		behaviour.publishModules(IServer.PUBLISH_INCREMENTAL, modules, kinds, multi, new NullProgressMonitor());
		// Publishing reorders them: the added app a, then the changed b followed by its child
		// path, then the unchanged d, and last the removed c, which is published and then reported
		// through moduleRemoved.
		assertEquals(Arrays.asList("1:a", "2:b", "2:b/child", "0:d", "3:c", "removed:c"), behaviour.calls);
		// After publishModules finishes, the server is left with no pending publish.
		assertEquals(IServer.PUBLISH_STATE_NONE, server.getServerPublishState());
	}

	@Test
	void notificationsMapToTrackerStatesAndTheModuleState() throws Exception {
		IdeHost.start(new File("target/platform"));
		IModule app = node("app");
		IServer server = new ServerType("test.server", null).createServer(null, null, null, null).save(true, null);
		IServerWorkingCopy wc = server.createWorkingCopy();
		// The app is added to the server first so the server holds a module state for its path.
		wc.modifyModules(new IModule[] { app }, null, null);
		wc.save(true, null);
		CloudFoundryBluemixServerBehaviour behaviour = new CloudFoundryBluemixServerBehaviour();
		behaviour.initialize((Server) server, new NullProgressMonitor());
		BluemixApplicationNotificationListener listener = new BluemixApplicationNotificationListener("app", behaviour);
		IModule[] path = new IModule[] { app };

		listener.handleState(State.UNKNOWN, State.STARTED);
		// Going from UNKNOWN to STARTED sets the module state to started but leaves flags 1 and 2
		// unset, unlike the later INSTALLED to STARTED step, which sets both.
		assertFalse(behaviour.appHasState("app", 1 | 2));
		assertEquals(IServer.STATE_STARTED, server.getModuleState(path));
		listener.handleState(State.STARTED, State.STOPPING);
		assertEquals(IServer.STATE_STOPPING, server.getModuleState(path));
		listener.handleState(State.STOPPING, State.STOPPED);
		assertTrue(behaviour.appHasState("app", 4));
		assertEquals(IServer.STATE_STOPPED, server.getModuleState(path));
		listener.handleState(State.STOPPED, State.STARTING);
		assertEquals(IServer.STATE_STARTING, server.getModuleState(path));
		listener.handleState(State.STARTING, State.INSTALLED);
		// INSTALLED sets flag 8 and maps the module state to unknown.
		assertTrue(behaviour.appHasState("app", 8));
		assertEquals(IServer.STATE_UNKNOWN, server.getModuleState(path));
		listener.handleState(State.INSTALLED, State.STARTED);
		assertTrue(behaviour.appHasState("app", 1) && behaviour.appHasState("app", 2));
		assertEquals(IServer.STATE_STARTED, server.getModuleState(path));

		BluemixApplicationNotificationListener other = new BluemixApplicationNotificationListener("other", behaviour);
		// An update failure sets flag 32 without flag 2; a later successful update sets flag 2.
		other.handleApplicationUpdateFailed();
		assertTrue(behaviour.appHasState("other", 32));
		assertFalse(behaviour.appHasState("other", 2));
		other.handleApplicationUpdated();
		assertTrue(behaviour.appHasState("other", 2));
	}

	@Test
	void anAppIsChangedWhenItOrAChildIsAndOnlyChangedAppsArePublishedIncrementally() {
		CloudFoundryBluemixServerBehaviour behaviour = new CloudFoundryBluemixServerBehaviour();
		PublishUnit unchanged = new PublishUnit(new IModule[] { node("x") }, NO_CHANGE);
		PublishUnit parent = new PublishUnit(new IModule[] { node("p") }, NO_CHANGE);
		parent.addChild(new PublishUnit(new IModule[] { node("p"), node("q") }, CHANGED));
		assertFalse(behaviour.isChanged(unchanged));
		// p has NO_CHANGE itself but its child is CHANGED, so p counts as changed.
		assertTrue(behaviour.isChanged(parent));
		assertFalse(behaviour.isApplicationPublishRequired(IServer.PUBLISH_INCREMENTAL, unchanged));
		// Incremental and auto publishes skip an unchanged app, while full and clean publishes
		// always require it.
		assertFalse(behaviour.isApplicationPublishRequired(IServer.PUBLISH_AUTO, unchanged));
		assertTrue(behaviour.isApplicationPublishRequired(IServer.PUBLISH_AUTO, parent));
		assertTrue(behaviour.isApplicationPublishRequired(IServer.PUBLISH_FULL, unchanged));
		assertTrue(behaviour.isApplicationPublishRequired(IServer.PUBLISH_CLEAN, unchanged));
	}

	@Test
	void appAndDeployNamesOfPackagedServersAndOtherModules() {
		CloudFoundryBluemixServerBehaviour behaviour = new CloudFoundryBluemixServerBehaviour();
		IModule named = module("wlpServer", "com.ibm.ws.st.server.wlp", Map.of("org.eclipse.wst.server.core.deployName", "deployedServer"));
		IModule plain = module("plainServer", "com.ibm.ws.st.server.wlp", null);
		IModule ear = module("ear", "jst.ear", null);
		JEEPublisher publisher = new JEEPublisher() {
			@Override
			public String getAppDeployName(IModule module, String appName) {
				return module.getName() + " of " + appName;
			}
		};
		// The deployName property wins over the module name; without it a packaged server uses its
		// own name, and the node module gets "myapp".
		assertEquals("deployedServer", behaviour.getAppName(new PublishUnit(new IModule[] { named }, NO_CHANGE)));
		assertEquals("plainServer", behaviour.getAppName(new PublishUnit(new IModule[] { plain }, NO_CHANGE)));
		assertEquals("myapp", behaviour.getAppName(new PublishUnit(new IModule[] { node("n") }, NO_CHANGE)));
		assertEquals("plainServer", behaviour.getAppDeployName(new PublishUnit(new IModule[] { plain }, NO_CHANGE), publisher));
		// With a child ear under the packaged server the publisher is asked about the ear with the
		// app name "ear", and a single node module is passed with "myapp"; a lone packaged server
		// gets its app name without the publisher's format.
		assertEquals("ear of ear", behaviour.getAppDeployName(new PublishUnit(new IModule[] { plain, ear }, NO_CHANGE), publisher));
		assertEquals("n of myapp", behaviour.getAppDeployName(new PublishUnit(new IModule[] { node("n") }, NO_CHANGE), publisher));
	}

	@Test
	void theServerItselfCannotBeStartedStoppedOrRestarted() {
		CloudFoundryBluemixServerBehaviour behaviour = new CloudFoundryBluemixServerBehaviour();
		// Each of start, stop and restart answers CANCEL_STATUS, whatever the launch mode.
		assertEquals(Status.CANCEL_STATUS, behaviour.canStart("run"));
		assertEquals(Status.CANCEL_STATUS, behaviour.canStop());
		assertEquals(Status.CANCEL_STATUS, behaviour.canRestart("debug"));
	}
}
