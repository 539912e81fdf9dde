/*
 * Exercises the Net and Node wrappers on a network where Pollution and Smoker are both parents of
 * Cancer. It covers naming, ids, parent and child links, table layout, beliefs from compile, and
 * soft and hard evidence. It also covers d-connection, saving and loading, and the errors for
 * inconsistent evidence, missing nodes and wrong-sized tables. The constructor builds the network,
 * and JUnit creates a fresh instance for each test, so one test's changes never reach another.
 */
package zalrinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.co.agena.minerva.model.extendedbn.ExtendedBNException;

public class NetTest
{
    /**
     * Summed over the six parent combinations: 0.0105 + 0.0012 + 0.0012 + 0.0049 + 0.0042 +
     * 0.00007 = 0.02207.
     */
    static final double PRIOR_CANCER = 0.7 * 0.3 * 0.05 + 0.2 * 0.3 * 0.02 + 0.1 * 0.3 * 0.04
        + 0.7 * 0.7 * 0.01 + 0.2 * 0.7 * 0.03 + 0.1 * 0.7 * 0.001;

    Net net;
    Node pollution, smoker, cancer;

    /** The network of ZalriNix's test mode 1. */
    public NetTest() throws Exception
    {
        this.net = new Net();
        this.pollution = this.net.addNode("Pollution", new String[]{"High", "Medium", "Low"});
        this.smoker = this.net.addNode("Smoker", new String[]{"Yes", "No"});
        this.cancer = this.net.addNode("Cancer", new String[]{"True", "False"});
        this.cancer.addParent(this.pollution);
        this.cancer.addParent(this.smoker);
        this.pollution.setCPT(new double[][]{{0.7, 0.2, 0.1}});
        this.smoker.setCPT(new double[][]{{0.3, 0.7}});
        // Six rows, one per parent combination, with Pollution, the first parent, varying fastest.
        // Rows 0 to 2 are Smoker Yes with High, Medium and Low; rows 3 to 5 are Smoker No.
        this.cancer.setCPT(new double[][]{{0.05, 0.95}, {0.02, 0.98}, {0.04, 0.96}, {0.01, 0.99}, {0.03, 0.97}, {0.001, 0.999}});
    }

    @Test
    public void buildsAndCompilesTheTestModeOneNetwork() throws Exception
    {
        this.pollution.getState(1).setShortName("Moderate");
        this.pollution.setShortName("Air");
        // The lookup goes by the new short name, and getStates reports the renamed state.
        assertEquals("Moderate", this.net.getNode("Air").getStates()[1].getShortName());
        assertEquals(Arrays.asList(this.pollution, this.smoker), Arrays.asList(this.cancer.getParents()));
        assertEquals(Arrays.asList(this.cancer), Arrays.asList(this.smoker.getChildren()));
        // Row 5 is Low pollution with Smoker No.
        assertEquals(0.001, this.cancer.getCPT()[5][0], 1e-6);
        this.smoker.setId("S");
        assertEquals(this.smoker, this.net.getNodeById("S"));

        this.net.compile();
        assertEquals(PRIOR_CANCER, this.cancer.getBeliefs()[0], 1e-6);
        assertEquals(1 - PRIOR_CANCER, this.cancer.getBelief("False"), 1e-6);
    }

    @Test
    public void hardEvidenceFollowsBayesAndClearingRestoresThePrior() throws Exception
    {
        this.cancer.setEvidenceState("True");
        this.net.compile();
        // Pollution is summed out over the Smoker Yes rows: 0.3 × 0.043 = 0.0129, so the belief is
        // 0.0129 / 0.02207 ≈ 0.585.
        double joint = 0.3 * (0.7 * 0.05 + 0.2 * 0.02 + 0.1 * 0.04);
        assertEquals(joint / PRIOR_CANCER, this.smoker.getBelief("Yes"), 1e-6);

        this.cancer.clearEvidence();
        this.net.compile();
        // Index 0 is Smoker's first state, Yes, so clearing and recompiling must bring back the
        // prior 0.3.
        assertEquals(0.3, this.smoker.getBelief(0), 1e-6);
    }

    @Test
    public void softEvidenceWeighsStatesByLikelihood() throws Exception
    {
        this.smoker.setEvidenceLikelihood(new double[]{0.8, 0.2});
        this.net.compile();
        // 0.24 / (0.24 + 0.14) ≈ 0.632: each prior is weighed by its likelihood, then normalised.
        assertEquals(0.3 * 0.8 / (0.3 * 0.8 + 0.7 * 0.2), this.smoker.getBelief("Yes"), 1e-6);

        this.net.clearAllEvidence();
        this.net.compile();
        assertEquals(0.3, this.smoker.getBelief("Yes"), 1e-6);
    }

    @Test
    public void contradictingEvidenceThrowsWithThePrintedMessage() throws Exception
    {
        // High gets probability 0 and is then observed, so the evidence is impossible and compile
        // must throw.
        this.pollution.setCPT(new double[][]{{0, 0.5, 0.5}});
        this.pollution.setEvidenceState("High");
        try
        {
            this.net.compile();
            fail();
        }
        catch (CompileBNException e)
        {
            assertTrue(e.getMessage().contains("inconsistent evidence"));
        }
    }

    @Test
    public void colliderBlocksUntilItIsObserved() throws Exception
    {
        // With nothing observed, Cancer is a collider that blocks Smoker, and Pollution counts as
        // connected to itself. Observing Cancer opens the collider and drops Cancer from the list,
        // since an observed node is not reported.
        assertEquals(Arrays.asList(this.pollution, this.cancer), Arrays.asList(this.pollution.getDConnectedNodes()));
        this.cancer.setEvidenceState("True");
        assertEquals(Arrays.asList(this.pollution, this.smoker), Arrays.asList(this.pollution.getDConnectedNodes()));
    }

    @Test
    public void saveThenLoadKeepsStructureAndBeliefs() throws Exception
    {
        // deleteOnExit removes the temporary file when the JVM ends.
        File file = File.createTempFile("net", ".cmp");
        file.deleteOnExit();
        this.net.save(file.getPath());
        Net loaded = new Net(file.getPath());
        Node cancer = loaded.getNode("Cancer");
        // Parent order survives the round trip, with Smoker still second.
        assertEquals("Smoker", cancer.getParents()[1].getShortName());
        assertEquals(List.of("True", "False"), Arrays.stream(cancer.getStates()).map(State::getShortName).toList());
        loaded.compile();
        assertEquals(PRIOR_CANCER, cancer.getBelief("True"), 1e-6);
    }

    @Test
    public void removedNodesAndWrongTablesAreRefused() throws Exception
    {
        // Removing Smoker also drops it from Cancer's parents.
        this.smoker.remove();
        assertEquals(1, this.cancer.getParents().length);
        try
        {
            this.net.getNode("Smoker");
            fail();
        }
        catch (ExtendedBNException e)
        {
            assertTrue(e.getMessage().contains("Smoker"));
        }
        try
        {
            // With one three-state parent left, Cancer's table needs 3 rows, so a single row is
            // refused.
            this.cancer.setCPT(new double[][]{{0.5, 0.5}});
            fail();
        }
        catch (ExtendedBNException e)
        {
            assertTrue(e.getMessage().contains("needs 3 rows"));
        }
    }
}
