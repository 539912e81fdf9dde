/*
 * Wraps one node of the Bayesian network held by a Net and exposes its name, id, states, links,
 * probability table, evidence and computed beliefs. Each Node keeps its owning Net beside the
 * underlying node, because evidence is written into the net model's first scenario and beliefs are
 * read from the model's marginal store. Beliefs therefore reflect the last compile of the net.
 * Lookups build a fresh wrapper each time, so equality and hashing defer to the wrapped node
 * rather than to the wrapper instance.
 */
package zalrinix;

import java.util.ArrayList;
import java.util.List;

import uk.co.agena.minerva.model.MarginalDataItem;
import uk.co.agena.minerva.model.MarginalDataItemList;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;
import uk.co.agena.minerva.model.extendedbn.ExtendedState;
import uk.co.agena.minerva.model.scenario.Scenario;
import uk.co.agena.minerva.util.model.DataPoint;
import uk.co.agena.minerva.util.model.DataSet;

public class Node
{
    /**
     * Owning net, needed for scenario, parent, child and marginal lookups that live on the net
     * rather than the node.
     */
    public Net net;
    public ExtendedNode agenaNode;

    /**
     * Wraps an existing node without changing it.
     */
    public Node(Net net, ExtendedNode node)
    {
        this.net = net;
        this.agenaNode = node;
    }

    /**
     * Creates a new labelled node in the owning net, passing the name for both label arguments,
     * then adds states in array order, so index i of states becomes state index i.
     */
    public Node(Net net, String name, String[] states)
        throws Exception
    {
        this.net = net;
        this.agenaNode = this.net.agenaNet.addLabelledNode(name, name);

        DataSet labels = new DataSet();
        for (String state : states)
            labels.addLabelledDataPoint(state);
        this.agenaNode.createExtendedStates(labels);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal when both wrap equal nodes, so two separate getNode calls for the same name
        // compare equal.
        return this.agenaNode.equals(((Node)o).agenaNode);
    }

    @Override
    public int hashCode()
    {
        return this.agenaNode.hashCode();
    }

    public String getShortName()
    {
        return this.agenaNode.getName().getShortDescription();
    }

    public void setShortName(String name)
    {
        this.agenaNode.getName().setShortDescription(name);
    }

    /**
     * Returns the connection node id, which is separate from the internal node id that the
     * evidence methods below pass to the scenario.
     */
    public String getId()
    {
        return this.agenaNode.getConnNodeId();
    }

    public void setId(String id)
    {
        this.agenaNode.setConnNodeId(id);
    }

    /**
     * Finds a state by its name.
     */
    public State getState(String name)
    {
        return new State(this.agenaNode.getExtendedStateWithName(name));
    }

    public State getState(int stateI)
        throws Exception
    {
        return new State(this.agenaNode.getExtendedState(stateI));
    }

    public int getNumberStates()
        throws Exception
    {
        return this.agenaNode.getExtendedStates().size();
    }

    /**
     * Wraps the states in the node's own list order, which matches the belief indices from
     * getBeliefs.
     */
    public State[] getStates()
        throws Exception
    {
        List<ExtendedState> agenaStates = this.agenaNode.getExtendedStates();
        State[] states = new State[agenaStates.size()];
        int i = 0;
        for (ExtendedState agenaState : agenaStates)
        {
            states[i] = new State(agenaState);
            i++;
        }

        return states;
    }

    public void addParent(Node parent)
        throws Exception
    {
        this.agenaNode.addParent(parent.agenaNode);
    }

    public void addChild(Node child)
        throws Exception
    {
        this.agenaNode.addChild(child.agenaNode);
    }

    /**
     * The table is paired with the parent list read at call time, so parents must be linked first;
     * for example, Cancer with a three-state and a two-state parent takes six rows.
     */
    public void setCPT(double[][] cpt)
        throws Exception
    {
        this.agenaNode.setNPT(cpt, this.net.agenaNet.getParentNodes(this.agenaNode));
    }

    public double[][] getCPT()
        throws Exception
    {
        float[][] npt = this.agenaNode.getNPT();
        // Assumes a rectangular table sized from its first row, so an empty table throws at
        // npt[0]; each float is widened to double.
        double[][] nptDoubles = new double[npt.length][npt[0].length];
        for (int i = 0; i < npt.length; i++)
            for (int j = 0; j < npt[0].length; j++)
                nptDoubles[i][j] = npt[i][j];
        return nptDoubles;
    }

    public void setEvidenceState(String stateName)
    {
        Scenario s = this.net.agenaModel.getScenarioAtIndex(0);
        // Adds hard evidence for the named state to the first scenario; it affects beliefs only
        // after the next compile.
        s.addHardEvidenceObservation(this.net.agenaNet.getId(), this.agenaNode.getId(), this.agenaNode.getExtendedStateWithName(stateName).getId());
    }

    /**
     * Sets the marginal likelihoods of the node for each of its states.
     * @param likelihoods the likelihood of each state (note: does not need to sum to 1 because of Bayes' theorem).
     */
    public void setEvidenceLikelihood(double[] likelihoods)
        throws Exception
    {
        Scenario s = this.net.agenaModel.getScenarioAtIndex(0);
        List<ExtendedState> states = this.agenaNode.getExtendedStates();
        // Collects state ids in list order so that likelihoods[i] is matched to state i; the array
        // should have one entry per state.
        int[] stateIds = new int[states.size()];
        int i = 0;
        for (ExtendedState state : states)
        {
            stateIds[i] = state.getId();
            i++;
        }
        s.addSoftEvidenceObservation(this.net.agenaNet.getId(), this.agenaNode.getId(), stateIds, likelihoods);
    }

    public void clearEvidence()
    {
        Scenario s = this.net.agenaModel.getScenarioAtIndex(0);
        // Removes every observation for this node from the first scenario, whether hard or soft.
        s.clearObservationsForNode(this.net.agenaNet.getId(), this.agenaNode.getId());
    }

    public double[] getBeliefs()
    {
        // Reads the first marginal item for this node, so a compile must have run; values come
        // back in state order.
        MarginalDataItemList mdil = this.net.agenaModel.getMarginalDataStore().getMarginalDataItemListForNode(this.net.agenaNet, this.agenaNode);
        MarginalDataItem mdi = mdil.getMarginalDataItemAtIndex(0);
        List<DataPoint> marginals = mdi.getDataset().getDataPoints();

        double[] beliefs = new double[marginals.size()];
        for (int i = 0; i<marginals.size(); i++)
        {
            beliefs[i] = marginals.get(i).getValue();
        }
        return beliefs;
    }

    public double getBelief(int index)
    {
        MarginalDataItemList mdil = this.net.agenaModel.getMarginalDataStore().getMarginalDataItemListForNode(this.net.agenaNet, this.agenaNode);
        MarginalDataItem mdi = mdil.getMarginalDataItemAtIndex(0);
        List<DataPoint> marginals = mdi.getDataset().getDataPoints();

        return marginals.get(index).getValue();
    }

    public double getBelief(String stateName)
    {
        // Resolves the state name to its index, then reads that marginal, e.g. "True" at index 0
        // gives beliefs[0].
        return this.getBelief(this.getState(stateName).getIndex());
    }

    public Node[] getParents()
        throws Exception
    {
        // Parents are wrapped in the order the net reports them, which is also the order setCPT
        // uses for table rows.
        List<ExtendedNode> agenaNodes = this.net.agenaNet.getParentNodes(this.agenaNode);
        Node[] nodes = new Node[agenaNodes.size()];
        int i = 0;
        for (ExtendedNode agenaNode : agenaNodes)
        {
            nodes[i] = new Node(this.net, agenaNode);
            i++;
        }
        return nodes;
    }

    public Node[] getChildren()
        throws Exception
    {
        List<ExtendedNode> agenaNodes = this.net.agenaNet.getChildNodes(this.agenaNode);
        Node[] nodes = new Node[agenaNodes.size()];
        int i = 0;
        for (ExtendedNode agenaNode : agenaNodes)
        {
            nodes[i] = new Node(this.net, agenaNode);
            i++;
        }
        return nodes;
    }

    public Node[] getDConnectedNodes()
        throws Exception
    {
        // Tests every node of the net, this one included, for d-connection given the evidence
        // currently in the first scenario.
        Node[] nodes = this.net.getNodes();
        ArrayList<Node> dConnectedNodes = new ArrayList<Node>();
        Scenario scenario = this.net.agenaModel.getScenarioAtIndex(0);
        for (Node node : nodes)
        {
            if (this.net.agenaNet.isDconnected(this.agenaNode, node.agenaNode, scenario))
                dConnectedNodes.add(node);
        }
        return dConnectedNodes.toArray(new Node[0]);
    }

    /**
     * Removes this node from its net.
     */
    public void remove()
        throws Exception
    {
        // Deletes the wrapped node from the net; this wrapper still refers to it afterwards.
        this.net.agenaNet.removeExtendedNode(this.agenaNode);
    }
}
