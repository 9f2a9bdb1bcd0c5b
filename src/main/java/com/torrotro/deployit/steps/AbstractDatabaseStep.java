/*
 * Base for steps that run SQL against a database host. It caches per-execution objects as context
 * attributes: one host session per host label, one generated runner-script path per database
 * label, and one uploaded copy of the SQL folder per source label. Subclasses call
 * getRemoteLocation and getSqlRunnerPath, both of which reuse getHostSession. The cached session
 * sits in an AttributeValue listener that closes it when contextDestroyed is called.
 */
package com.torrotro.deployit.steps;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.StepExecutionContextCallbackHandler;
import com.torrotro.deployit.StepExecutionContextListener;
import com.torrotro.deployit.ci.Database;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.OperatingSystemFamily;
import com.torrotro.deployit.ci.artifact.SqlFolder;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileInputStreamTransformer;
import com.torrotro.deployit.hostsession.HostFileUtils;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.hostsession.LenientTemplateResolvingHostFileInputTransformer;

import java.util.Map;

public abstract class AbstractDatabaseStep implements Step {

	protected final Database database;

	protected final SqlFolder source;
	
	private final Map<String, String> properties;
	
	private final PlaceholderFormat placeholderFormat;

	public AbstractDatabaseStep(SqlFolder source, Database database, Map<String,String> properties , PlaceholderFormat placeholderFormat) {
	  this.source = source;
    this.database = database;
    this.properties = properties;
    this.placeholderFormat = placeholderFormat;
  }

	protected HostSession getHostSession(StepExecutionContext ctx) {
		Host host = database.getHost();
		// Keyed by host label. Example: every database on a host labelled "db1" shares the
		// attribute "HSC_db1" and hence one session.
		final String key = "HSC_" + host.getLabel();
		AttributeValue<HostSession> hsc = (AttributeValue<HostSession>)ctx.getAttribute(key);
		if (hsc == null) {
		  hsc = new AttributeValue<HostSession>(
          host.getHostSession(),
          new ContextDestroyedHandler<HostSession>() {
            public void close(HostSession hostSession) {
              hostSession.close();
            }
          }
      );
			ctx.setAttribute(key, hsc);
		}
		// The session stays open after return and is closed only through the handler in
		// contextDestroyed. Callers must not close it themselves, since later steps in the same
		// context receive the same instance.
		return hsc.get();
	}

	protected String getSqlRunnerPath(StepExecutionContext ctx) {
		// The key is the bare database label, with no prefix; GenerateSqlRunnerScriptStep stores
		// the path under that same key.
		String sqlRunnerPath = (String) ctx.getAttribute(database.getLabel());
		if (sqlRunnerPath == null) {
		  // Generated lazily, at most once per context while the attribute is present. An
		  // exception thrown by the generator propagates to the caller.
		  GenerateSqlRunnerScriptStep runnerScriptStep = new GenerateSqlRunnerScriptStep();
		  ctx.logOutput(runnerScriptStep.getDescription());
		  runnerScriptStep.execute(ctx);
			sqlRunnerPath = (String) ctx.getAttribute(database.getLabel());
		}
		ctx.logOutput("SqlRunner file is " + sqlRunnerPath);
		return sqlRunnerPath;
	}

	protected HostFile getRemoteLocation(StepExecutionContext ctx) {
		// Keyed by "RL" plus the source label, so the folder is uploaded once per context.
		final String key = "RL" + source.getLabel();
		AttributeValue<HostFile> avRemote = (AttributeValue<HostFile>)ctx.getAttribute(key);
		if(avRemote == null) {
			// The local session is opened and closed here, while the destination side uses the
			// cached host session.
			HostSession sourceSession = Host.getLocalHost().getHostSession();
			try {
				HostFile sourceHostDir = sourceSession.getFile(source.getLocation());		
				// A temp path with a ".sql" suffix is turned into a directory by mkdirs. Spaces in
				// the label become underscores: "My Scripts" becomes the prefix "My_Scripts".
				HostFile destinationDir = getHostSession(ctx).getTempFile(source.getLabel().replace(' ', '_'), ".sql");
				destinationDir.mkdirs();
				
				String description = "Copy " + source.getLocation() + " from " + Host.getLocalHost() + " to " + destinationDir + " on " + database.getHost();
				
				if (properties != null && !properties.isEmpty()) {
				  description += " while replacing property values using " + placeholderFormat + " placeholder format";
				}
				ctx.logOutput(description);
				
				// A null transformer means the files are copied unchanged.
				HostFileUtils.copy(sourceHostDir, destinationDir, getTransformer());
				
        avRemote = new AttributeValue<HostFile>(destinationDir);
				ctx.setAttribute(key, avRemote);
			} finally {
				sourceSession.close();
			}
		}
		return avRemote.get();
	}
	
  /**
   * Substitution happens only when the property map is non-null and non-empty.
   */
  private HostFileInputStreamTransformer getTransformer() {
  	if (properties == null) {
  		return null;
  	}
   	if (properties.isEmpty()) {
   		return null;
   	}
    return new LenientTemplateResolvingHostFileInputTransformer(properties, placeholderFormat);
  }

  interface ContextDestroyedHandler<T> {
    void close(T value);
  }
	/**
	 * Holds a cached value. When no handler is given, as for the remote location, contextDestroyed
	 * does nothing.
	 */
	private class AttributeValue<T> implements StepExecutionContextListener {
	  private final T value;
    private final ContextDestroyedHandler<T> handler;

	  public AttributeValue(T value) {
	    this(value, null);
	  }

    public AttributeValue(T value, ContextDestroyedHandler<T> handler) {
      this.value = value;
      this.handler = handler;
    }

    public T get() {
	    return value;
	  }

    /**
     * Skips the handler when either the handler or the value is null.
     */
    public void contextDestroyed() {
	    if (handler != null && value != null) {
	      handler.close(value);
	    }
	  }
	}

	/**
	 * Non-static inner class that uses the enclosing step's database and its cached host session.
	 */
	class GenerateSqlRunnerScriptStep implements Step {

    protected OperatingSystemFamily osFamily;
    protected String suffix;
    protected String env;

    public GenerateSqlRunnerScriptStep() {
      osFamily = database.getHost().getOperatingSystemFamily();
      suffix = osFamily.getScriptExtension();
      // UNIX gets "export" and every other family "set".
      env = (osFamily == OperatingSystemFamily.UNIX ? "export" : "set");
    }

    public String getDescription() {
      return "Generate SqlRunner file remote command on " + database.getHost() + ".";
    }

    public boolean execute(StepExecutionContext ctx) {
      HostSession s = getHostSession(ctx);
      try {
        CommandExecutionCallbackHandler handler = new StepExecutionContextCallbackHandler(ctx);
        ctx.logOutput("Generate the sql runner file on " + database.getHost());
        HostFile sqlRunnerFile = s.getTempFile("sqlRunner-" + database.getLabel().replace(' ', '_'), suffix);

        sqlRunnerFile.getParentFile().mkdirs();
        // The password is swapped for asterisks only while the command is logged, then restored
        // before the real command is built and written.
        String currentPassword = database.getPassword();
        database.setPassword("*********");
        ctx.logOutput(database.getCommand());
        database.setPassword(currentPassword);
        String command = database.getCommand();
        HostFileUtils.putStringToHostFile(command, sqlRunnerFile);
        if (osFamily.equals(OperatingSystemFamily.UNIX)) {
          // On UNIX the script is made executable so it can be invoked directly; other families
          // skip this.
          s.execute(handler, "chmod", "+x", sqlRunnerFile.getPath());
        }
        // Publishes the path under the database label, which is exactly what getSqlRunnerPath
        // reads back.
        ctx.setAttribute(database.getLabel(), sqlRunnerFile.getPath());
        return true;
      }
      catch (RuntimeIOException exc) {
        // Wraps the failure with the host in the message; exceptions other than RuntimeIOException
        // pass through unwrapped.
        throw new RuntimeIOException("Cannot generate bulk file remote command on " + database.getHost(), exc);
      }
    }
  }

}
