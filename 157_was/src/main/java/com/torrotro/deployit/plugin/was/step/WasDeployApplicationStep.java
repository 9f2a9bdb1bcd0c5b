/*
 * Deploys an EAR, WAR or EJB JAR to targets in one WebSphere cell: it copies the artifact to the
 * cell's admin host, then runs a bundled wsadmin Jython script with a long list of positional
 * arguments. There is one public constructor per artifact kind. Each first calls the private
 * constructor for the settings they share, then fills in the fields for its artifact, then calls
 * validate and finally initDescription. execute flattens every mapping list into strings in a
 * fixed order that the script depends on. It returns true only when the script exits with 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.mapping.EjbReference;
import com.torrotro.deployit.ci.mapping.MdbListenerPortBinding;
import com.torrotro.deployit.ci.mapping.ResourceReference;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.SecurityRoleUserGroupMappings;
import com.torrotro.deployit.plugin.was.ci.WarsWebserversVirtualHostMapping;
import com.torrotro.deployit.plugin.was.ci.WasCell;
import com.torrotro.deployit.plugin.was.ci.WasClassLoaderMode;
import com.torrotro.deployit.plugin.was.ci.WasClassLoaderPolicy;
import com.torrotro.deployit.plugin.was.ci.WasManagedApacheHttpdServer;
import com.torrotro.deployit.plugin.was.ci.WasSharedLibrary;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWarClassLoaderMapping;
import com.torrotro.deployit.util.ExtendedStringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;

public class WasDeployApplicationStep extends WasStepBase {

    /**
     * Classpath location of the Jython script that execute passes to
     * executeWsadminJythonScriptResource.
     */
    protected static final String DEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/deploy-application.py";

    /**
     * Never null. Each public constructor passes the artifact through checkNotNull.
     */
    protected NamedDeployableArtifact application;
    /**
     * Suffix for the temporary file on the admin host: ".ear", ".war" or ".jar", depending on the
     * constructor used.
     */
    protected String extension;
    /**
     * validate requires at least one target and requires every target to belong to the step's
     * cell.
     */
    protected Collection<? extends WasTarget> targets;
    /**
     * Always a HashSet copy, never null, so duplicate servers collapse and iteration order is not
     * fixed.
     */
    protected Collection<WasManagedApacheHttpdServer> webservers;
    /**
     * Becomes "default_host" only when the constructor receives null; an empty string is kept as
     * it is.
     */
    protected String virtualHostName;
    /**
     * Names of the shared libraries joined into one string, or "" when none were given.
     */
    private String libraries;
    /**
     * Set to "" for an EAR or EJB JAR. For a WAR it is whatever non-null value the caller passed.
     */
    protected String contextRoot;
    protected int startingWeight = 1;
    /**
     * Sent to the script as (reference, target JNDI name) pairs. The EAR and EJB JAR constructors
     * set this to an empty list.
     */
    protected List<ResourceReference> resourceEnvironmentEntryReferences;
    protected List<ResourceReference> resourceReferences;
    /**
     * Sent as triples of reference, class name and target JNDI name; checkEjbReferences checks
     * each entry first.
     */
    protected List<EjbReference> ejbReferences;
    /**
     * The fields from here on start as empty lists or "", so the loops in validate and execute
     * still work when a constructor does not set them.
     */
    protected List<MdbListenerPortBinding> mdbListenerPortBindings = Lists.newArrayList();
    protected List<SecurityRoleUserGroupMappings> securityRoleUserGroupMappings = Lists.newArrayList();
    protected List<WarsWebserversVirtualHostMapping> warsWebserversVirtualHostMapping = Lists.newArrayList();
    /**
     * Holds the policy's toString() value, or "" when none was given. The EAR constructor is the
     * only one that sets it.
     */
    protected String earClassLoaderPolicy = "";
    protected String classLoaderMode = "";
    protected List<WasWarClassLoaderMapping> warClassLoaderMappings = Lists.newArrayList();

    /**
     * The private constructor runs first, so targets, webservers, virtual host and libraries are
     * already set. A null ear throws a NullPointerException from checkNotNull. Reference lists are
     * always empty for an EAR.
     */
    public WasDeployApplicationStep(WasCell cell, Ear ear, Collection<? extends WasTarget> targets, Collection<WasManagedApacheHttpdServer> webservers, String virtualHostName, Set<WasSharedLibrary> libraries, int startingWeight, WasClassLoaderMode classLoaderMode, WasClassLoaderPolicy earClassLoaderPolicy, List<WasWarClassLoaderMapping> warClassLoaderMappings, List<SecurityRoleUserGroupMappings> securityRoleUserGroupMappings, List<WarsWebserversVirtualHostMapping> warsWebserversVirtualHostMapping) {
        this(cell, targets, webservers, virtualHostName, libraries);
        this.application = Preconditions.checkNotNull(ear);
        this.extension = ".ear";
        this.contextRoot = "";
        this.startingWeight = startingWeight;
        this.resourceEnvironmentEntryReferences = Collections.emptyList();
        this.resourceReferences = Collections.emptyList();
        this.ejbReferences = Collections.emptyList();

        // A null list leaves the empty default in place, so later loops never meet null.
        if (securityRoleUserGroupMappings != null) {
            this.securityRoleUserGroupMappings = securityRoleUserGroupMappings;
        }
        if (warsWebserversVirtualHostMapping != null) {
            this.warsWebserversVirtualHostMapping = warsWebserversVirtualHostMapping;
        }
        if (earClassLoaderPolicy != null) {
            this.earClassLoaderPolicy = earClassLoaderPolicy.toString();
        }
        if (classLoaderMode != null) {
            this.classLoaderMode = classLoaderMode.toString();
        }
        if (warClassLoaderMappings != null) {
            this.warClassLoaderMappings = warClassLoaderMappings;
        }


        // validate must come after every field is assigned because it reads the mapping lists.
        // initDescription follows, so a description is only built for a step that passed
        // validation.
        validate();
        initDescription();
    }

    /**
     * A null war throws a NullPointerException from checkNotNull. The three reference lists are
     * stored as given and are then checked and flattened. No web server virtual host mappings or
     * WAR class loader mappings are set here, so they stay empty.
     */
    public WasDeployApplicationStep(WasCell cell, War war, Collection<? extends WasTarget> targets, Collection<WasManagedApacheHttpdServer> webservers, String virtualHostName, Set<WasSharedLibrary> libraries, String contextRoot, int startingWeight, WasClassLoaderMode warclassLoaderMode, List<ResourceReference> resourceEnvironmentJndiNameMappings, List<ResourceReference> resourceReferenceJndiNameMappings, List<EjbReference> ejbReferenceJndiNameMappings, List<SecurityRoleUserGroupMappings> securityRoleUserGroupMappings) {
        this(cell, targets, webservers, virtualHostName, libraries);
        this.application = Preconditions.checkNotNull(war);
        this.startingWeight = startingWeight;
        this.extension = ".war";
        this.resourceEnvironmentEntryReferences = resourceEnvironmentJndiNameMappings;
        this.resourceReferences = resourceReferenceJndiNameMappings;
        this.ejbReferences = ejbReferenceJndiNameMappings;

        if (securityRoleUserGroupMappings != null) {
            this.securityRoleUserGroupMappings = securityRoleUserGroupMappings;
        }
        if (warclassLoaderMode != null) {
            this.classLoaderMode = warclassLoaderMode.toString();
        }
        // Only null is rejected; an empty string passes through to the script. The message quotes
        // the value, which in this branch is always the text "null".
        if (contextRoot == null) {
            throw new ResolutionException("Context root definition \"" + contextRoot + "\" is not valid. It is required for a war deployment.");
        } else {
            this.contextRoot = contextRoot;
        }

        validate();
        initDescription();
    }

    /**
     * Passes null webservers and a null virtual host, so the step gets an empty server set and
     * "default_host". The binding list is stored as given and validate checks every entry.
     */
    public WasDeployApplicationStep(WasCell cell, EjbJar ejbJar, Collection<? extends WasTarget> targets, Set<WasSharedLibrary> libraries, int startingWeight, List<MdbListenerPortBinding> mdbListenerPortBindings) {
        this(cell, targets, null, null, libraries);
        this.application = Preconditions.checkNotNull(ejbJar);
        this.extension = ".jar";
        this.contextRoot = "";
        this.startingWeight = startingWeight;
        this.resourceEnvironmentEntryReferences = Collections.emptyList();
        this.resourceReferences = Collections.emptyList();
        this.ejbReferences = Collections.emptyList();
        this.mdbListenerPortBindings = mdbListenerPortBindings;
        validate();
        initDescription();
    }

    /**
     * Shared setup that runs first in every public constructor. A null targets collection throws a
     * NullPointerException.
     */
    private WasDeployApplicationStep(WasCell cell, Collection<? extends WasTarget> targets, Collection<WasManagedApacheHttpdServer> webservers, String virtualHostName, Set<WasSharedLibrary> libraries) {
        super(cell);
        this.targets = Preconditions.checkNotNull(targets);
        // The copy keeps this step's set separate from the caller's collection. It also makes a
        // missing argument an empty set, which validate, initDescription and execute then loop
        // over with no null checks.
        if (webservers == null) {
            this.webservers = new HashSet<WasManagedApacheHttpdServer>();
        } else {
            this.webservers = new HashSet<WasManagedApacheHttpdServer>(webservers);
        }
        this.virtualHostName = StringUtils.defaultString(virtualHostName, "default_host");
        this.libraries = convertLibrariesToString(libraries);

    }

    /**
     * Throws an IllegalArgumentException at the first problem it finds. It checks that targets is
     * non-empty, that each target, step web server and mapped web server belongs to this cell
     * (compared with equals), that each reference mapping is complete, and that each MDB binding
     * has no blank part.
     */
    private void validate() {
        if (targets.isEmpty()) {
            throw new IllegalArgumentException("Collection of targets is empty");
        }

        for (WasTarget eachTarget : targets) {
            if (!eachTarget.getCell().equals(cell)) {
                throw new IllegalArgumentException(StringUtils.capitalize(eachTarget.getShortTypeDescription()) + " " + eachTarget + " is part of cell " + eachTarget.getCell()
                        + " so it cannot be targeted when deploying to cell " + cell);
            }
        }
        // A web server's cell is reached through its node, unlike targets, which report their cell
        // directly.
        for (WasManagedApacheHttpdServer eachWebServer : webservers) {
            if (!eachWebServer.getNode().getCell().equals(cell)) {
                throw new IllegalArgumentException("WebServer " + eachWebServer + " is part of cell " + eachWebServer.getNode().getCell()
                        + " so it cannot be targeted when deploying to cell " + cell);
            }
        }
        // A mapping can name web servers other than the step's own, so they are checked against
        // the cell separately. A null web server set in a mapping is skipped.
        for (WarsWebserversVirtualHostMapping eachMapping : warsWebserversVirtualHostMapping) {
            Set<WasManagedApacheHttpdServer> mappedWebservers = eachMapping.getWebservers();
            if (mappedWebservers != null) {
                for (WasManagedApacheHttpdServer eachWebServer : mappedWebservers) {
                    if (!eachWebServer.getNode().getCell().equals(cell)) {
                        throw new IllegalArgumentException("WebServer " + eachWebServer + " is part of cell " + eachWebServer.getNode().getCell()
                                + " so it cannot be targeted when deploying to cell " + cell);
                    }
                }
            }
        }
        checkResourceReferences(this.resourceEnvironmentEntryReferences);
        checkResourceReferences(this.resourceReferences);
        checkEjbReferences(this.ejbReferences);

        // Example: a binding whose listener port is "  " counts as blank and fails here, before
        // anything is uploaded.
        for (MdbListenerPortBinding binding : this.mdbListenerPortBindings) {
            if (StringUtils.isBlank(binding.getEjbModuleName()) || StringUtils.isBlank(binding.getMdbName()) || StringUtils.isBlank(binding.getListenerPort())) {
                throw new IllegalArgumentException("MDB listener port binding can't contain empty value for module name, mdb name or listener port name");
            }
        }
    }

    /**
     * An entry with a blank source name is skipped. An entry with a non-blank source must also
     * have a non-blank target. For example, source "jdbc/x" with target "" throws, while source ""
     * with target "" is accepted.
     */
    private void checkResourceReferences(List<ResourceReference> mappings) {
        for (ResourceReference mapping : mappings) {
            String sourceJndiName = mapping.getResourceReference();
            String targetJndiName = mapping.getTargetResourceJndiName();
            if ((StringUtils.isNotBlank(sourceJndiName)) && (StringUtils.isBlank(targetJndiName))) {
                throw new IllegalArgumentException("Reference with jndi name: " + sourceJndiName + " for artifact " + this.application.getName() + " must be mapped to a jndi name in the target");
            }
        }
    }

    /**
     * Same rule as checkResourceReferences, but a non-blank source needs both a class name and a
     * target JNDI name. A blank source skips the entry whatever the other two values are.
     */
    private void checkEjbReferences(List<EjbReference> mappings) {
        for (EjbReference mapping : mappings) {
            String sourceJndiName = mapping.getResourceReference();
            String classNameString = mapping.getClassName();
            String targetJndiName = mapping.getTargetResourceJndiName();
            if ((StringUtils.isNotBlank(sourceJndiName)) && (StringUtils.isBlank(classNameString) || StringUtils.isBlank(targetJndiName))) {
                throw new IllegalArgumentException("class value and targetJndiName must be provided for ejb reference: " + sourceJndiName);
            }
        }
    }

    /**
     * Builds text such as "Deploy application A on <type> T1 and <type> T2 and webserver W in cell
     * C with virtual host default_host". When there are two or more web servers they are not
     * listed; the text only says "multiple webservers".
     */
    private void initDescription() {
        StringBuilder desc = new StringBuilder();
        desc.append("Deploy application ");
        desc.append(application);
        desc.append(" on ");
        boolean isFirstTarget = true;
        for (WasTarget eachTarget : targets) {
            if (!isFirstTarget) {
                desc.append(" and ");
            } else {
                isFirstTarget = false;
            }
            desc.append(eachTarget.getShortTypeDescription() + " " + eachTarget);
        }
        if (webservers.size() == 1) {
            desc.append(" and webserver " + webservers.iterator().next());
        } else if (webservers.size() > 1) {
            desc.append(" and multiple webservers ");
        }
        desc.append(" in cell ");
        desc.append(cell);
        desc.append(" with virtual host ");
        desc.append(virtualHostName);
        setDescription(desc.toString());
    }

    /**
     * One admin host session covers both the upload and the script run, and it is closed in
     * finally even when either step throws.
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        HostSession rhs = cell.connectToAdminHost();
        try {
            HostFile uploadedApplicationFile = uploadApplication(rhs);
            // Backslashes become forward slashes, so a path like C:\tmp\app.ear reaches the script
            // as C:/tmp/app.ear.
            String earFilePath = uploadedApplicationFile.getPath().replace('\\', '/');

            // Targets are joined with '+', each written as "WebSphere:cell=<cell>,<target
            // type>=<name>". Because validate requires at least one target, the string never
            // starts with '+'.
            StringBuilder targetsString = new StringBuilder();
            for (WasTarget eachTarget : targets) {
                if (targetsString.length() > 0) {
                    targetsString.append("+");
                }
                targetsString.append("WebSphere:cell=");
                targetsString.append(cell.getCellName());
                targetsString.append("," + eachTarget.getWasTargetType() + "=");
                targetsString.append(eachTarget.getName());
            }

            // Each web server is added with a leading '+' and addressed by node and server name,
            // for example "+WebSphere:cell=C,node=N1,server=W1".
            for (WasManagedApacheHttpdServer eachWebserver : webservers) {
                targetsString.append("+WebSphere:cell=");
                targetsString.append(cell.getCellName());
                targetsString.append(",node=");
                targetsString.append(eachWebserver.getNode().getNodeName());
                targetsString.append(",server=");
                targetsString.append(eachWebserver.getName());
            }

            // The array has two slots per mapping. The index advances twice per entry, so for 3
            // mappings slots 0 to 5 are filled as ref0, jndi0, ref1, jndi1, ref2, jndi2.
            int numberOfResourceEnvironmentJndiMappings = this.resourceEnvironmentEntryReferences.size();
            String[] resourceEnvironmentInfo = new String[numberOfResourceEnvironmentJndiMappings * 2];
            int resourceEnvironmentInfoIndex = 0;
            for (ResourceReference resourceEnvironmentJndiNameMapping : this.resourceEnvironmentEntryReferences) {

                resourceEnvironmentInfo[(resourceEnvironmentInfoIndex++)] = resourceEnvironmentJndiNameMapping.getResourceReference();
                resourceEnvironmentInfo[(resourceEnvironmentInfoIndex++)] = resourceEnvironmentJndiNameMapping.getTargetResourceJndiName();
            }

            int numberOfResourceReferenceMappings = this.resourceReferences.size();
            String[] resourceReferenceInfo = new String[numberOfResourceReferenceMappings * 2];
            int resourceReferenceInfoIndex = 0;
            for (ResourceReference resourceReferenceJndiNameMapping : this.resourceReferences) {

                resourceReferenceInfo[(resourceReferenceInfoIndex++)] = resourceReferenceJndiNameMapping.getResourceReference();
                resourceReferenceInfo[(resourceReferenceInfoIndex++)] = resourceReferenceJndiNameMapping.getTargetResourceJndiName();
            }

            int numberOfEjbJndiMappings = this.ejbReferences.size();
            // Three slots per EJB reference, in the order reference, class name, target JNDI name.
            String[] ejbReferenceInfo = new String[numberOfEjbJndiMappings * 3];
            int ejbReferenceInfoIndex = 0;
            for (EjbReference ejbReferenceJndiNameMapping : this.ejbReferences) {
                ejbReferenceInfo[(ejbReferenceInfoIndex++)] = ejbReferenceJndiNameMapping.getResourceReference();
                ejbReferenceInfo[(ejbReferenceInfoIndex++)] = ejbReferenceJndiNameMapping.getClassName();
                ejbReferenceInfo[(ejbReferenceInfoIndex++)] = ejbReferenceJndiNameMapping.getTargetResourceJndiName();
            }

            int numberOfMdbPortBindings = mdbListenerPortBindings.size();
            String[] mdbPortBindingsInfo = new String[numberOfMdbPortBindings * 3];
            int portBindingIndex = 0;
            for (MdbListenerPortBinding eachBinding : mdbListenerPortBindings) {
                mdbPortBindingsInfo[(portBindingIndex++)] = eachBinding.getEjbModuleName();
                mdbPortBindingsInfo[(portBindingIndex++)] = eachBinding.getMdbName();
                mdbPortBindingsInfo[(portBindingIndex++)] = eachBinding.getListenerPort();
            }

            int numberOfWarClassLoaderMappings = warClassLoaderMappings.size();
            String[] warClassLoaderMappingsInfo = new String[numberOfWarClassLoaderMappings * 2];
            int WarclassLoaderBindingIndex = 0;
            for (WasWarClassLoaderMapping eachBinding : this.warClassLoaderMappings) {
                warClassLoaderMappingsInfo[(WarclassLoaderBindingIndex++)] = eachBinding.getWarName();
                // A missing mode is sent as "" so that each WAR name is still followed by exactly
                // one mode value and the pairs stay aligned.
                if (eachBinding.getClassLoaderMode() != null) {
                    warClassLoaderMappingsInfo[(WarclassLoaderBindingIndex++)] = eachBinding.getClassLoaderMode().toString();
                } else {
                    warClassLoaderMappingsInfo[(WarclassLoaderBindingIndex++)] = "";
                }
            }

            int numberOfSecurityRolesMappings = securityRoleUserGroupMappings.size();
            String[] securityRolesInfo = new String[numberOfSecurityRolesMappings * 3];
            int securityRoleIndex = 0;
            for (SecurityRoleUserGroupMappings eachBinding : securityRoleUserGroupMappings) {
                securityRolesInfo[(securityRoleIndex++)] = eachBinding.getSecurityRole();
                securityRolesInfo[(securityRoleIndex++)] = eachBinding.getUsers();
                securityRolesInfo[(securityRoleIndex++)] = eachBinding.getGroups();
            }

            // Each mapping gives the WAR name, a full target string from getWebserverTarget, and
            // the virtual host.
            int numberWarWebserverMappings = warsWebserversVirtualHostMapping.size();
            String[] webServerVHInfo = new String[numberWarWebserverMappings * 3];
            int webserverMappingIndex = 0;
            for (WarsWebserversVirtualHostMapping eachBinding : warsWebserversVirtualHostMapping) {
                webServerVHInfo[(webserverMappingIndex++)] = eachBinding.getWarName();
                webServerVHInfo[(webserverMappingIndex++)] = getWebserverTarget(eachBinding);
                webServerVHInfo[(webserverMappingIndex++)] = eachBinding.getVirtualHost();
            }


            // These 16 fixed arguments come first. The last seven are group sizes in this order:
            // resource environment, resource reference, EJB reference, MDB binding, security role,
            // WAR web server mapping and WAR class loader mapping. The script uses them to split
            // the values that follow.
            String[] args = new String[]{application.getName(), earFilePath, targetsString.toString(), virtualHostName, libraries, contextRoot, Integer.toString(startingWeight), classLoaderMode, earClassLoaderPolicy, Integer.toString(numberOfResourceEnvironmentJndiMappings), Integer.toString(numberOfResourceReferenceMappings), Integer.toString(numberOfEjbJndiMappings), Integer.toString(numberOfMdbPortBindings), Integer.toString(numberOfSecurityRolesMappings), Integer.toString(numberWarWebserverMappings), Integer.toString(numberOfWarClassLoaderMappings)};

            // The array is sized exactly for the fixed arguments plus every group, so toArray
            // below fills it in place.
            String[] allArgs = new String[args.length + resourceEnvironmentInfo.length + resourceReferenceInfo.length + ejbReferenceInfo.length + mdbPortBindingsInfo.length + securityRolesInfo.length + webServerVHInfo.length + warClassLoaderMappingsInfo.length];
            List<String> allArgsList = Lists.newArrayList();
            allArgsList.addAll(Arrays.asList(args));
            // The groups are appended in a different order from their counts: web server mappings
            // come first, right after the fixed arguments, and WAR class loader mappings come
            // last. The script must read them in this order.
            allArgsList.addAll(Arrays.asList(webServerVHInfo));
            allArgsList.addAll(Arrays.asList(resourceEnvironmentInfo));
            allArgsList.addAll(Arrays.asList(resourceReferenceInfo));
            allArgsList.addAll(Arrays.asList(ejbReferenceInfo));
            allArgsList.addAll(Arrays.asList(mdbPortBindingsInfo));
            allArgsList.addAll(Arrays.asList(securityRolesInfo));
            allArgsList.addAll(Arrays.asList(warClassLoaderMappingsInfo));

            allArgs = allArgsList.toArray(allArgs);


            // The exit code is the only result; any value other than 0 reports the step as failed.
            int res = executeWsadminJythonScriptResource(ctx, rhs, DEPLOY_APPLICATION_SCRIPT_RESOURCE_PATH, allArgs);
            return res == 0;
        } finally {
            rhs.close();
        }
    }

    /**
     * Builds the same '+'-joined string as execute, always starting with all of the step's
     * targets. It then adds this mapping's web servers instead of the step's own set. A mapping
     * with no web servers produces just the targets.
     */
    private String getWebserverTarget(WarsWebserversVirtualHostMapping eachBinding) {
        StringBuilder targetsString = new StringBuilder();

        Set<WasManagedApacheHttpdServer> webservers = eachBinding.getWebservers();
        for (WasTarget eachTarget : targets) {
            if (targetsString.length() > 0) {
                targetsString.append("+");
            }
            targetsString.append("WebSphere:cell=");
            targetsString.append(cell.getCellName());
            targetsString.append("," + eachTarget.getWasTargetType() + "=");
            targetsString.append(eachTarget.getName());
        }

        // a mapping may have no webservers
        if (webservers != null) {
            for (WasManagedApacheHttpdServer wasUnManagedApacheHttpdServer : webservers) {
                targetsString.append("+WebSphere:cell=");
                targetsString.append(cell.getCellName());
                targetsString.append(",node=");
                targetsString.append(wasUnManagedApacheHttpdServer.getNode().getNodeName());
                targetsString.append(",server=");
                targetsString.append(wasUnManagedApacheHttpdServer.getName());
            }
        }

        return targetsString.toString();
    }

    /**
     * Copies the artifact's file from the local host to a temporary file on the admin host, named
     * from the application name and extension. The local session is closed in finally. The remote
     * session remains owned by execute.
     */
    private HostFile uploadApplication(HostSession rhs) {
        HostSession lhs = Host.getLocalHost().getHostSession();
        try {
            HostFile applicationFileToUpload = lhs.getFile(application.getLocation());
            HostFile uploadedApplicationFile = rhs.getTempFile(application.getName(), extension);
            HostFileUtils.copy(applicationFileToUpload, uploadedApplicationFile);
            return uploadedApplicationFile;
        } finally {
            lhs.close();
        }
    }

    /**
     * CollectionUtils.isNotEmpty is false for both null and empty sets, so in either case the
     * result is "". Otherwise each library's name is joined by ExtendedStringUtils.join.
     */
    private String convertLibrariesToString(Set<WasSharedLibrary> libraries) {
        if (CollectionUtils.isNotEmpty(libraries)) {
            return ExtendedStringUtils.join(libraries, new Transformer() {
                @Override
                public String transform(Object obj) {
                    return ((WasSharedLibrary) obj).getName();
                }
            });
        }
        return "";
    }

    public NamedDeployableArtifact getApplication() {
        return this.application;
    }

    public String getExtension() {
        return this.extension;
    }

    /**
     * The cell is inherited from WasStepBase. validate checks every target and web server against
     * it.
     */
    public WasCell getCell() {
        return this.cell;
    }

    /**
     * Returns the collection the caller supplied, not a copy.
     */
    public Collection<? extends WasTarget> getTargets() {
        return this.targets;
    }

    /**
     * Returns the step's own HashSet, which may be empty but is never null.
     */
    public Collection<WasManagedApacheHttpdServer> getWebservers() {
        return this.webservers;
    }

    public String getVirtualHostName() {
        return this.virtualHostName;
    }

    /**
     * Empty for EAR and EJB JAR deployments.
     */
    public String getContextRoot() {
        return this.contextRoot;
    }
}
