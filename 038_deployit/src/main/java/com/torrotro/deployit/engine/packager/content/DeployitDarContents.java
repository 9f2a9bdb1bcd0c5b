/*
 * Packs a DeploymentPackage as a Deployit DAR. fillIn writes a manifest with one entry per
 * deployable and per embedded item, then copies each artifact's file into the archive. Before any
 * entry is written, createManifest fills artifactLookup, which maps every CI id reachable from the
 * deployables to a slash path under the package id. Values that point to other CIs are written as
 * that path with the package-id prefix cut off. Deployables whose type is not a DeployableArtifact
 * count as middleware resources: they are keyed by CI name and no file is copied for them, while
 * artifacts are keyed and stored by their file name.
 */
package com.torrotro.deployit.engine.packager.content;

import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.packager.manifest.ManifestWriter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.DeployableArtifact;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableArtifact;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Writes the DAR contents as a Deployit DAR
 */
public class DeployitDarContents extends DarContents {
    private DeploymentPackage deploymentPackage;
    private ManifestWriter manifestWriter;
    /**
     * Null until createManifest runs; relativeReference reads it, so property values can only be
     * extracted after it is built.
     */
    private Map<String, String> artifactLookup;

    public DeployitDarContents(DeploymentPackage deploymentPackage, ManifestWriter manifestWriter) {
        this.deploymentPackage = deploymentPackage;
        this.manifestWriter = manifestWriter;
    }

    @Override
    public void fillIn(TFile dar) throws IOException {
        // The manifest is built and attached before the files are copied; copyArtifactsToDar
        // stores each artifact under its file name, the same name used as that artifact's manifest
        // entry key.
        attachManifest(dar, createManifest(deploymentPackage));
        copyArtifactsToDar(deploymentPackage, dar);
    }

    @Override
    public String getPackageName() {
        // Gives application name, dash, version and .dar, so application PetClinic at version 1.0
        // yields PetClinic-1.0.dar.
        return String.format("%s-%s.dar", deploymentPackage.getApplication().getName(), deploymentPackage.getVersion());
    }

    /**
     * Creates the manifest container of the meta information of the deployables
     *
     * @param deploymentPackage - package that should be used for manifest creation
     * @return manifest that should be added appended to the package
     */
    private ManifestWriter createManifest(DeploymentPackage deploymentPackage) {
        // Must run first, because getPropertyValues calls relativeReference for CI-valued
        // properties and relativeReference reads this table.
        artifactLookup = createArtifactLookupTabel(deploymentPackage);

        manifestWriter.addHeader(deploymentPackage.getApplication().getName(), deploymentPackage.getVersion());

        Set<? extends ConfigurationItem> deployables = deploymentPackage.getDeployables();
        for (ConfigurationItem each : deployables) {
            Map<String, String> values = getPropertyValues(deploymentPackage, each);
            final String baseId;

            if (isMiddlewareResource(each)) {

                // write middleware resource as a manifest entry
                baseId = each.getName();
                manifestWriter.addResourceEntry(baseId, each.getType().toString(), values);
            } else {

                // write deployable package as a manifest entry
                BaseDeployableArtifact artifact = (BaseDeployableArtifact) each;
                // The entry is keyed by the file name, so the CI name is kept as a value; with
                // ManifestBasedManifestWriter this becomes a CI-Name attribute.
                values.put("Name", each.getName());

                // The file name, e.g. petclinic.war, is the entry name, the same key used when the
                // file is copied into the DAR.
                baseId = artifact.getFile().getName();
                manifestWriter.addArtifactEntry(baseId, each.getType().toString(), values);
            }

            // Embedded items are named below baseId, so their entries nest under the resource name
            // or the artifact's file name.
            writeEmbeddeds(deploymentPackage, manifestWriter, each, baseId);
        }
        return manifestWriter;
    }

    private Map<String, String> createArtifactLookupTabel(DeploymentPackage deploymentPackage) {
        HashMap<String, String> map = Maps.newHashMap();
        Set<? extends ConfigurationItem> deployables = deploymentPackage.getDeployables();

        // Every path starts with the package id, so relativeReference can strip a prefix of known
        // length.
        String baseId = deploymentPackage.getId();
        for (ConfigurationItem deployable : deployables) {
            createArtifactLookupTable(map, deployable, baseId);
        }
        return map;
    }

    private void createArtifactLookupTable(Map<String, String> map, ConfigurationItem ci, String baseId) {
        // altId is the parent path plus this CI's name, or its file name for artifacts; for
        // package id P/1.0 and artifact file app.war it becomes P/1.0/app.war, and that artifact's
        // children are mapped below it.
        String altId = baseId + "/";
        if (isMiddlewareResource(ci)) {
            altId = altId + ci.getName();
        } else {
            altId = altId + ((DeployableArtifact) ci).getFile().getName();
        }
        // If a CI is reached along two paths, the later put replaces the earlier path.
        map.put(ci.getId(), altId);

        Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            // Recursion follows both collection and single CI properties, not only embedded ones,
            // so referenced CIs get paths below the CI that refers to them.
            if (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
                Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) propertyDescriptor.get(ci);
                for (ConfigurationItem propertyCi : cis) {
                    createArtifactLookupTable(map, propertyCi, altId);
                }
            } else if (propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.get(ci) != null) {
                createArtifactLookupTable(map, (ConfigurationItem) propertyDescriptor.get(ci), altId);
            }
        }
    }

    /**
     * Writes a resource entry for each item in a SET_OF_CI property whose element type is an
     * EmbeddedDeployable, then recurses into that item with its own entry name; LIST_OF_CI and
     * single CI properties are not walked here.
     */
    private void writeEmbeddeds(DeploymentPackage deploymentPackage, ManifestWriter manifestWriter, ConfigurationItem ci, String baseId) {
        Collection<PropertyDescriptor> propertyDescriptors = ci.getType().getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            if (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI) {
                if (propertyDescriptor.getReferencedType().getDescriptor().isAssignableTo(EmbeddedDeployable.class)) {
                    Collection<ConfigurationItem> embeddeds = (Collection<ConfigurationItem>) propertyDescriptor.get(ci);
                    for (ConfigurationItem embedded : embeddeds) {
                        Map<String, String> values = getPropertyValues(deploymentPackage, embedded);
                        // Entry names chain with slashes: an embedded conf under app.war gives
                        // app.war/conf, and an item inside conf gives app.war/conf/item.
                        String entryName = baseId + "/" + embedded.getName();
                        manifestWriter.addResourceEntry(entryName, embedded.getType().toString(), values);
                        writeEmbeddeds(deploymentPackage, manifestWriter, embedded, entryName);
                    }
                }
            }
        }
    }

    private void copyArtifactsToDar(DeploymentPackage deploymentPackage, TFile dar) throws IOException {
        for (Deployable each : deploymentPackage.getDeployables()) {
            // Middleware resources have no file, so only artifacts are copied.
            if (!isMiddlewareResource(each)) {
                BaseDeployableArtifact artifact = (BaseDeployableArtifact) each;
                File srcArtifact = new File(artifact.getFile().getPath());
                // TArchiveDetector.NULL makes TrueZIP treat these paths as plain files and
                // folders, so an archive such as a .war is copied byte for byte instead of being
                // opened as a nested archive; cp_r also copies whole directories.
                TFile destArtifact = new TFile(dar, artifact.getFile().getName(), TArchiveDetector.NULL);
                TFile.cp_r(srcArtifact, destArtifact, TArchiveDetector.NULL);
            }
        }
    }

    /**
     * Extracts property values into a map of values
     *
     * @param deploymentPackage - deployment package
     * @param ci                - configuration item to extract
     * @return map holing property name - value mappings
     */
    private Map<String, String> getPropertyValues(DeploymentPackage deploymentPackage, ConfigurationItem ci) {
        // Flattens values to strings; hidden properties, the placeholders property and null values
        // produce no key.
        Map<String, String> valueMap = Maps.newHashMap();
        for (PropertyDescriptor propertyDescriptor : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (propertyDescriptor.isHidden()) {
                continue;
            }
            if ("placeholders".equals(propertyDescriptor.getName())) {
                // don't export placeholders
                continue;
            }
            Object value = propertyDescriptor.get(ci);
            if (value == null) {
                continue;
            }
            // Kinds without a case here add nothing to the map.
            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    valueMap.put(propertyDescriptor.getName(), String.valueOf(value));
                    break;
                case CI:
                    valueMap.put(propertyDescriptor.getName(), relativeReference(deploymentPackage, (BaseConfigurationItem) value));
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    // Collection elements get numbered keys starting at 1 in iteration order: tags
                    // holding a and b gives tags-EntryValue-1=a and tags-EntryValue-2=b.
                    int strCount = 1;
                    for (String s : (Collection<String>) value) {
                        valueMap.put(propertyDescriptor.getName() + "-EntryValue-" + strCount++, s);
                    }
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    int ciCount = 1;
                    for (ConfigurationItem ciEntry : (Collection<ConfigurationItem>) value) {
                        valueMap.put(propertyDescriptor.getName() + "-EntryValue-" + ciCount++, relativeReference(deploymentPackage, ciEntry));
                    }
                    break;
                case MAP_STRING_STRING:
                    // Each map entry becomes its own key: property env holding host=x gives
                    // env-host=x.
                    for (Map.Entry<String, String> entry : ((Map<String, String>) value).entrySet()) {
                        valueMap.put(propertyDescriptor.getName() + "-" + entry.getKey(), entry.getValue());
                    }
                    break;
            }
        }
        return valueMap;
    }

    private String relativeReference(DeploymentPackage deploymentPackage, ConfigurationItem ciEntry) {
        // Cuts off the package id and its slash: with id Apps/App/1.0 (length 12) the offset is
        // 13, and the stored path Apps/App/1.0/app.war becomes app.war. A CI not reachable from
        // the deployables has no stored path, so substitute is null and substring throws
        // NullPointerException.
        int offset = deploymentPackage.getId().length() + 1;
        final String substitute = artifactLookup.get(ciEntry.getId());
        return substitute.substring(offset);
    }

    /**
     * Returns <code>true</code> if configuration item is a middleware resource and not a deployable
     */
    private boolean isMiddlewareResource(ConfigurationItem ci) {
        // Anything whose type is not assignable to DeployableArtifact counts as a resource, so it
        // gets no file copy and is keyed by name.
        return !ci.getType().getDescriptor().isAssignableTo(DeployableArtifact.class);
    }
}
