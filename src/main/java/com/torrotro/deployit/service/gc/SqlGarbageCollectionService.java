package com.torrotro.deployit.service.gc;

import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.repository.sql.artifacts.FileArtifactDataRepository;
import com.torrotro.deployit.test.support.LoggingExecutionContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Repository garbage collection, as GarbageCollectionStep compacts a JCR data store: of the artifact content kept by checksum
 * (XLD_ARTIFACT_DATA, and the files of the file data store below its root), what no artifact of the repository has the checksum
 * of is removed; the JCR repository of a previous version that the server has open is collected by GarbageCollectionStep.
 */
@Service
public class SqlGarbageCollectionService implements GarbageCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(SqlGarbageCollectionService.class);

    @Autowired
    @Qualifier("mainJdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private FileArtifactDataRepository fileStore;
    @Autowired
    private ObjectProvider<JackrabbitRepositoryFactoryBean> jcrRepository;

    private final AtomicBoolean inProgress = new AtomicBoolean();

    @Override
    public void runGarbageCollector() {
        Set<String> referenced = new HashSet<>(jdbcTemplate.queryForList("select string_value from XLD_CI_PROPERTIES where name = ?", String.class, "checksum"));
        int removed = 0;
        for (String checksum : jdbcTemplate.queryForList("select checksum from XLD_ARTIFACT_DATA", String.class)) {
            if (!referenced.contains(checksum)) {
                removed += jdbcTemplate.update("delete from XLD_ARTIFACT_DATA where checksum = ?", checksum);
            }
        }
        Path root = fileStore.root().toPath();
        if (Files.isDirectory(root)) {
            // a record of the file data store lies at the path its checksum gives
            try (Stream<Path> files = Files.walk(root)) {
                removed += files.filter(f -> Files.isRegularFile(f) && !referenced.contains(f.getFileName().toString())
                        && root.relativize(f).toString().equals(fileStore.refFromChecksum(f.getFileName().toString()).replace('/', File.separatorChar)))
                        .map(Path::toFile).filter(File::delete).count();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        logger.info("Repository garbage collection removed {} records of artifact content that no artifact refers to.", removed);
        jcrRepository.ifAvailable(jcr -> {
            try {
                new GarbageCollectionStep(jcr.getObject(), inProgress).execute(new LoggingExecutionContext(GarbageCollectionStep.class));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
