/*
 * Checks the text from Net.getNLGExplanation on a small rain network, with Rain Yes as target,
 * Cloudy and Wet observed Yes, and Rain, Umbrella and Dog offered as background. The tests pin
 * exact percentages, the short text being a prefix of the long one, background filtering by
 * d-connection and the verbosity check. They also check that the likelihood already on Wet is
 * still in force after a call that fails.
 */
package BARD_NLG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import zalrinix.Net;
import zalrinix.Node;

public class BaseModuleTest
{
    Net net;

    /** Cloudy -> Rain -> Wet, Rain -> Umbrella, and Dog on its own. */
    public BaseModuleTest() throws Exception
    {
        this.net = new Net();
        Node cloudy = this.net.addNode("Cloudy", new String[]{"Yes", "No"});
        Node rain = this.net.addNode("Rain", new String[]{"Yes", "No"});
        Node wet = this.net.addNode("Wet", new String[]{"Yes", "No"});
        Node umbrella = this.net.addNode("Umbrella", new String[]{"Yes", "No"});
        Node dog = this.net.addNode("Dog", new String[]{"Yes", "No"});
        rain.addParent(cloudy);
        wet.addParent(rain);
        umbrella.addParent(rain);
        cloudy.setCPT(new double[][]{{0.5, 0.5}});
        // One row per parent state, in the parent's state order: Cloudy Yes gives Rain Yes 0.8,
        // and Cloudy No gives 0.1.
        rain.setCPT(new double[][]{{0.8, 0.2}, {0.1, 0.9}});
        wet.setCPT(new double[][]{{0.9, 0.1}, {0.2, 0.8}});
        umbrella.setCPT(new double[][]{{0.7, 0.3}, {0.1, 0.9}});
        // Dog has no parents or children, so it is d-separated from Rain under any evidence.
        dog.setCPT(new double[][]{{0.3, 0.7}});
    }

    String explain(String verbosity, boolean excludeBackground) throws Exception
    {
        // Rain is also the target, and BaseModule keeps targets out of the background list.
        return this.net.getNLGExplanation(new JSONObject("{verbosity: " + verbosity + ", excludeBackground: " + excludeBackground
            + ", target: [{name: Rain, state: Yes}], nodes: [{name: Cloudy, conditioned: {Yes: 1}}, {name: Wet, conditioned: {Yes: 1}},"
            + " {name: Rain, background: true}, {name: Umbrella, background: true}, {name: Dog, background: true}]}"));
    }

    @Test
    public void longTextGivesPriorPosteriorAndEachNodesOwnEffect() throws Exception
    {
        // prior 0.5*0.8+0.5*0.1; Cloudy alone 0.8; Wet alone 0.405/0.515; both 0.72/0.76
        String text = explain("long", false);
        assertTrue(text, text.contains("Rain is Yes is 45.0% without evidence and 94.7% given the evidence on Cloudy, Wet."));
        assertTrue(text, text.contains("Cloudy being Yes raises it from 45.0% to 80.0%."));
        assertTrue(text, text.contains("Wet being Yes raises it from 45.0% to 78.6%."));

        String shortText = explain("short", false);
        // The long text only appends to the first sentence, so the short text must be its prefix.
        assertTrue(text.startsWith(shortText));
        assertFalse(shortText.contains("Wet being Yes"));
    }

    @Test
    public void excludeBackgroundDropsDSeparatedNodes() throws Exception
    {
        // No evidence reaches Dog, so its prior 0.7 for No shows as "70.0%".
        assertTrue(explain("long", false).contains("Dog No (70.0%)"));
        String text = explain("long", true);
        // Umbrella is a child of unobserved Rain, so it stays d-connected. Its Yes belief is about
        // 0.947 × 0.7 + 0.053 × 0.1 ≈ 0.668, which makes Yes its likeliest state.
        assertTrue(text, text.contains("Umbrella Yes"));
        assertFalse(text, text.contains("Dog"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownVerbosityThrows() throws Exception
    {
        explain("medium", false);
    }

    @Test
    public void explainsCurrentEvidenceAndKeepsItEvenOnFailure() throws Exception
    {
        this.net.getNode("Wet").setEvidenceLikelihood(new double[]{0.6, 0.2});
        String text = this.net.getNLGExplanation(new String[]{"Rain"}, new String[]{"Yes"}, "long");
        // 0.45 × 0.56 = 0.252 against 0.55 × 0.28 = 0.154 gives 0.252 / 0.406 ≈ 0.621, the 62.1%
        // expected below.
        double posterior = 0.45 * (0.9 * 0.6 + 0.1 * 0.2) / (0.45 * (0.9 * 0.6 + 0.1 * 0.2) + 0.55 * (0.2 * 0.6 + 0.8 * 0.2));
        // The starting figure 45.0% is Rain's prior without evidence, so Wet's likelihood is not
        // in the baseline.
        assertTrue(text, text.contains("the evidence on Wet (Yes: 0.6, No: 0.2) raises it from 45.0% to 62.1%."));

        try
        {
            this.net.getNLGExplanation(new String[]{"Rain"}, new String[]{"Yes"}, "medium");
            fail();
        }
        catch (IllegalArgumentException e) {}

        // Compiled again so the belief read reflects whatever evidence is on Wet after the failed
        // call.
        this.net.compile();
        assertEquals(posterior, this.net.getNode("Rain").getBelief("Yes"), 1e-6);
    }
}
