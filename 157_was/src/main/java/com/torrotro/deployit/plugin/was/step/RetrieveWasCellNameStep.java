/*
 * Reads the cell's properties through the cell object and stores the "name" entry back on that
 * cell with setCellName. It fails, logging an error, when no name is found.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCell;

import java.util.Map;

/**
 * <p/>
 * Task to retrieve the name of a cell
 */
public class RetrieveWasCellNameStep extends WasStepBase {
    public RetrieveWasCellNameStep(WasCell cell) {
        super(cell);
        setDescription("Retrieve name of cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {

        Map<String, String> cellProperties = cell.getCellPropertiesInfo(ctx);

        // A null map and a map without a "name" entry are both treated as failure, and in either
        // case setCellName is not called.
        if (cellProperties == null || cellProperties.get("name") == null) {
            ctx.logError("Cannot retrieve cell name");
            return false;
        }

        String cellName = cellProperties.get("name");

        cell.setCellName(cellName);
        return true;
    }
}
