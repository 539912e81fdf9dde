/*
 * Turns a JSON request into plain-text paragraphs, one per target state, telling how evidence
 * moves that state's probability. runNLG first reads the conditioned and background nodes from the
 * config. It then queries the net in a fixed order: the prior before it sets any evidence, each
 * conditioned node's likelihood set on its own, and all likelihoods set together, with the
 * background nodes' likeliest states read while all are set. Every query goes through
 * targetBeliefs, which compiles first. A finally block clears the evidence set here before the
 * text is built from the stored numbers.
 */
package BARD_NLG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import zalrinix.Net;
import zalrinix.Node;
import zalrinix.State;

/**
 * Explains in words, from text templates, how the conditioned (observed) nodes of a net affect the
 * probability of its target states. The evidence is set as soft evidence while the explanation is
 * computed and cleared again before it returns.
 */
public class BaseModule
{
    public String runNLG(Net net, JSONObject config) throws Exception
    {
        // Checked before any evidence is touched, so a bad verbosity throws and leaves the net as
        // it was.
        String verbosity = config.getString("verbosity");
        if (!verbosity.equals("long") && !verbosity.equals("short"))
            throw new IllegalArgumentException("Unknown verbosity: " + verbosity);
        JSONArray targets = config.getJSONArray("target");
        // Used only to keep target nodes out of the background list.
        Set<String> targetNames = new HashSet<String>();
        for (int t = 0; t < targets.length(); t++)
            targetNames.add(targets.getJSONObject(t).getString("name"));

        // conditioned nodes with their likelihoods in state order, and background nodes
        List<Node> conditioned = new ArrayList<Node>();
        List<double[]> evidence = new ArrayList<double[]>();
        List<String> descriptions = new ArrayList<String>();
        List<Node> background = new ArrayList<Node>();
        for (Object obj : config.getJSONArray("nodes"))
        {
            JSONObject jsonNode = (JSONObject)obj;
            Node node = net.getNode(jsonNode.getString("name"));
            if (jsonNode.has("conditioned"))
            {
                State[] states = node.getStates();
                double[] likelihoods = new double[states.length];
                List<String> given = new ArrayList<String>();
                int observed = 0;
                for (int s = 0; s < states.length; s++)
                {
                    // A state missing from the conditioned object gets likelihood 0, so {Yes: 1}
                    // on a Yes/No node gives [1, 0].
                    likelihoods[s] = jsonNode.getJSONObject("conditioned").optDouble(states[s].getShortName(), 0);
                    if (likelihoods[s] != 0)
                    {
                        given.add(states[s].getShortName() + ": " + likelihoods[s]);
                        // Keeps the last nonzero state, which is the only one when exactly one
                        // likelihood is nonzero, the only case that reads it.
                        observed = s;
                    }
                }
                // The three lists stay index-aligned, one entry per conditioned node. The
                // description takes any single nonzero entry as an observation, so {Yes: 0.5} also
                // reads as "being Yes".
                conditioned.add(node);
                evidence.add(likelihoods);
                // a one-hot likelihood reads as the node being in that state
                descriptions.add(given.size() == 1 ? node.getShortName() + " being " + states[observed].getShortName()
                    : "the evidence on " + node.getShortName() + " (" + String.join(", ", given) + ")");
            }
            else if (jsonNode.optBoolean("background") && !targetNames.contains(node.getShortName()))
                background.add(node);
        }

        double[] prior;
        double[][] alone = new double[conditioned.size()][];
        double[] posterior;
        List<List<String>> mentioned = new ArrayList<List<String>>();
        try
        {
            // Read before this method sets any evidence, so it includes whatever evidence the net
            // already carries.
            prior = this.targetBeliefs(net, targets);
            for (int c = 0; c < conditioned.size(); c++)
            {
                // Each likelihood is cleared before the next is set, so alone[c] holds the target
                // beliefs given node c only.
                conditioned.get(c).setEvidenceLikelihood(evidence.get(c));
                alone[c] = this.targetBeliefs(net, targets);
                conditioned.get(c).clearEvidence();
            }
            for (int c = 0; c < conditioned.size(); c++)
                conditioned.get(c).setEvidenceLikelihood(evidence.get(c));
            // With all likelihoods set together; the background beliefs read below also come from
            // this compile.
            posterior = this.targetBeliefs(net, targets);
            for (int t = 0; t < targets.length(); t++)
            {
                // Asked while all evidence is set, so d-connection is judged given that evidence,
                // and an observed collider can join nodes.
                List<Node> dConnected = Arrays.asList(net.getNode(targets.getJSONObject(t).getString("name")).getDConnectedNodes());
                List<String> nodes = new ArrayList<String>();
                for (Node node : background)
                {
                    if (config.optBoolean("excludeBackground") && !dConnected.contains(node))
                        continue;
                    double[] beliefs = node.getBeliefs();
                    // The comparison is strict, so a tie goes to the lower-indexed state.
                    int best = 0;
                    for (int s = 1; s < beliefs.length; s++)
                        if (beliefs[s] > beliefs[best])
                            best = s;
                    nodes.add(node.getShortName() + " " + node.getState(best).getShortName() + " (" + percent(beliefs[best]) + ")");
                }
                mentioned.add(nodes);
            }
        }
        finally
        {
            // Runs on success and on failure alike. The text built below needs only the stored
            // arrays.
            for (Node node : conditioned)
                node.clearEvidence();
        }

        List<String> names = new ArrayList<String>();
        for (Node node : conditioned)
            names.add(node.getShortName());
        List<String> paragraphs = new ArrayList<String>();
        for (int t = 0; t < targets.length(); t++)
        {
            String text = "The probability that " + targets.getJSONObject(t).getString("name") + " is "
                + targets.getJSONObject(t).getString("state") + " is " + percent(prior[t]) + " without evidence and "
                + percent(posterior[t]) + " given " + (names.isEmpty() ? "no evidence" : "the evidence on " + String.join(", ", names)) + ".";
            if (verbosity.equals("long"))
            {
                for (int c = 0; c < conditioned.size(); c++)
                {
                    // Compared as rounded strings, so a shift under 0.05 percentage points reads
                    // as unchanged. For example, prior 0.45 and Cloudy alone 0.8 give "raises it
                    // from 45.0% to 80.0%".
                    String from = percent(prior[t]);
                    String to = percent(alone[c][t]);
                    text += " On its own, " + descriptions.get(c) + (from.equals(to) ? " leaves it unchanged at " + from
                        : (alone[c][t] > prior[t] ? " raises" : " lowers") + " it from " + from + " to " + to) + ".";
                }
                if (!mentioned.get(t).isEmpty())
                    text += " Given the evidence, the other nodes are most likely: " + String.join(", ", mentioned.get(t)) + ".";
            }
            paragraphs.add(text);
        }
        return String.join("\n", paragraphs);
    }

    private double[] targetBeliefs(Net net, JSONArray targets) throws Exception
    {
        // Compiles before reading so the beliefs take in the evidence set just before the call;
        // entry t belongs to target t.
        net.compile();
        double[] beliefs = new double[targets.length()];
        for (int t = 0; t < targets.length(); t++)
            beliefs[t] = net.getNode(targets.getJSONObject(t).getString("name")).getBelief(targets.getJSONObject(t).getString("state"));
        return beliefs;
    }

    private static String percent(double probability)
    {
        // Locale.ROOT keeps a dot as the decimal separator under any default locale, so 0.9473
        // gives "94.7%".
        return String.format(Locale.ROOT, "%.1f%%", probability * 100);
    }
}
