/*
 * Decides which workspace projects become Node.js server modules and builds them. createModules
 * asks isNodeProject, which accepts a project with an accessible package.json at its root or,
 * failing that, one carrying the default version of the Node.js project facet. A matching project
 * yields a single module named after the project, with type com.ibm.cftools.nodejs.module and
 * version 1.0. getModuleDelegate later wraps the module's project in a new NodejsModule on each
 * call.
 */
package com.ibm.cftools.nodejs.core.internal.modules;

import com.ibm.cftools.nodejs.core.internal.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.util.ProjectModuleFactoryDelegate;

/**
 * Generates Modules for the server and project
 */
public class NodejsModuleFactory extends ProjectModuleFactoryDelegate {

    private static final String PACKAGE_JSON = "package.json";
    private static String PROPERTY_MODULE_NO_FACET = "org.eclipse.cft.server.core.property.PROPERTY_MODULE_NO_FACET"; //$NON-NLS-1$

    /**
     * Default constructor
     */
    public NodejsModuleFactory() {
        super();
        if (Logger.INFO) {
            Logger.println("/debug/info", this, "NodejsModuleFactory()", "Constructor start"); //$NON-NLS-1$
        }

    }

    /**
     * Returns a new NodejsModule for the project of the given module
     */
    public ModuleDelegate getModuleDelegate(IModule module) {

        NodejsModule nm = new NodejsModule(module.getProject());

        if (Logger.INFO) {
            Logger.println("/debug/info", this, "getModuleDelegate()", "module=" + module + " NodejsModule=" + nm);
        }
        return nm;

    }

    /**
     * Overrides the createModules method in ProjectModuleFactoryDelegate
     */
    protected IModule[] createModules(IProject project) {        
    	boolean canCreate = isNodeProject(project);
		if (canCreate) {
			Map<String, String> properties = new HashMap<String, String>();
			// The no-facet property is set to "true" whether the project was accepted through
			// package.json or through the facet.
			properties.put(PROPERTY_MODULE_NO_FACET, "true");
			IModule module = createModule(project.getName(), project.getName(),
					"com.ibm.cftools.nodejs.module", "1.0",
					project, properties);

			if (Logger.INFO) {
				Logger.println("/debug/info", this, "createModules()",
						"module=" + module); //$NON-NLS-1$ //NON-NLS-2$
			}

			if (module != null)
				return new IModule[] { module };
		}
        // Non-Node projects and a null result from createModule both end here with null rather
        // than an empty array.
        return null;
    }
    
	@Override
	public IModule[] getModules(IProject project) {
		return super.getModules(project);
	}

	private boolean isNodeProject(IProject project) {
    	boolean canCreate = false;
		IFile packageJsonFile = project.getFile(PACKAGE_JSON);
		if (packageJsonFile != null && packageJsonFile.isAccessible()) {
			// A root-level package.json is enough on its own, so the facet lookup is skipped.
			return true;
		}
		// try Facet
		try {
			IFacetedProject facetedProject = ProjectFacetsManager.create(project);
			IProjectFacet projectFacet = ProjectFacetsManager
					.getProjectFacet("com.ibm.cftools.nodejs.module");
			if (facetedProject != null) {
				// Only the facet's default version is checked, so a project carrying a different
				// version of it is rejected.
				canCreate = facetedProject.hasProjectFacet(projectFacet
						.getDefaultVersion());
			}
		} catch (Exception e) {
			// Any failure in the facet lookup is logged and leaves canCreate false, so the project
			// gets no module.
			if (Logger.ERROR) {
				Logger.println("/debug/error", this, "createModules()",
						"Error when creating ProjectFacetsManager for project="
								+ project, e);
			}
		}
		return canCreate;
    	
    }

}
