package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.stream.Collectors;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.javadude.t2bus.Subscribe;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Carries out the repository commands published on the event bus, on the server's repository. */
@Component
public class RepositoryCommandHandler {
    private final RepositoryService repository;

    @Autowired
    public RepositoryCommandHandler(RepositoryService repository) {
        this.repository = repository;
    }

    @PostConstruct
    public void register() { EventBusHolder.register(this); }

    @PreDestroy
    public void deregister() { EventBusHolder.deregister(this); }

    @Subscribe public void on(CreateCiCommand c) { repository.create(c.getCi()); }

    @Subscribe public void on(CreateCisCommand c) { repository.createCollection(c.getCis()); }

    @Subscribe public void on(UpdateCiCommand c) { repository.update(c.getCi()); }

    @Subscribe public void on(UpdateCisCommand c) {
        repository.createOrUpdateCollection(c.getUpdates().stream().map(Update::getNewCi).collect(Collectors.<ConfigurationItem>toList()));
    }

    @Subscribe public void on(DeleteCiCommand c) { repository.delete(c.getId()); }

    @Subscribe public void on(DeleteCisCommand c) { repository.deleteCollection(c.getIds()); }

    @Subscribe public void on(MoveCiCommand c) { repository.move(c.getId(), c.getTargetId()); }

    @Subscribe public void on(CopyCiCommand c) { repository.copy(c.getId(), c.getTargetId()); }

    @Subscribe public void on(RenameCiCommand c) { repository.rename(c.getId(), c.getNewName()); }
}
