package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ControlTaskReportLine;
import com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElementWrapper;

@Path("/report")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@PublicApi
public interface ReportService {

    /**
     * @return a list of application names
     */
    @GET
    @Path("applications")
    List<ConfigurationItemId> listApplications();

    /**
     * List report about the tasks in a given environment, optionally after a certain date. Parameters can be altered to do search based
     * on this information. Maximum <code>length</code> records are returned, as of the number of tasks that have
     * <code>offset</code> tasks before them.
     *
     * @param begin the older bound of task
     * @param end   the newer bound of task
     * @param paging the paging of the result
     * @param order the columns by which the tasks are ordered
     * @param users only tasks for given list of users to be listed in result
     * @param states states which will filter tasks by their state
     * @param types task types which will filter tasks
     * @param fetchMode the fetch mode of the result
     * @param taskId the id of the task to search for
     * @param onlySuccessful true if searching only successful deployments
     * @param targetIds list of configuration items against CIs the search applies
     * @return a list of {@link com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine} that satisfy the parameters
     */
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<DeploymentTaskReportLine> getTaskReport(@QueryParam("begin") Date begin,
                                                   @QueryParam("end") Date end,
                                                   @BeanParam Paging paging,
                                                   @QueryParam("order") List<Ordering> order,
                                                   @QueryParam("users") List<String> users,
                                                   @QueryParam("states") List<String> states,
                                                   @QueryParam("types") List<String> types,
                                                   @QueryParam("fetchMode") FetchMode fetchMode,
                                                   @QueryParam("taskId") String taskId,
                                                   @QueryParam("onlySuccessful") boolean onlySuccessful,
                                                   List<ConfigurationItemId> targetIds);

    /**
     * Download task report about the tasks in a given environment, optionally after a certain date. Parameters can be altered to do search based
     * on this information.
     *
     * @param begin the older bound of task
     * @param end   the newer bound of task
     * @param order the columns by which the tasks are ordered
     * @param users only tasks for given list of users to be listed in result
     * @param states states which will filter tasks by their state
     * @param types task types which will filter tasks
     * @param taskId the id of the task to search for
     * @param successOnly true if searching only successful deployments
     * @param ids list of configuration items against CIs the search applies
     * @return a downloadable link for {@link com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine} that satisfy the parameters
     */
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin,
                                                   @QueryParam("end") Date end,
                                                   @QueryParam("order") List<Ordering> order,
                                                   @QueryParam("users") List<String> users,
                                                   @QueryParam("states") List<String> states,
                                                   @QueryParam("types") List<String> types,
                                                   @QueryParam("taskId") String taskId,
                                                   @QueryParam("onlySuccessful") boolean successOnly,
                                                   List<ConfigurationItemId> ids);


    /**
     * List report about the <b>completed tasks</b> in a given environment, optionally after a certain date. Parameters can be altered to do search based
     * on this information. Maximum <code>length</code> records are returned, as of the number of tasks that have
     * <code>offset</code> tasks before them.
     *
     * @param begin   the older bound of task
     * @param end     the newer bound of task
     * @param states    states which will filter tasks by their completion state
     * @param taskName  the name of the control task
     * @param fetchMode the fetch mode of the result
     * @param users     only tasks for given list of users to be listed in result
     * @param order     the <b>lists</b> of columns which will contain descending ordered tasks
     * @param paging    the paging of the result
     * @param ids list of control CIs
     * @return a list of {@link com.torrotro.deployit.engine.api.dto.ControlTaskReportLine} that satisfy the parameters
     */
    @POST
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ControlTaskReportLine> getControlTasksReport(
                                                    @QueryParam("begin") Date begin,
                                                    @QueryParam("end") Date end,
                                                    @QueryParam("states") List<String> states,
                                                    @QueryParam("taskName") String taskName,
                                                    @QueryParam("fetchMode") FetchMode fetchMode,
                                                    @QueryParam("users") List<String> users,
                                                    @QueryParam("order") List<Ordering> order,
                                                    @BeanParam Paging paging,
                                                    Set<String> ids
                                                    );


    /**
     * Download report about the <b>completed tasks</b> in a given environment, optionally after a certain date. Parameters can be altered to do search based
     * on this information.
     *
     * @param begin   the older bound of task
     * @param end     the newer bound of task
     * @param states    states which will filter tasks by their completion state
     * @param taskName  the name of the control task
     * @param users     only tasks for given list of users to be listed in result
     * @param order     the <b>lists</b> of columns which will contain descending ordered tasks
     * @param ids list of control CIs
     * @return a downloadable link for {@link com.torrotro.deployit.engine.api.dto.ControlTaskReportLine} that satisfy the parameters
     */
    @POST
    @Path("download/controltasks")
    @XmlElementWrapper(name = "report")
    String downloadControlTasksReport(
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @QueryParam("states") List<String> states,
            @QueryParam("taskName") String taskName,
            @QueryParam("users") List<String> users,
            @QueryParam("order") List<Ordering> order,
            Set<String> ids
    );

    /**
     * List all environments.
     *
     * @return a list of environments
     */
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();

}
