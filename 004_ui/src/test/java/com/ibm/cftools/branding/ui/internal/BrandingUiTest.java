/*
 * Exercises the branding UI bundle on a running IDE platform and a CloudStandIn cloud: the Enable
 * Diego and Enable SSH commands, exception unwrapping, service icon choice, the application wizard
 * delegates and the menu property testers. Each command test deploys a project folder holding only
 * an empty package.json to one shared Bluemix server. It builds an ExecutionEvent whose selection
 * is that server module, answers any dialog by pressing a button on a timer, and waits for the
 * command's job by name. The test then reads the app from the cloud to see what the job changed.
 */
package com.ibm.cftools.branding.ui.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.cft.server.core.CFServiceOffering;
import org.eclipse.cft.server.core.internal.CloudFoundryServer;
import org.eclipse.cft.server.core.internal.client.CloudFoundryApplicationModule;
import org.eclipse.cft.server.ui.internal.wizards.ApplicationWizardDescriptor;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.ui.IServerModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.cftools.branding.internal.Messages;
import com.ibm.cftools.branding.ui.compatibility.BlueApplicationWizardDelegate;
import com.ibm.cftools.branding.ui.compatibility.BlueDefaultApplicationWizardDelegate;

import cloud.CloudStandIn;
import host.IdeHost;

/** The Diego and SSH commands, service icons, application wizard delegates and menu properties. */
class BrandingUiTest {
	/**
	 * Shared by every test; created once in start and stopped in stop.
	 */
	static CloudStandIn cloud;
	static IServer server;

	/**
	 * Starts the platform from target/platform before any test, then creates the cloud and a
	 * Bluemix server bound to its URL with the same user, password, org and space.
	 */
	@BeforeAll
	static void start() throws Exception {
		IdeHost.start(new File("target/platform"));
		cloud = new CloudStandIn("user", "secret", "org", "dev", "stand-in.local");
		server = IdeHost.createCloudServer("com.ibm.cftools.server", "Bluemix", cloud.getUrl(), "user", "secret", "org", "dev");
	}

	@AfterAll
	static void stop() {
		cloud.stop();
	}

	/**
	 * Creates target/projects/<name>, imports it, takes its first module and publishes it
	 * incrementally to the shared server, so the cloud then holds an app of that name. mkdirs does
	 * nothing for an existing folder and writeString overwrites package.json, so a repeated name
	 * reuses the folder.
	 */
	static IModule deploy(String name) throws Exception {
		File folder = new File("target/projects/" + name).getAbsoluteFile();
		folder.mkdirs();
		Files.writeString(new File(folder, "package.json").toPath(), "{}");
		IModule module = ServerUtil.getModules(IdeHost.importProject(folder))[0];
		IdeHost.modifyAndPublish(server, new IModule[] { module }, null, IServer.PUBLISH_INCREMENTAL);
		return module;
	}

	/**
	 * Pairs the module with the shared server as an IServerModule, the element this test puts in
	 * selections and in evaluation contexts.
	 */
	static IServerModule selected(IModule module) {
		return new IServerModule() {
			public IServer getServer() {
				return server;
			}

			public IModule[] getModule() {
				return new IModule[] { module };
			}
		};
	}

	/**
	 * The context's default variable is a plain Object, so the module is reachable only through
	 * the "selection" variable, which holds one IServerModule.
	 */
	static ExecutionEvent event(IModule module) {
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable("selection", new StructuredSelection(selected(module)));
		return new ExecutionEvent(null, Collections.emptyMap(), null, context);
	}

	/** Presses the dialog's button with that label, once the dialog is open. */
	static void pressLater(String label) {
		// Must be called before the command runs: timerExec only queues the search to run on the
		// UI thread 500 ms later, and it then searches every shell open at that moment.
		Display display = Display.getDefault();
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				press(shell, label);
			}
		});
	}

	/**
	 * Depth-first search through the widget tree under parent.
	 */
	static void press(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			// Mnemonic markers are stripped, so a button labelled "&Yes" matches "Yes"; firing
			// SWT.Selection with an empty Event runs the button's selection listeners as a click
			// would.
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label)) {
				c.notifyListeners(SWT.Selection, new Event());
				// Ends the scan of this composite only; a caller higher in the recursion keeps
				// scanning its remaining children.
				return;
			}
			if (c instanceof Composite) {
				press((Composite) c, label);
			}
		}
	}

	/**
	 * Polls the job manager up to 100 times, 50 ms apart (about 5 seconds), for a job with exactly
	 * this name, then joins it and returns its result. Returns null when no such job shows up,
	 * which the tests use to show that a command scheduled nothing.
	 */
	static IStatus waitForJob(String name) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Job job : Job.getJobManager().find(null)) {
				if (job.getName().equals(name)) {
					job.join();
					return job.getResult();
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void enableDiegoAsksAboutSshAndMovesTheApp() throws Exception {
		IModule module = deploy("diego");
		pressLater("Cancel");
		new EnableDiegoCommand().execute(event(module));
		// With Cancel pressed no enable job is found, so the app's diego flag stays false.
		assertNull(waitForJob(Messages.EnableDiegoCommand_ENABLE_JOB_NAME));
		assertEquals(false, cloud.findApp("diego").entity.get("diego"));

		// Pressing Yes both moves the app to Diego and turns on SSH, as the two entity checks
		// show.
		pressLater("Yes");
		new EnableDiegoCommand().execute(event(module));
		assertTrue(waitForJob(Messages.EnableDiegoCommand_ENABLE_JOB_NAME).isOK());
		assertEquals(true, cloud.findApp("diego").entity.get("diego"));
		assertEquals(true, cloud.findApp("diego").entity.get("enable_ssh"));

		// fixedbackend is listed in the cloud's fixedBackendApps; with No pressed the job then
		// ends with the backend-change error message.
		IModule fixed = deploy("fixedbackend");
		cloud.fixedBackendApps.add("fixedbackend");
		pressLater("No");
		new EnableDiegoCommand().execute(event(fixed));
		assertEquals(Messages.Error_CloudFoundryServerDoesNotSupportBackendChange, waitForJob(Messages.EnableDiegoCommand_ENABLE_JOB_NAME).getMessage());
	}

	@Test
	void enableSshSetsItOnTheApp() throws Exception {
		// The SSH command opens no dialog, so no press is queued before it runs.
		IModule module = deploy("ssh");
		new EnableSshCommand().execute(event(module));
		assertTrue(waitForJob(Messages.EnableSshCommand_ENABLE_JOB_NAME).isOK());
		assertEquals(true, cloud.findApp("ssh").entity.get("enable_ssh"));
	}

	/**
	 * extractException digs to the innermost cause: RuntimeException, then
	 * InvocationTargetException, then a CoreException whose status carries the
	 * IllegalStateException, which is what comes back.
	 */
	@Test
	void extractExceptionUnwrapsRuntimeCoreAndInvocationWrappers() {
		IllegalStateException cause = new IllegalStateException("cause");
		assertSame(cause, EnableDiegoCommand.extractException(new RuntimeException(new InvocationTargetException(new CoreException(
				new org.eclipse.core.runtime.Status(IStatus.ERROR, "x", "wrapped", cause))))));
		// A checked exception inside InvocationTargetException comes back itself, an exception
		// with no cause comes back as is, and null gives null.
		Exception checked = new Exception("checked");
		assertSame(checked, EnableDiegoCommand.extractException(new InvocationTargetException(checked)));
		RuntimeException last = new RuntimeException("no cause");
		assertSame(last, EnableDiegoCommand.extractException(last));
		assertNull(EnableDiegoCommand.extractException(null));
	}

	/**
	 * Of the four image URLs in the offering's metadata, the provider returns mediumImageUrl, the
	 * png, rather than the featured or plain svg URLs.
	 */
	@Test
	void serviceIconsComeFromTheOfferingOrTheBundledSet() throws Exception {
		BluemixServiceIconProvider provider = new BluemixServiceIconProvider();
		CFServiceOffering offering = new CFServiceOffering("cloudant",
				"{\"featuredImageUrl\":\"http://h/f.svg\",\"imageUrl\":\"http://h/i.SVG\",\"mediumImageUrl\":\"http://h/m.png\",\"smallImageUrl\":\"http://h/s.png\"}", "id");
		assertEquals(ImageDescriptor.createFromURL(new URL("http://h/m.png")), provider.getServiceIcon(offering, server));
		URL icons = CloudFoundryBrandingUIPlugin.getDefault().getBundle().getEntry("/icons/serviceIcons/");
		String[] names = { "default_darkblue.png", "default_green.png", "default_grey.png", "default_orange.png", "default_purple.png", "default_red.png" };
		// With null or "{}" metadata the icon is one of six bundled files picked by
		// Math.abs(name.hashCode()) % 6; "plain".hashCode() is 106748362, and 106748362 % 6 is 4,
		// so default_purple.png.
		String expected = names[Math.abs("plain".hashCode()) % 6];
		assertEquals(ImageDescriptor.createFromURL(new URL(icons, expected)), provider.getServiceIcon(new CFServiceOffering("plain", null, "id"), server));
		assertEquals(ImageDescriptor.createFromURL(new URL(icons, expected)), provider.getDefaultServiceIcon(new CFServiceOffering("plain", "{}", "id"), server));
		// The chosen icon resolves through FileLocator to a file that exists in the bundle.
		assertTrue(new File(org.eclipse.core.runtime.FileLocator.toFileURL(new URL(icons, expected)).getPath()).isFile());
	}

	/**
	 * Both delegate subclasses record in received what they are handed.
	 */
	@Test
	void wizardDelegatesGetTheCloudServerAndTheExistingCloudModule() throws Exception {
		IModule module = deploy("wizard");
		CloudFoundryApplicationModule expected = ((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module);
		List<Object> received = new ArrayList<Object>();
		BlueApplicationWizardDelegate delegate = new BlueApplicationWizardDelegate() {
			public List<IWizardPage> getWizardPages(ApplicationWizardDescriptor descriptor, CloudFoundryServer cloudServer, CloudFoundryApplicationModule appModule) {
				received.add(cloudServer);
				received.add(appModule);
				return new ArrayList<IWizardPage>();
			}
		};
		BlueDefaultApplicationWizardDelegate defaultDelegate = new BlueDefaultApplicationWizardDelegate() {
			protected List<IWizardPage> getWizardPages(ApplicationWizardDescriptor descriptor, CloudFoundryServer cloudServer, CloudFoundryApplicationModule appModule) {
				received.add(appModule);
				return getDefaultWizardPages(descriptor, cloudServer, appModule);
			}
		};
		// Each delegate returns an empty page list for the Bluemix server; received then holds the
		// CloudFoundryServer adapter and the existing cloud module from the plain delegate, then
		// the module again from the default one, whose pages come from getDefaultWizardPages.
		assertTrue(delegate.getWizardPages(null, server, module).isEmpty());
		assertTrue(defaultDelegate.getWizardPages(null, server, module).isEmpty());
		assertEquals(List.of(server.loadAdapter(CloudFoundryServer.class, null), expected, expected), received);
		// For a Liberty server both delegates return null instead of a page list.
		IServer liberty = IdeHost.createLibertyServer(IdeHost.createLibertyRuntime(new File("target/wlp").getAbsoluteFile(), "wlp"), "notCloud");
		assertNull(delegate.getWizardPages(null, liberty, module));
		assertNull(defaultDelegate.getWizardPages(null, liberty, module));
	}

	/**
	 * Gives the deployed module the BLUEMIX_APP_MGMT_ENABLE variable and dev mode, then checks
	 * each property tester through the expressions framework.
	 */
	@Test
	void menuPropertiesAreTestedThroughTheExpressionsFramework() throws Exception {
		IModule module = deploy("menu");
		CloudFoundryApplicationModule cfam = ((CloudFoundryServer) server.loadAdapter(CloudFoundryServer.class, null)).getExistingCloudModule(module);
		org.eclipse.cft.server.core.EnvironmentVariable hc = new org.eclipse.cft.server.core.EnvironmentVariable();
		hc.setVariable("BLUEMIX_APP_MGMT_ENABLE");
		hc.setValue("debug + hc");
		// hc stays referenced here, so the later setValue("debug") changes its value after this
		// call and the test expects isHcEnabled to follow.
		cfam.getDeploymentInfo().setEnvVariables(List.of(hc));
		((com.ibm.cftools.branding.internal.CloudFoundryBluemixServer) server.loadAdapter(CloudFoundryServer.class, null)).getBehaviour().setDevMap(module, true);
		// The value "debug + hc" makes isHcEnabled true, while "debug" alone makes it false.
		assertTrue(evaluate("isNodejsApplication", module));
		assertTrue(evaluate("isDevModeEnabled", module));
		assertFalse(evaluate("isModuleDebugging", module));
		assertTrue(evaluate("isHcEnabled", module));
		// In this platform Liberty counts as installed and RXA does not.
		assertTrue(evaluate("isLibertyInstalled", module));
		assertFalse(evaluate("isRXAInstalled", module));
		hc.setValue("debug");
		assertFalse(evaluate("isHcEnabled", module));
	}

	/**
	 * Builds a single test element for property com.ibm.cftools.branding.<property> with no args
	 * or value, converts it with ExpressionConverter and evaluates it with the selected
	 * IServerModule as default variable. Only TRUE maps to true, so FALSE and NOT_LOADED both give
	 * false.
	 */
	static boolean evaluate(String property, IModule module) throws Exception {
		String xml = "<test property=\"com.ibm.cftools.branding." + property + "\"/>";
		javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
		org.w3c.dom.Element element = builder.parse(new java.io.ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		EvaluationResult result = ExpressionConverter.getDefault().perform(element).evaluate(new EvaluationContext(null, selected(module)));
		return result == EvaluationResult.TRUE;
	}
}
