package zalrinix;

import BARD_NLG.BaseModule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.model.Model;
import uk.co.agena.minerva.model.extendedbn.ExtendedBN;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;
import uk.co.agena.minerva.model.scenario.Observation;
import uk.co.agena.minerva.model.scenario.Scenario;
import uk.co.agena.minerva.util.Environment;
import uk.co.agena.minerva.util.model.DataPoint;
import uk.co.agena.minerva.util.model.DataSet;

/**
 * Wraps the first Bayesian network of an AgenaRisk model; every Node holds a reference back to its
 * Net.
 */
public class Net
{
    public Model agenaModel;
    public ExtendedBN agenaNet;

    public Net() throws Exception // create new empty net
    {
        this.agenaModel = Model.createEmptyModel();
        this.agenaModel.SimulationSettingWarningMessage = false;
        // These flags are static on Model, so each constructor call sets them for all models in
        // the process.
        Model.checkMonitorsOpen = false;
        Model.suppressMessages = "system";
        // Only the first network of the model is wrapped; any other networks in a loaded file are
        // not reachable through this class.
        this.agenaNet = this.agenaModel.getExtendedBNAtIndex(0);
    }

    public Net(String fileName) throws Exception // load net
    {
        this.agenaModel = Model.load(fileName);
        this.agenaModel.SimulationSettingWarningMessage = false;
        Model.checkMonitorsOpen = false;
        Model.suppressMessages = "system";
        this.agenaNet = this.agenaModel.getExtendedBNAtIndex(0);
    }

    /**
     * Equality and hash both use the wrapped model, so they stay consistent with each other.
     */
    @Override
    public boolean equals(Object o)
    {
        return this.agenaModel.equals(((Net)o).agenaModel);
    }

    @Override
    public int hashCode()
    {
        return this.agenaModel.hashCode();
    }

    public void save(String fileName) throws Exception
    {
        this.agenaModel.save(fileName);
    }

    public synchronized void compile() throws Exception
    {
        // catch messages from agenaRisk
        ByteArrayOutputStream  baos_out  =  new  ByteArrayOutputStream();
        PrintStream out = new PrintStream(baos_out);
        // Both streams go into one buffer, so the exception carries warnings and errors in the
        // order they were printed.
        Environment.setOut(out);
        Environment.setErr(out);

        try
        {
            // compile
            this.agenaModel.calculate();
        }
        finally
        {
            // reset old messages
            Environment.setOut(System.out);
            // Restored before the success check, so output after a failure reaches the console again.
            Environment.setErr(System.err);
        }

        // if compilation was not successful, throw exception containing the captured messages
        if (!this.agenaModel.isLastPropagationSuccessful())
            throw new CompileBNException(baos_out.toString());
    }

    public Node addNode(String name, String[] states) throws Exception
    {
        return new Node(this, name, states);
    }

    /**
     * Each call creates new wrappers; compare them with equals, not ==.
     */
    public Node[] getNodes() throws Exception
    {
        List<ExtendedNode> agenaNodes = this.agenaNet.getExtendedNodes();
        Node[] nodes = new Node[agenaNodes.size()];
        int i = 0;
        for (ExtendedNode agenaNode : agenaNodes)
        {
            nodes[i] = new Node(this, agenaNode);
            i++;
        }

        return nodes;
    }

    public Node getNode(String name) throws Exception
    {
        return new Node(this, this.agenaNet.getExtendedNodeWithName(name));
    }

    public Node getNodeById(String id) throws Exception
    {
        return new Node(this, this.agenaNet.getExtendedNodeWithUniqueIdentifier(id));
    }

    public void clearAllEvidence()
    {
        Scenario s = this.agenaModel.getScenarioAtIndex(0);
        s.clearAllObservations();
    }

    /**
     * Generates an explanation (using text templates) about the components
     *  (nodes/states) and how they affect
     * the target (nodes/states). The explanations will be structured and
     *  worded differently depending on the verbosity.
     * @param targetNodes The target nodes to explain about (the interesting ones).
     * @param targetStates The states of the target nodes.
     * @param verbosity Defines what type of explanation is created, can be "long"
     *  or "short".
     * @return An explanation of how the target is affected by the nodes/states.
     */
    public String getNLGExplanation(String[] targetNodes, String[] targetStates, String verbosity) throws Exception
    {
        JSONObject config = new JSONObject();

        // add the verbosity setting
        config.put("verbosity", verbosity);

        // add the target setting (make sure targetNodes/targetStates match in length)
        JSONArray targets = new JSONArray();
        // Pairs are matched by index: extra targetStates are ignored, and fewer targetStates than
        // targetNodes throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < targetNodes.length; i++)
            targets.put(new JSONObject().put("name", targetNodes[i]).put("state", targetStates[i]));
        config.put("target", targets);


        // get observations (removed from the net only while the explanation is built)
        Scenario s = this.agenaModel.getScenarioAtIndex(0);
        // Evidence is taken off the scenario and passed to the NLG module as "conditioned"
        // likelihoods instead, then restored after the explanation is built, even if it fails.
        // Copied before clearAllObservations so the loops below work from a fixed snapshot.
        Observation[] savedObservations = s.getObservations().toArray(new Observation[0]);

        // get the conditioned (observed) and background (not observed) nodes
        HashMap<String, JSONObject> nodes = new HashMap<String, JSONObject>();
        for (Observation observation : savedObservations)
        {
            ExtendedNode obsNode = this.agenaNet.getExtendedNode(observation.getConnExtendedNodeId());
            String nodeName = obsNode.getName().getShortDescription();
            JSONObject likelihoods = new JSONObject();
            // hard observation
            if (observation.isDirectObservation())
            {
                // Hard evidence becomes one-hot likelihoods, e.g. states [Yes, No] with index 1
                // observed give {Yes: 0.0, No: 1.0}.
                int state = observation.getDirectObservation();

                String[] stateNames = obsNode.getExtendedStateShortNames();
                int index = 0;
                for(String stateName : stateNames)
                {
                    likelihoods.put(stateName, (index == state ? 1.0 : 0.0));
                    index++;
                }
            }
            // soft observation
            else
            {
                DataSet ds = observation.getDataSet();
                List<DataPoint> points = ds.getDataPoints();
                String[] stateNames = obsNode.getExtendedStateShortNames();
                // Data points are matched to states by position, so the first point belongs to the
                // first state.
                int index = 0;
                for (DataPoint point : points)
                    likelihoods.put(stateNames[index++], point.getValue());
            }

            // Keyed by short name, so two nodes with the same short name produce a single entry.
            nodes.put(nodeName, new JSONObject().put("name", nodeName).put("conditioned", likelihoods).put("background", false));
        }
        Node[] netNodes = this.getNodes();
        for (Node netNode : netNodes)
        {
            // Every unobserved node is added with background true and no "conditioned" entry.
            if (!nodes.containsKey(netNode.getShortName()))
                nodes.put(netNode.getShortName(), new JSONObject().put("name", netNode.getShortName()).put("background", true));
        }
        // Built from a HashMap, so the order of the "nodes" array is unspecified.
        JSONArray jsonNodes = new JSONArray(nodes.values().toArray(new JSONObject[nodes.size()]));
        config.put("nodes", jsonNodes);

        // Prints directly to standard output rather than through Debug.
        System.out.println(config);

        // get NLG explanation
        s.clearAllObservations();
        String result;
        try
        {
            result = this.getNLGExplanation(config);
        }
        finally
        {
            // re-add observations
            for (Observation observation : savedObservations)
                s.addObservation(observation, false);
        }

        return result;
    }

    /**
     * Generates an explanation (using text templates) about the components (nodes/states) and how they affect
     * the target (nodes/states). The explanations will be structured and worded differently depending on the verbosity.
     * @param config The configuration that defines
     *         (1) "verbosity": the amount/complexity of the explanation (can be "long" or "short" right now),
     *         (2) "target": the target of the explanation (what everything is explained in comparison to), can be 1 or more node/state pairs
     *         (3) "nodes": what node/state pairs to talk about, all nodes in the net are explained unless 
     * "excludeBackground"==true
     *         (4) "excludeBackground": should nodes that aren't conditioned or dconnected to the target be excluded from explanation, can be true or false
     * @return An explanation about how the nodes affect the targets.
     */
    public String getNLGExplanation(JSONObject config) throws Exception
    {
        // The config is changed in place, so the caller's object holds doubles afterwards.
        config = this._convertIntsToDoubles(config);
        BaseModule nlg = new BaseModule();
        return nlg.runNLG(this, config);
    }
    
    /**
     * Walks nested objects and arrays with an explicit stack and replaces every Integer with the
     * equal Double, e.g. {"a":1,"b":[2,{"c":3}]} becomes {"a":1.0,"b":[2.0,{"c":3.0}]}. Long and
     * other number types are left unchanged.
     */
    private JSONObject _convertIntsToDoubles(JSONObject config) throws Exception
    {
        ArrayDeque<Object> toVisit = new ArrayDeque<Object>();
        toVisit.push(config);
        while (toVisit.size() != 0)
        {
            Object obj = toVisit.pop();
            if (obj instanceof JSONObject)
            {
                JSONObject jsonObj = (JSONObject)obj;
                for (String key: jsonObj.keySet())
                {
                    Object value = jsonObj.get(key);
                    if (value instanceof JSONObject || value instanceof JSONArray)
                    {
                        toVisit.push(value);
                    }
                    else if (value instanceof Integer)
                    {
                        // This only overwrites an existing key, so the key set being iterated
                        // gains no entries.
                        jsonObj.put(key, ((Integer)value).doubleValue());
                    }
                }
            }
            else if (obj instanceof JSONArray)
            {
                JSONArray jsonArr = (JSONArray)obj;
                for (int i = 0; i < jsonArr.length(); i++)
                {
                    Object value = jsonArr.get(i);
                    if (value instanceof JSONObject || value instanceof JSONArray)
                    {
                        toVisit.push(value);
                    }
                    else if (value instanceof Integer)
                    {
                        jsonArr.put(i, ((Integer)value).doubleValue());
                    }
                }
            }
        }
        return config;
    }
}
