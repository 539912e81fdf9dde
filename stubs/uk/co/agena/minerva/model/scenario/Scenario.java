// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.scenario;

import java.util.ArrayList;
import java.util.List;

import uk.co.agena.minerva.util.model.DataPoint;
import uk.co.agena.minerva.util.model.DataSet;

/**
 * The evidence of a model's one network, at most one observation a node.
 */
public class Scenario
{
    List<Observation> observations = new ArrayList<Observation>();

    public List<Observation> getObservations()
    {
        return this.observations;
    }

    /**
     * Replaces the node's earlier observation; the flag is not used by this stand-in.
     */
    public void addObservation(Observation observation, boolean flag)
    {
        this.clearObservationsForNode(0, observation.getConnExtendedNodeId());
        this.observations.add(observation);
    }

    public void addHardEvidenceObservation(int bnId, int nodeId, int stateId)
    {
        this.addObservation(new Observation(nodeId, stateId, null), false);
    }

    public void addSoftEvidenceObservation(int bnId, int nodeId, int[] stateIds, double[] likelihoods)
    {
        double[] values = new double[stateIds.length];
        for (int i = 0; i < stateIds.length; i++)
            values[stateIds[i]] = likelihoods[i];
        DataSet dataSet = new DataSet();
        for (double value : values)
            dataSet.getDataPoints().add(new DataPoint(null, value));
        this.addObservation(new Observation(nodeId, -1, dataSet), false);
    }

    public void clearObservationsForNode(int bnId, int nodeId)
    {
        this.observations.removeIf(observation -> observation.getConnExtendedNodeId() == nodeId);
    }

    public void clearAllObservations()
    {
        this.observations.clear();
    }
}
