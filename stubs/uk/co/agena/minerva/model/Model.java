// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.model.extendedbn.ExtendedBN;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;
import uk.co.agena.minerva.model.scenario.Observation;
import uk.co.agena.minerva.model.scenario.Scenario;
import uk.co.agena.minerva.util.Environment;
import uk.co.agena.minerva.util.model.DataPoint;
import uk.co.agena.minerva.util.model.DataSet;

/**
 * A model of one network and one scenario, saved as one JSON document whatever the file's
 * extension.
 */
public class Model
{
    public static boolean checkMonitorsOpen = true;
    public static String suppressMessages = "";
    public boolean SimulationSettingWarningMessage = true;
    /**
     * This stub holds exactly one network and one scenario, so any index other than 0 throws,
     * while an AgenaRisk model can hold several networks and several scenarios.
     */
    ExtendedBN[] networks = {new ExtendedBN()};
    Scenario[] scenarios = {new Scenario()};
    MarginalDataStore marginalDataStore = new MarginalDataStore();
    boolean lastPropagationSuccessful = false;

    public static Model createEmptyModel()
    {
        return new Model();
    }

    public static Model load(String fileName) throws Exception
    {
        Model model = new Model();
        ExtendedBN bn = model.networks[0];
        JSONArray jsonNodes = new JSONObject(Files.readString(Paths.get(fileName))).getJSONArray("nodes");
        for (int i = 0; i < jsonNodes.length(); i++)
        {
            JSONObject jsonNode = jsonNodes.getJSONObject(i);
            DataSet labels = new DataSet();
            for (Object state : jsonNode.getJSONArray("states"))
                labels.addLabelledDataPoint((String)state);
            bn.addLabelledNode(jsonNode.getString("id"), jsonNode.getString("name")).createExtendedStates(labels);
        }
        for (int i = 0; i < jsonNodes.length(); i++)
        {
            JSONObject jsonNode = jsonNodes.getJSONObject(i);
            ExtendedNode node = bn.getExtendedNodes().get(i);
            for (Object parent : jsonNode.getJSONArray("parents"))
                node.addParent(bn.getExtendedNodeWithUniqueIdentifier((String)parent));
            JSONArray jsonNpt = jsonNode.getJSONArray("npt");
            double[][] npt = new double[jsonNpt.length()][];
            for (int row = 0; row < npt.length; row++)
            {
                npt[row] = new double[jsonNpt.getJSONArray(row).length()];
                for (int col = 0; col < npt[row].length; col++)
                    npt[row][col] = jsonNpt.getJSONArray(row).getDouble(col);
            }
            node.setNPT(npt, bn.getParentNodes(node));
        }
        return model;
    }

    public void save(String fileName) throws Exception
    {
        ExtendedBN bn = this.networks[0];
        JSONArray jsonNodes = new JSONArray();
        for (ExtendedNode node : bn.getExtendedNodes())
        {
            JSONArray parents = new JSONArray();
            for (ExtendedNode parent : bn.getParentNodes(node))
                parents.put(parent.getConnNodeId());
            jsonNodes.put(new JSONObject().put("id", node.getConnNodeId()).put("name", node.getName().getShortDescription())
                .put("states", node.getExtendedStateShortNames()).put("parents", parents).put("npt", node.getNPT()));
        }
        Files.writeString(Paths.get(fileName), new JSONObject().put("nodes", jsonNodes).toString(1));
    }

    public ExtendedBN getExtendedBNAtIndex(int index)
    {
        return this.networks[index];
    }

    public Scenario getScenarioAtIndex(int index)
    {
        return this.scenarios[index];
    }

    public MarginalDataStore getMarginalDataStore()
    {
        return this.marginalDataStore;
    }

    public boolean isLastPropagationSuccessful()
    {
        return this.lastPropagationSuccessful;
    }

    /**
     * Exact inference on scenario 0 by enumerating the joint: the product of the NPT entries times
     * each observed node's likelihood. Evidence of probability 0 leaves the marginals as they were.
     */
    public void calculate()
    {
        // Only network 0 and scenario 0 are calculated here, whereas the AgenaRisk engine
        // calculates the model's networks and scenarios as a whole.
        ExtendedBN bn = this.networks[0];
        List<ExtendedNode> nodes = bn.getExtendedNodes();
        int n = nodes.size();
        float[][][] npts = new float[n][][];
        int[][] parents = new int[n][];
        double[][] likelihoods = new double[n][];
        double[][] marginals = new double[n][];
        for (int i = 0; i < n; i++)
        {
            npts[i] = nodes.get(i).getNPT();
            parents[i] = bn.getParentNodes(nodes.get(i)).stream().mapToInt(nodes::indexOf).toArray();
            marginals[i] = new double[nodes.get(i).getExtendedStates().size()];
            likelihoods[i] = new double[marginals[i].length];
            Arrays.fill(likelihoods[i], 1);
        }
        for (Observation observation : this.scenarios[0].getObservations())
        {
            int i = nodes.indexOf(bn.getExtendedNode(observation.getConnExtendedNodeId()));
            for (int s = 0; i >= 0 && s < likelihoods[i].length; s++)
                likelihoods[i][s] = observation.isDirectObservation() ? (s == observation.getDirectObservation() ? 1 : 0)
                    : observation.getDataSet().getDataPoints().get(s).getValue();
        }

        int[] states = new int[n];
        double total = 0;
        for (boolean more = true; more; )
        {
            double p = 1;
            for (int i = 0; i < n; i++)
            {
                // the first parent varies fastest
                int row = 0;
                for (int j = parents[i].length - 1; j >= 0; j--)
                    row = row * marginals[parents[i][j]].length + states[parents[i][j]];
                p *= npts[i][row][states[i]] * likelihoods[i][states[i]];
            }
            total += p;
            for (int i = 0; i < n; i++)
                marginals[i][states[i]] += p;
            int i = 0;
            while (i < n && ++states[i] == marginals[i].length)
                states[i++] = 0;
            more = i < n;
        }

        this.lastPropagationSuccessful = total > 0;
        if (!this.lastPropagationSuccessful)
        {
            Environment.err.println("Propagation failed: the evidence has probability 0 (inconsistent evidence)");
            return;
        }
        for (int i = 0; i < n; i++)
        {
            DataSet marginal = new DataSet();
            for (double value : marginals[i])
                marginal.getDataPoints().add(new DataPoint(null, value / total));
            this.marginalDataStore.marginals.put(nodes.get(i), marginal);
        }
    }
}
