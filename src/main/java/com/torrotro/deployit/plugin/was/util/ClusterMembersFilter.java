/*
 * Registers a candidate-values filter that restricts a reference property's choices to items of
 * its referenced type and, for container items, to those under the same cell and sharing the
 * item's serverType value.
 */
package com.torrotro.deployit.plugin.was.util;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.services.SearchParameters;
import com.torrotro.deployit.plugin.api.udm.CandidateValuesFilter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.was.container.Cell;
import com.torrotro.deployit.plugin.was.container.WasContainer;

public class ClusterMembersFilter {

    public static final String SERVERS_BY_CELL_AND_TYPE = "servers-by-cell-and-type";
    private static final String PROPERTY_SERVER_TYPE = "serverType";

    @CandidateValuesFilter(name = SERVERS_BY_CELL_AND_TYPE)
    public static SearchParameters filterByCell(ConfigurationItem ci, PropertyDescriptor property) {
        SearchParameters params = new SearchParameters();
        // The type restriction applies to every item; items that are not containers get nothing
        // more.
        params.setType(property.getReferencedType());
        if (ci instanceof Container) {
            Container container = (Container) ci;
            if (container instanceof WasContainer) {
                Cell cell = ((WasContainer) container).getCell();
                // A WasContainer with no cell is searched without an ancestor restriction.
                if(cell != null) {
                    params.setAncestor(cell.getId());
                }
            }

            // For example, an item whose serverType is X adds the search property serverType=X.
            if (ci.hasProperty(PROPERTY_SERVER_TYPE)) {
                params.addProperty(PROPERTY_SERVER_TYPE, ci.getProperty(PROPERTY_SERVER_TYPE).toString());
            }
        }
        return params;
    }
}
