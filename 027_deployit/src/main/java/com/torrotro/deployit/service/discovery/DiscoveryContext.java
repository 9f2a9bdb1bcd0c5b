/*
 * Collects the configuration items found by discovery steps and tracks which of them have been
 * inspected. Items passed to discovered are keyed by id, and they move to the inspected map when
 * inspected is called for them. registerTask must come before addStep, because it binds the task
 * whose expandable step block receives new steps. It also inspects every item discovered so far.
 */
package com.torrotro.deployit.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.tasker.ExpandableStepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskInspectionContext;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.inspection.Inspector;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

/**
 * @see ExpandableStepBlock
 */
public class DiscoveryContext implements TaskInspectionContext {

    private Task task;

    /**
     * Both maps are keyed by configuration item id, so a second item with the same id replaces the
     * first.
     */
    private Map<String, ConfigurationItem> discovered = Maps.newHashMap();
    private Map<String, ConfigurationItem> inspected = Maps.newHashMap();


    @Override
    public void registerTask(Task t) {
        this.task = t;
        // The loop runs over a copy because inspecting an item can call inspected, which removes
        // entries from discovered while the loop runs.
        for (ConfigurationItem configurationItem : Lists.newArrayList(discovered.values())) {
            Inspector.inspect(configurationItem, this);
        }
    }

    @Override
    public void discovered(ConfigurationItem item) {
        Preconditions.checkArgument(item.getId() != null, "Discovered configuration item must have an id set.");
        discovered.put(item.getId(), item);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, ConfigurationItem> getDiscovered() {
        return discovered;
    }

    @Override
    public void inspected(ConfigurationItem item) {
        // An item that was never discovered, or is inspected twice, is still recorded; only a
        // warning is logged.
        final ConfigurationItem removed = discovered.remove(item.getId());
        if (removed == null) {
            logger.warn("{} has been inspected without being discovered", item);
        }
        inspected.put(item.getId(), item);
    }


    public Map<String, ConfigurationItem> getInspected() {
        return inspected;
    }


    @Override
    public void addStep(Step step) {
        Preconditions.checkState(task != null, "Task is not set.");
        logger.info("Adding discovery step {}", step);
        // The task's block must be an ExpandableStepBlock or this cast fails. The step is wrapped
        // as a TaskStep and appended to the block's Scala buffer of steps.
        final ExpandableStepBlock block = (ExpandableStepBlock) task.getBlock();
        block.steps().append(JavaConversions.asScalaBuffer(Lists.newArrayList(new TaskStep(step))));
        logger.info("Block is in [{}] state", block.state());
    }


    private static final Logger logger = LoggerFactory.getLogger(DiscoveryContext.class);

}
