// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.agena.minerva.util.model.DataPoint;
import uk.co.agena.minerva.util.model.DataSet;

/**
 * A node with its states, its parents in the order added and its NPT: one row per combination of
 * parent states with the first parent varying fastest, one column per state.
 */
public class ExtendedNode
{
    int id;
    String connNodeId;
    NameDescription name;
    List<ExtendedState> states = new ArrayList<ExtendedState>();
    List<ExtendedNode> parents = new ArrayList<ExtendedNode>();
    float[][] npt;
    List<ExtendedNode> nptParents;

    ExtendedNode(int id, String connNodeId, String name)
    {
        this.id = id;
        this.connNodeId = connNodeId;
        this.name = new NameDescription(name);
    }

    public int getId()
    {
        return this.id;
    }

    public String getConnNodeId()
    {
        return this.connNodeId;
    }

    public void setConnNodeId(String connNodeId)
    {
        this.connNodeId = connNodeId;
    }

    public NameDescription getName()
    {
        return this.name;
    }

    public void createExtendedStates(DataSet labels)
    {
        this.states.clear();
        for (DataPoint point : labels.getDataPoints())
            this.states.add(new ExtendedState(this.states.size(), point.getLabel()));
    }

    public List<ExtendedState> getExtendedStates()
    {
        return this.states;
    }

    public ExtendedState getExtendedState(int index)
    {
        return this.states.get(index);
    }

    public ExtendedState getExtendedStateWithName(String name)
    {
        for (ExtendedState state : this.states)
            if (state.name.getShortDescription().equals(name))
                return state;
        return null;
    }

    public String[] getExtendedStateShortNames()
    {
        String[] names = new String[this.states.size()];
        for (ExtendedState state : this.states)
            names[state.id] = state.name.getShortDescription();
        return names;
    }

    public void addParent(ExtendedNode parent)
    {
        this.parents.add(parent);
    }

    public void addChild(ExtendedNode child)
    {
        child.parents.add(this);
    }

    public void setNPT(double[][] npt, List<ExtendedNode> parents) throws ExtendedBNException
    {
        float[][] table = new float[npt.length][this.states.size()];
        if (npt.length != rows(parents))
            throw new ExtendedBNException("NPT of " + this.connNodeId + " needs " + rows(parents) + " rows, not " + npt.length);
        for (int i = 0; i < npt.length; i++)
        {
            if (npt[i].length != this.states.size())
                throw new ExtendedBNException("NPT row of " + this.connNodeId + " needs " + this.states.size() + " entries, not " + npt[i].length);
            for (int j = 0; j < npt[i].length; j++)
                table[i][j] = (float)npt[i][j];
        }
        this.npt = table;
        this.nptParents = new ArrayList<ExtendedNode>(parents);
    }

    /**
     * The NPT as set, or a uniform one when it was never set or the parents changed since.
     */
    public float[][] getNPT()
    {
        if (this.npt != null && this.parents.equals(this.nptParents))
            return this.npt;
        float[][] uniform = new float[rows(this.parents)][this.states.size()];
        for (float[] row : uniform)
            Arrays.fill(row, 1f / this.states.size());
        return uniform;
    }

    private static int rows(List<ExtendedNode> parents)
    {
        int rows = 1;
        for (ExtendedNode parent : parents)
            rows *= parent.states.size();
        return rows;
    }
}
