// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.scenario;

import uk.co.agena.minerva.util.model.DataSet;

/**
 * Evidence on one node: hard (the observed state's index) or soft (one likelihood per state).
 */
public class Observation
{
    int nodeId;
    int state;
    DataSet likelihoods;

    Observation(int nodeId, int state, DataSet likelihoods)
    {
        this.nodeId = nodeId;
        this.state = state;
        this.likelihoods = likelihoods;
    }

    public int getConnExtendedNodeId()
    {
        return this.nodeId;
    }

    public boolean isDirectObservation()
    {
        return this.likelihoods == null;
    }

    public int getDirectObservation()
    {
        return this.state;
    }

    public DataSet getDataSet()
    {
        return this.likelihoods;
    }
}
