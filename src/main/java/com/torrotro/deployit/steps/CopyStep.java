/*
 * Step that copies a file or directory from the source host to a destination host, optionally
 * replacing placeholders through an archive-aware transformer. The source session comes from the
 * HostSessionStep superclass, and the destination session is opened per execution; both are closed
 * when the step ends. Every constructor chains to the six-argument one, which defaults to the
 * SPRING format, rejects empty locations and builds the description. An optional flag creates a
 * missing destination directory before copying.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileInputStreamTransformer;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.HostSessionFactory;
import com.torrotro.deployit.hostsession.LenientTemplateResolvingArchiveHostFileInputTransformer;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CopyStep extends HostSessionStep {

  protected String sourceLocation;
  protected String destinationLocation;
  protected Host destinationHost;
  protected Map<String, String> properties;
  protected PlaceholderFormat placeholderFormat;
  private boolean createToplevelDirectory;

  public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation) {
    this(sourceHost, sourceLocation, destinationHost, destinationLocation, (Map<String,String>) null);
  }

  public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation, Map<String, String> properties) {
    this(sourceHost, sourceLocation, destinationHost, destinationLocation, properties, PlaceholderFormat.SPRING);
  }

  public CopyStep(Host sourceHost, String sourceLocation, Host destinationHost, String destinationLocation, Map<String, String> properties, PlaceholderFormat placeholderFormat) {
    super(sourceHost);
    // Null or empty locations fail at construction with ResolutionException, not at execution.
    if (StringUtils.isEmpty(sourceLocation)) {
      throw new ResolutionException("No source location specified");
    }
    if (StringUtils.isEmpty(destinationLocation)) {
      throw new ResolutionException("No destination location specified");
    }
    this.sourceLocation = sourceLocation;
    this.destinationLocation = destinationLocation;
    this.destinationHost = destinationHost;
    this.properties = properties;
    this.placeholderFormat = placeholderFormat;

    // Example: "Copy /tmp/a.txt from hostA to /opt/a.txt on hostB", followed by the placeholder
    // suffix only when properties are present.
    String description = "Copy " + sourceLocation + " from " + sourceHost + " to " + destinationLocation + " on " + destinationHost;

    if (this.properties != null && !properties.isEmpty()) {
      description += " while replacing property values using " + placeholderFormat + " placeholder format";
    }

    this.setDescription(description);
  }

  @Override
  public boolean execute(StepExecutionContext ctx) {
    // The destination session starts as null so the finally block can tell whether opening it
    // succeeded before closing it.
    HostSession sourceSession = getHostSession();
    HostSession destinationSession = null;
    try {
      destinationSession = HostSessionFactory.getHostSession(destinationHost);
      HostFile sourceFile = sourceSession.getFile(sourceLocation);
      HostFile destinationFile = destinationSession.getFile(destinationLocation);

      // For a directory source the destination itself is created. For a file source only its
      // parent is: copying a.txt to /opt/conf/a.txt creates /opt/conf.
      if (createToplevelDirectory && !destinationFile.exists()) {
        if(sourceFile.isDirectory()) {
          ctx.logOutput("Creating destination directory " + destinationFile);
          destinationFile.mkdirs();
        } else {
          HostFile parentFile = destinationFile.getParentFile();
          ctx.logOutput("Creating destination directory " + parentFile);
          parentFile.mkdirs();
        }
      }

      HostFileUtils.copy(sourceFile, destinationFile, getTransformer());
      return true;
    } finally {
      sourceSession.close();
      if (destinationSession != null) {
        destinationSession.close();
      }
    }
  }

  /**
   * Substitution only happens for a non-null, non-empty map; otherwise the copy is plain.
   */
  protected HostFileInputStreamTransformer getTransformer() {
    if (properties == null) {
      return null;
    }
    if (properties.isEmpty()) {
      return null;
    }
    return new LenientTemplateResolvingArchiveHostFileInputTransformer(properties, placeholderFormat);
  }

  /**
   * Equality ignores the source host, placeholder format and top-level-directory flag. Two steps
   * that differ only in those compare equal. destinationHost must be non-null here and in
   * hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CopyStep)) return false;

    CopyStep copyStep = (CopyStep) o;

    if (!destinationHost.equals(copyStep.destinationHost)) return false;
    if (!destinationLocation.equals(copyStep.destinationLocation)) return false;
    if (properties != null ? !properties.equals(copyStep.properties) : copyStep.properties != null) return false;
    if (!sourceLocation.equals(copyStep.sourceLocation)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, keeping the two consistent.
    int result = sourceLocation.hashCode();
    result = 31 * result + destinationLocation.hashCode();
    result = 31 * result + destinationHost.hashCode();
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    return result;
  }

    public boolean isCreateToplevelDirectory() {
        return createToplevelDirectory;
    }

    /**
     * Read in execute, so it must be set before the step runs.
     */
    public void setCreateToplevelDirectory(boolean createToplevelDirectory) {
        this.createToplevelDirectory = createToplevelDirectory;
    }
}
