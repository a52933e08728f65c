/* Stand-in for the Web Tools server framework (org.eclipse.wst.server.core), the host of these plug-ins: only the members the project calls. */
package org.eclipse.wst.server.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerListener;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerEvent;
import org.eclipse.wst.server.core.model.IModuleFile;
import org.eclipse.wst.server.core.model.IModuleFolder;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * A server in memory: attributes, modules, states and listeners, its delegate and behaviour from
 * its type, and the publish that hands each module path with its delta kind to the behaviour.
 */
public class Server implements IServer {
	private final String id;
	private final ServerType type;
	private final IRuntime runtime;
	final Map<String, Object> attributes = new HashMap<String, Object>();
	final List<IModule> modules = new ArrayList<IModule>();
	private int serverState = STATE_UNKNOWN;
	private int serverPublishState = PUBLISH_STATE_UNKNOWN;
	private final Map<String, Integer> moduleStates = new HashMap<String, Integer>();
	private final Map<String, Integer> modulePublishStates = new HashMap<String, Integer>();
	private final List<IServerListener> listeners = new CopyOnWriteArrayList<IServerListener>();
	/** Module paths published so far, with the modification stamps of their files. */
	private final Map<String, IModule[]> publishedPaths = new LinkedHashMap<String, IModule[]>();
	private final Map<String, Map<String, Long>> publishedStamps = new HashMap<String, Map<String, Long>>();
	private ServerDelegate delegate;
	private ServerBehaviourDelegate behaviour;

	Server(String id, ServerType type, IRuntime runtime) {
		this.id = id;
		this.type = type;
		this.runtime = runtime;
		attributes.put("name", id);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return (String) attributes.get("name");
	}

	public IServerType getServerType() {
		return type;
	}

	public IRuntime getRuntime() {
		return runtime;
	}

	public synchronized IModule[] getModules() {
		return modules.toArray(new IModule[modules.size()]);
	}

	public String getAttribute(String name, String defaultValue) {
		Object value = attributes.get(name);
		return value instanceof String ? (String) value : defaultValue;
	}

	public boolean getAttribute(String name, boolean defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	public synchronized ServerDelegate getDelegate(IProgressMonitor monitor) {
		if (delegate == null && type.getElement() != null) {
			try {
				delegate = (ServerDelegate) type.getElement().createExecutableExtension("class");
				delegate.initialize(this);
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
		}
		return delegate;
	}

	public synchronized ServerBehaviourDelegate getBehaviourDelegate(IProgressMonitor monitor) {
		if (behaviour == null && type.getElement() != null && type.getElement().getAttribute("behaviourClass") != null) {
			try {
				behaviour = (ServerBehaviourDelegate) type.getElement().createExecutableExtension("behaviourClass");
			} catch (CoreException e) {
				throw new IllegalStateException(e);
			}
			behaviour.initialize(this, monitor == null ? new NullProgressMonitor() : monitor);
		}
		return behaviour;
	}

	public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
		if (adapter.isInstance(this)) {
			return this;
		}
		Object d = getDelegate(monitor);
		if (adapter.isInstance(d)) {
			return d;
		}
		Object b = getBehaviourDelegate(monitor);
		return adapter.isInstance(b) ? b : Platform.getAdapterManager().loadAdapter(this, adapter.getName());
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter) {
		return (T) loadAdapter(adapter, null);
	}

	public int getServerState() {
		return serverState;
	}

	/**
	 * This stub stores the state and fires a state-change event on every call, even when the state
	 * is unchanged, whereas the framework's Server returns early without an event in that case.
	 */
	public void setServerState(int state) {
		serverState = state;
		fire(new ServerEvent(ServerEvent.SERVER_CHANGE | ServerEvent.STATE_CHANGE, this, state));
	}

	public int getServerPublishState() {
		return serverPublishState;
	}

	/**
	 * Only the field is set here; the framework's Server also notifies its listeners of a
	 * publish-state change, but this stub fires no event.
	 */
	public void setServerPublishState(int state) {
		serverPublishState = state;
	}

	public int getModuleState(IModule[] module) {
		Integer state = moduleStates.get(key(module));
		return state == null ? STATE_UNKNOWN : state;
	}

	public void setModuleState(IModule[] module, int state) {
		moduleStates.put(key(module), state);
		fire(new ServerEvent(ServerEvent.MODULE_CHANGE | ServerEvent.STATE_CHANGE, this, state));
	}

	public void setModulePublishState(IModule[] module, int state) {
		modulePublishStates.put(key(module), state);
	}

	public void addServerListener(IServerListener listener) {
		listeners.add(listener);
	}

	private void fire(ServerEvent event) {
		for (IServerListener listener : listeners) {
			listener.serverChanged(event);
		}
	}

	public IPath getTempDirectory(boolean recycle) {
		IPath path = Platform.getStateLocation(Platform.getBundle(ServerPlugin.PLUGIN_ID)).append("tmp-" + Integer.toHexString(id.hashCode()));
		path.toFile().mkdirs();
		return path;
	}

	public IModuleResource[] getResources(IModule[] module) {
		ModuleDelegate md = (ModuleDelegate) module[module.length - 1].loadAdapter(ModuleDelegate.class, null);
		try {
			return md == null ? new IModuleResource[0] : md.members();
		} catch (CoreException e) {
			return new IModuleResource[0];
		}
	}

	/** The files added, changed or removed since the module path was last published. */
	public IModuleResourceDelta[] getPublishedResourceDelta(IModule[] module) {
		Map<String, Long> before = publishedStamps.get(key(module));
		Map<String, Long> now = stamps(module);
		List<IModuleResourceDelta> deltas = new ArrayList<IModuleResourceDelta>();
		Map<String, IModuleResource> files = new HashMap<String, IModuleResource>();
		collect(getResources(module), files);
		for (Map.Entry<String, Long> e : now.entrySet()) {
			Long old = before == null ? null : before.get(e.getKey());
			if (old == null || !old.equals(e.getValue())) {
				deltas.add(new Delta(files.get(e.getKey()), old == null ? IModuleResourceDelta.ADDED : IModuleResourceDelta.CHANGED));
			}
		}
		if (before != null) {
			for (String path : before.keySet()) {
				if (!now.containsKey(path)) {
					deltas.add(new Delta(new RemovedFile(path), IModuleResourceDelta.REMOVED));
				}
			}
		}
		return deltas.toArray(new IModuleResourceDelta[deltas.size()]);
	}

	private Map<String, Long> stamps(IModule[] module) {
		Map<String, IModuleResource> files = new HashMap<String, IModuleResource>();
		collect(getResources(module), files);
		Map<String, Long> result = new HashMap<String, Long>();
		for (Map.Entry<String, IModuleResource> e : files.entrySet()) {
			result.put(e.getKey(), ((IModuleFile) e.getValue()).getModificationStamp());
		}
		return result;
	}

	private static void collect(IModuleResource[] resources, Map<String, IModuleResource> files) {
		for (IModuleResource r : resources) {
			if (r instanceof IModuleFolder) {
				collect(((IModuleFolder) r).members(), files);
			} else if (r instanceof IModuleFile) {
				files.put(r.getModuleRelativePath().append(r.getName()).toString(), r);
			}
		}
	}

	static String key(IModule[] module) {
		StringBuilder sb = new StringBuilder();
		for (IModule m : module) {
			sb.append(m.getId()).append('|');
		}
		return sb.toString();
	}

	/** Every module path of the server: each module, then its children below it. */
	public List<IModule[]> getAllModules() {
		List<IModule[]> paths = new ArrayList<IModule[]>();
		for (IModule m : getModules()) {
			addPaths(new IModule[] { m }, paths);
		}
		return paths;
	}

	private void addPaths(IModule[] path, List<IModule[]> paths) {
		paths.add(path);
		IModule[] children = getDelegate(null) == null ? null : getDelegate(null).getChildModules(path);
		if (children != null) {
			for (IModule child : children) {
				IModule[] childPath = Arrays.copyOf(path, path.length + 1);
				childPath[path.length] = child;
				addPaths(childPath, paths);
			}
		}
	}

	public synchronized IStatus publish(int kind, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		List<IModule[]> paths = getAllModules();
		List<Integer> deltaKinds = new ArrayList<Integer>();
		for (IModule[] path : paths) {
			String k = key(path);
			if (!publishedPaths.containsKey(k)) {
				deltaKinds.add(ServerBehaviourDelegate.ADDED);
			} else {
				deltaKinds.add(stamps(path).equals(publishedStamps.get(k)) ? ServerBehaviourDelegate.NO_CHANGE : ServerBehaviourDelegate.CHANGED);
			}
		}
		List<String> current = new ArrayList<String>();
		for (IModule[] path : paths) {
			current.add(key(path));
		}
		for (Map.Entry<String, IModule[]> e : publishedPaths.entrySet()) {
			if (!current.contains(e.getKey())) {
				paths.add(e.getValue());
				deltaKinds.add(ServerBehaviourDelegate.REMOVED);
			}
		}
		MultiStatus multi = new MultiStatus(ServerPlugin.PLUGIN_ID, 0, "Publishing " + getName(), null);
		try {
			getBehaviourDelegate(monitor).publish(kind, paths, deltaKinds, multi, monitor);
		} catch (CoreException e) {
			multi.add(e.getStatus());
		}
		if (multi.getSeverity() < IStatus.ERROR) {
			publishedPaths.clear();
			publishedStamps.clear();
			for (IModule[] path : getAllModules()) {
				publishedPaths.put(key(path), path);
				publishedStamps.put(key(path), stamps(path));
			}
		}
		return multi;
	}

	/**
	 * The modules and info arguments are ignored, so the job always publishes every module path of
	 * the server; the framework's method limits the publish to the modules given. The job also
	 * returns an OK status whatever the publish status was, which reaches only the listener.
	 */
	public void publish(final int kind, List<IModule[]> modules, IAdaptable info, final IOperationListener listener) {
		Job job = new Job("Publishing to " + getName()) {
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = Server.this.publish(kind, monitor);
				if (listener != null) {
					listener.done(status);
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	public IServerWorkingCopy createWorkingCopy() {
		return new ServerWorkingCopy(this);
	}

	public void delete() throws CoreException {
		ServerCore.removeServer(this);
	}

	public String toString() {
		return "Server[" + getName() + "," + type + "]";
	}

	/** Changes to a server, applied to it when saved. */
	static class ServerWorkingCopy implements IServerWorkingCopy {
		private final Server server;
		private final Map<String, Object> attributes;
		private final List<IModule> modules;

		ServerWorkingCopy(Server server) {
			this.server = server;
			this.attributes = new HashMap<String, Object>(server.attributes);
			this.modules = new ArrayList<IModule>(server.modules);
		}

		public String getId() {
			return server.getId();
		}

		public String getName() {
			return (String) attributes.get("name");
		}

		public void setName(String name) {
			attributes.put("name", name);
		}

		public IServerType getServerType() {
			return server.getServerType();
		}

		public IRuntime getRuntime() {
			return server.getRuntime();
		}

		public IModule[] getModules() {
			return modules.toArray(new IModule[modules.size()]);
		}

		public String getAttribute(String name, String defaultValue) {
			Object value = attributes.get(name);
			return value instanceof String ? (String) value : defaultValue;
		}

		public boolean getAttribute(String name, boolean defaultValue) {
			Object value = attributes.get(name);
			return value instanceof Boolean ? (Boolean) value : defaultValue;
		}

		public void setAttribute(String name, String value) {
			attributes.put(name, value);
		}

		public void setAttribute(String name, boolean value) {
			attributes.put(name, value);
		}

		public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException {
			if (server.getDelegate(monitor) != null) {
				server.getDelegate(monitor).modifyModules(add, remove, monitor);
			}
			if (add != null) {
				modules.addAll(Arrays.asList(add));
			}
			if (remove != null) {
				modules.removeAll(Arrays.asList(remove));
			}
		}

		public IServer save(boolean force, IProgressMonitor monitor) throws CoreException {
			synchronized (server) {
				server.attributes.clear();
				server.attributes.putAll(attributes);
				server.modules.clear();
				server.modules.addAll(modules);
			}
			ServerCore.addServer(server);
			return server;
		}

		public Object loadAdapter(Class<?> adapter, IProgressMonitor monitor) {
			return adapter.isInstance(this) ? this : server.loadAdapter(adapter, monitor);
		}

		@SuppressWarnings("unchecked")
		public <T> T getAdapter(Class<T> adapter) {
			return (T) loadAdapter(adapter, null);
		}
	}

	private static class Delta implements IModuleResourceDelta {
		private final IModuleResource resource;
		private final int kind;

		Delta(IModuleResource resource, int kind) {
			this.resource = resource;
			this.kind = kind;
		}

		public IModuleResource getModuleResource() {
			return resource;
		}

		public int getKind() {
			return kind;
		}

		/**
		 * Deltas here form a flat list of files with no children, whereas the framework builds a
		 * tree in which folder deltas hold the deltas of their members.
		 */
		public IModuleResourceDelta[] getAffectedChildren() {
			return new IModuleResourceDelta[0];
		}
	}

	private static class RemovedFile implements IModuleFile {
		private final IPath path;

		RemovedFile(String path) {
			this.path = new org.eclipse.core.runtime.Path(path);
		}

		public String getName() {
			return path.lastSegment();
		}

		public IPath getModuleRelativePath() {
			return path.removeLastSegments(1);
		}

		public long getModificationStamp() {
			return -1;
		}

		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}
}
