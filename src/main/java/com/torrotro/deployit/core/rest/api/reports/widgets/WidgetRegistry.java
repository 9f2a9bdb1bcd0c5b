/*
 * Maps each dashboard widget name to a factory for its widget. Each factory builds a new widget
 * over the task archive it is given.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.archive.TaskArchive;

/** The dashboard widgets by name (the name upper-cased is the constant). */
public enum WidgetRegistry {
    /**
     * Yields a DeploymentTrendsWidget.
     */
    DEPLOYMENTTREND {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return new DeploymentTrendsWidget(taskArchive);
        }
    },
    /**
     * Yields a DeploymentTrendsPercentileWidget.
     */
    DEPLOYMENTTRENDPERCENTILE {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return new DeploymentTrendsPercentileWidget(taskArchive);
        }
    };

    /**
     * Each call builds a new instance, so no widget is shared between callers.
     */
    public abstract Widget getWidget(TaskArchive taskArchive);
}
