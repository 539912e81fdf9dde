// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model;

import uk.co.agena.minerva.util.model.DataSet;

/**
 * A node's marginal in one scenario: one point per state, in state order.
 */
public class MarginalDataItem
{
    DataSet dataset;

    MarginalDataItem(DataSet dataset)
    {
        this.dataset = dataset;
    }

    public DataSet getDataset()
    {
        return this.dataset;
    }
}
