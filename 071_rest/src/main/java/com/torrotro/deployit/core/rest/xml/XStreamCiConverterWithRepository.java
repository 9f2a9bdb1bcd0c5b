/*
 * Reads configuration items from XML and keeps, per thread, each parsed item by id and each
 * unresolved reference it carries. unmarshal parses one item, stores it in the thread-local map
 * and queues its references. postProcess later walks the queued references and resolves each id,
 * first from items parsed on this thread and otherwise from the repository, then clears all
 * thread-local state. postProcess must therefore run on the same thread after every item of a
 * document has been unmarshalled, and clear resets the state if postProcess is skipped.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.xml.PasswordEncryptingXStreamCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class XStreamCiConverterWithRepository extends PasswordEncryptingXStreamCiConverter {

  /**
   * Items parsed on the current thread, keyed by id. A reference to an id found here resolves to
   * this in-document item rather than to the stored one.
   */
  static final ThreadLocal<Map<String,ConfigurationItem>> DESERIALIZATION_CONTEXT = new ThreadLocal<Map<String,ConfigurationItem>>() {
    @Override protected Map<String, ConfigurationItem> initialValue() {
      return Maps.newHashMap();
    }
  };

  /**
   * References gathered from every item unmarshalled on this thread, waiting for postProcess to
   * fill them in.
   */
  static final ThreadLocal<List<CiReference>> DESERIALIZATION_REFERENCES = new ThreadLocal<List<CiReference>>() {
    @Override protected List<CiReference> initialValue() {
      return Lists.newArrayList();
    }
  };

  

  /**
   * Set during unmarshal so the static resolution in postProcess can reach a repository without an
   * instance.
   */
  static final ThreadLocal<RepositoryService> REPOSITORY = new ThreadLocal<RepositoryService>();

  private final RepositoryService repository;

  @Autowired
  public XStreamCiConverterWithRepository(RepositoryService repository) {
    this.repository = repository;
  }

  @Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    ConfigurationItemConverter converter = createConverter(context);

    ConfigurationItem ci = converter.readCi(new CiXstreamReader(reader));

    // References are only queued here, not resolved, because they may point at items that come
    // later in the same document.
    DESERIALIZATION_REFERENCES.get().addAll(converter.getReferences());

    // Derived artifacts get a file only when a work directory is bound to the thread.
    if (ci instanceof DerivedArtifact && WorkdirHolder.get() != null) {
      logger.trace("Setting DerivedFile on {}", ci.getId());
      ((DerivedArtifact) ci).setFile(DerivedArtifactFile.create((DerivedArtifact) ci));
    }

    REPOSITORY.set(repository);

    // For a validated wrapper, references should point at the wrapped item, so that item is stored
    // while the wrapper itself is returned.
    if (ci instanceof ValidatedConfigurationItem) {
      DESERIALIZATION_CONTEXT.get().put(ci.getId(), ((ValidatedConfigurationItem) ci).getWrapped());
    } else {
      DESERIALIZATION_CONTEXT.get().put(ci.getId(), ci);
    }

    return ci;
  }

  static void postProcess() {
    try {
      for (CiReference reference : DESERIALIZATION_REFERENCES.get()) {
        resolve(reference);
      }
    } finally {
      // Runs even when a lookup throws, so later use of this thread starts with empty state.
      clear();
    }
  }
  
  /**
   * Builds the item list in the order of the reference's ids and hands it to the reference. A
   * duplicate id yields the same item twice.
   */
  private static void resolve(CiReference reference) {
    List<ConfigurationItem> cis = Lists.newArrayList();
    for (String id : reference.getIds()) {
      cis.add(readCi(id));
    }

    reference.set(cis);
  }

  /**
   * An id parsed on this thread takes precedence over the stored item. Without a match, the item
   * is read from the repository set by unmarshal, using the current work directory.
   */
  private static ConfigurationItem readCi(String id) {
    if (DESERIALIZATION_CONTEXT.get().containsKey(id)) {
      return DESERIALIZATION_CONTEXT.get().get(id);
    }
    return REPOSITORY.get().read(id, WorkdirHolder.get());
  }

  /**
   * Removes the values rather than emptying them, so the next get on this thread builds fresh
   * collections from initialValue.
   */
  public static void clear() {
    DESERIALIZATION_REFERENCES.remove();
    DESERIALIZATION_CONTEXT.remove();
    REPOSITORY.remove();
  }

  private static final Logger logger = LoggerFactory.getLogger(XStreamCiConverterWithRepository.class);
}
