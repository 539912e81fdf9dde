// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.extendedbn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.agena.minerva.model.scenario.Observation;
import uk.co.agena.minerva.model.scenario.Scenario;

/**
 * A network: its nodes in the order added, each with a unique int id.
 */
public class ExtendedBN
{
    List<ExtendedNode> nodes = new ArrayList<ExtendedNode>();
    int nextId = 0;

    /**
     * A model holds one network, at index 0.
     */
    public int getId()
    {
        return 0;
    }

    public List<ExtendedNode> getExtendedNodes()
    {
        return this.nodes;
    }

    public ExtendedNode getExtendedNode(int id)
    {
        for (ExtendedNode node : this.nodes)
            if (node.id == id)
                return node;
        return null;
    }

    public ExtendedNode getExtendedNodeWithName(String name) throws ExtendedBNException
    {
        for (ExtendedNode node : this.nodes)
            if (node.name.getShortDescription().equals(name))
                return node;
        throw new ExtendedBNException("No node named " + name);
    }

    public ExtendedNode getExtendedNodeWithUniqueIdentifier(String id) throws ExtendedBNException
    {
        for (ExtendedNode node : this.nodes)
            if (node.connNodeId.equals(id))
                return node;
        throw new ExtendedBNException("No node with id " + id);
    }

    public ExtendedNode addLabelledNode(String id, String name)
    {
        ExtendedNode node = new ExtendedNode(this.nextId++, id, name);
        this.nodes.add(node);
        return node;
    }

    public List<ExtendedNode> getParentNodes(ExtendedNode node)
    {
        return new ArrayList<ExtendedNode>(node.parents);
    }

    public List<ExtendedNode> getChildNodes(ExtendedNode node)
    {
        List<ExtendedNode> children = new ArrayList<ExtendedNode>();
        for (ExtendedNode other : this.nodes)
            if (other.parents.contains(node))
                children.add(other);
        return children;
    }

    public void removeExtendedNode(ExtendedNode node)
    {
        this.nodes.remove(node);
        for (ExtendedNode other : this.nodes)
            other.parents.remove(node);
    }

    /**
     * True when an active trail joins a and b given the nodes observed in the scenario: an observed
     * node blocks a chain or fork through it, and a collider is open when it or a descendant is
     * observed.
     */
    public boolean isDconnected(ExtendedNode a, ExtendedNode b, Scenario scenario)
    {
        Set<Integer> observed = new HashSet<Integer>();
        for (Observation observation : scenario.getObservations())
            observed.add(observation.getConnExtendedNodeId());

        // the observed nodes and their ancestors
        Set<ExtendedNode> openColliders = new HashSet<ExtendedNode>();
        Deque<ExtendedNode> toOpen = new ArrayDeque<ExtendedNode>();
        for (ExtendedNode node : this.nodes)
            if (observed.contains(node.id))
                toOpen.push(node);
        while (!toOpen.isEmpty())
        {
            ExtendedNode node = toOpen.pop();
            if (openColliders.add(node))
                toOpen.addAll(node.parents);
        }

        // each step is a node and whether the trail reached it from a child (true) or a parent
        Set<List<Object>> seen = new HashSet<List<Object>>();
        Deque<List<Object>> trail = new ArrayDeque<List<Object>>();
        trail.push(List.of(a, true));
        while (!trail.isEmpty())
        {
            List<Object> step = trail.pop();
            ExtendedNode node = (ExtendedNode)step.get(0);
            boolean fromChild = (Boolean)step.get(1);
            boolean isObserved = observed.contains(node.id);
            if (!seen.add(step) || (isObserved && fromChild))
                continue;
            if (node == b && !isObserved)
                return true;
            if (fromChild || openColliders.contains(node))
                for (ExtendedNode parent : node.parents)
                    trail.push(List.of(parent, true));
            if (!isObserved)
                for (ExtendedNode child : this.getChildNodes(node))
                    trail.push(List.of(child, false));
        }
        return a == b;
    }
}
