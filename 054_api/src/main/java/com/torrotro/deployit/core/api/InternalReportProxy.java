package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.xml.bind.annotation.XmlElementWrapper;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Internal Report related API
 */
@Path("/internal/reports")
@Consumes({APPLICATION_XML, APPLICATION_JSON})
@Produces({APPLICATION_XML, APPLICATION_JSON})
public interface InternalReportProxy {

    /**
     * Report about deployments that happened in the environments under the given root.
     **/
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(@QueryParam("parent") String parentId, @QueryParam("date") Date start);

    /**
     * Get a report of all deployments that took place in a certain time frame. The result is returned as CSV. Results
     * can be filtered by environment id.
     *
     * @param environmentId id of environment to filter by
     * @param zonedDateTime day for which to fetch the data
     */
    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String environmentId, @QueryParam("date") Date zonedDateTime);

    // Each task id is a single path segment, because JAX-RS matches template variables against
    // [^/]+. An id holding a raw '/' therefore reaches no method here or in the three block reads
    // below. This read is marked deprecated, and the TaskWithBlock reads take the same id.
    @GET
    @Path("task/{taskid}")
    @Deprecated
    TaskWithSteps getTask(@PathParam("taskid") String taskId);

    // This returns the same TaskWithBlock type as taskblocksteps/{taskid}, so a client cannot tell
    // the two replies apart by type. Only the path decides which lookup runs.
    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String taskId);

    // This path is its own literal, not a sub-path of taskblock/{taskid}, because
    // "taskblocksteps/" does not start with "taskblock/". It cannot collide with the block reads
    // around it.
    @GET
    @Path("taskblocksteps/{taskid}")
    TaskWithBlock getTaskWithBlockAndSteps(@PathParam("taskid") String taskId);

    // This shares the taskblock/{taskid} prefix, but that taskid variable cannot span '/', so
    // getTaskWithBlock never captures this longer path and the two coexist. blockId is also a
    // single segment passed on as a raw String.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String taskId, @PathParam("blockid") String blockId);

    /**
     * Provides the possibility to get the tasks for one/more application/environments during a given timeframe.<br> Can
     * be used in pair with Paging parameter to limit the number of entries.
     */
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getTaskReport(@QueryParam("begin") Date begin,
                                     @QueryParam("end") Date end,
                                     @BeanParam Paging paging,
                                     @QueryParam("order") List<Ordering> orderings,
                                     @QueryParam("filterType") String filterType,
                                     List<ConfigurationItemId> configurationItemIds);

    /**
     * Get a report of all tasks that were executed through deployments in a certain time frame.
     *
     * @param begin                inclusive start
     * @param end                  exclusive end
     * @param filterType           Type of configuration items to filter in the report; can be null or empty
     * @param configurationItemIds IDs of environments or applications for which to get results; can be null or empty
     * @return Csv of tasks
     */
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin,
                              @QueryParam("end") Date end,
                              @QueryParam("filterType") String filterType,
                              List<ConfigurationItemId> configurationItemIds);

    /**
     * Provides the possibility to get the deployment state breakdown for one/more application/environments during a
     * given timeframe.
     */
    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                     @QueryParam("begin") Date begin,
                                     @QueryParam("end") Date end,
                                     List<ConfigurationItemId> configurationItemIds);

    /**
     * Get a report of deployment state breakdown in a certain time frame.
     *
     * @param begin                Start of the (inclusive) timeframe for which we want information about the deployments, date in ISO 8601
     * @param end                  End of the (exclusive) timeframe for which we want information about the deployments, date in ISO 8601. When omitted, the current system time will be used
     * @param filterType           Type of configuration items to filter in the report; can be null or empty
     * @param configurationItemIds IDs of environments or applications for which to get results; can be null or empty
     * @return CSV string with deployment state breakdown information
     */
    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                             @QueryParam("begin") Date begin,
                                             @QueryParam("end") Date end,
                                             List<ConfigurationItemId> configurationItemIds);

    /**
     * Provides the possibility to get the key indicators for one/more application/environments during a given
     * timeframe.
     */
    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin,
                                   @QueryParam("end") Date end,
                                   @QueryParam("filterType") String filterType,
                                   List<ConfigurationItemId> configurationItemIds);

    /**
     * Get a report of key indicators of deployments in a certain time frame.
     *
     * @param begin                Start of the (inclusive) timeframe for which we want information about the deployments, date in ISO 8601
     * @param end                  End of the (exclusive) timeframe for which we want information about the deployments, date in ISO 8601. When omitted, the current system time will be used
     * @param filterType           Type of configuration items to filter in the report; can be null or empty
     * @param configurationItemIds IDs of environments or applications for which to get results; can be null or empty
     * @return CSV string with deployment key indicator information
     */
    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType,
                                           @QueryParam("begin") Date begin,
                                           @QueryParam("end") Date end,
                                           List<ConfigurationItemId> configurationItemIds);

    /**
     * Report about control tasks that happened in the given timeframe.
     *
     * @param begin start of the timeframe
     * @param end   end of the timeframe
     */
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getControlTasksReport(@QueryParam("begin") Date begin,
                                             @QueryParam("end") Date end,
                                             @BeanParam Paging paging,
                                             @QueryParam("order") List<Ordering> orderings);

    /**
     * Get a report of all control tasks that took place in a certain time frame. The result is returned as CSV.
     *
     * @param begin inclusive start, required, date in ISO 8601
     * @param end   exclusive end, required, date in ISO 8601. You can use value "now"
     */
    @GET
    @Path("download/controltasks")
    String downloadControlTasksReport(@QueryParam("begin") Date begin,
                                      @QueryParam("end") Date end);

    /**
     * Provides the possibility to get the key indicators for each filter type for one/more application/environments
     * during a given timeframe.
     */
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                         @QueryParam("begin") Date begin,
                                                         @QueryParam("end") Date end,
                                                         List<ConfigurationItemId> configurationItemIds);

    /**
     * Get a report of key indicators of deployments in a certain time frame for each filter type.
     *
     * @param filterType           Type of configuration items to filter in the report; can be null or empty
     * @param begin                Start of the (inclusive) timeframe for which we want information about the deployments, date in ISO 8601
     * @param end                  End of the (exclusive) timeframe for which we want information about the deployments, date in ISO 8601. When omitted, the current system time will be used
     * @param configurationItemIds IDs of environments or applications for which to get results; can be null or empty
     * @return CSV string with deployment key indicator information per filter type
     */
    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                 @QueryParam("begin") Date begin,
                                                                 @QueryParam("end") Date end,
                                                                 List<ConfigurationItemId> configurationItemIds);

    // The interface-level annotations apply here too, so XML or JSON is chosen from the Accept
    // header. widgetType is a free string, not checked against any list at this layer. No
    // parameter here has @DefaultValue, so an absent one arrives as null.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType,
                                    @QueryParam("begin") Date begin,
                                    @QueryParam("end") Date end);

    // This is the only parameterless read in this interface. It returns identifiers rather than
    // full configuration items, in XML or JSON as the Accept header asks.
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();
}
