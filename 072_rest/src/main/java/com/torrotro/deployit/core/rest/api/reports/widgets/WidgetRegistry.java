/*
 * Maps each dashboard widget type name to a constant that builds the matching widget for a given
 * task archive. Each constant passes its name string to the constructor, and getWidgetType returns
 * that string. Each constant overrides the abstract getWidget to call its own widget class's
 * getInstance.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.TaskArchive;

public enum WidgetRegistry {
    DEPLOYMENTSUCCESS("deploymentSuccess") {
        @Override
        public final Widget getWidget(TaskArchive taskArchive) {
            return DeploymentsPercentageWidgetData.getInstance(taskArchive);
        }
    },
    DEPLOYMENTDURATION("deploymentDuration") {
        @Override
        public final Widget getWidget(TaskArchive taskArchive) {
            return DeploymentsDurationFrequencyWidget.getInstance(taskArchive);
        }
    },
    DEPLOYMENTTREND("deploymentTrend") {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return DeploymentTrendsWidget.getInstance(taskArchive);
        }
    },
    DEPLOYMENTTRENDPERCENTILE("deploymentTrendPercentile") {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return DeploymentTrendsPercentileWidget.getInstance(taskArchive);
        }
    },
    TOP5SUCCESSFULDEPLOYMENTS("top5SuccessfulDeployments") {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5SuccessfulDeployments.getInstance(taskArchive);
        }
    },
    TOP5RETRIEDDEPLOYMENTS("top5RetriedDeployments") {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5RetriedDeployments.getInstance(taskArchive);
        }
    },
    TOP5LONGESTRUNNINGDEPLOYMENTS("top5LongestRunningDeployments") {
        @Override
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5LongestRunningDeployments.getInstance(taskArchive);
        }
    };
    
    /**
     * This holds the name passed by each constant, such as top5LongestRunningDeployments, and is
     * set once in the constructor.
     */
    private String widgetName;
    
    WidgetRegistry(String widgetName) {
       this.widgetName = widgetName;
    }
    
    public final String getWidgetType() {
        return widgetName;
    }
    
    /**
     * Each constant must supply its own body for this method, so a new widget type needs both a
     * name and an override.
     */
    public abstract Widget getWidget(TaskArchive taskArchive);
    
}
