package zalrinix;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;

/**
 * Serves a Bayesian network API over HTTP with Jetty, and the same entry point also runs numbered
 * self-tests. Each request's query string is URL-decoded into a JSON object and handed to a
 * RequestManager. The JSON that the manager returns, or the error JSON that it fills in, is
 * written back as plain text. The first command-line argument picks a test mode, and with no
 * argument or zero the server starts and blocks.
 */
public class ZalriNix
    extends AbstractHandler
{

    /**
     * Dispatches every decoded request; it is built once and shared by all requests.
     */
    RequestManager requestManager;

    public ZalriNix()
    {
        try
        {
            // If construction throws, the stack trace is printed and this field stays null.
            this.requestManager = new RequestManager();
        }
        catch (Exception e)    
        {
            e.printStackTrace();
        }
    }
    
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) 
        throws IOException, ServletException
    {
        Debug.println(target + " : " + request.getQueryString());
        // The status is always 200 and any origin is allowed, so callers must look in the JSON
        // body to detect errors.
        response.setContentType("text/plain;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.addHeader("Access-Control-Allow-Origin", "*");
        // Marks the request as handled so Jetty passes it to no other handler.
        baseRequest.setHandled(true);
        
        // parse request into JSON
        JSONObject jsonResponse = new JSONObject();
        try
        {
            // The whole query string is one JSON object, percent-encoded, for example {"a":1} sent
            // as %7B%22a%22%3A1%7D.
            JSONObject jsonRequest = new JSONObject(URLDecoder.decode(request.getQueryString(), "UTF-8"));
            // figure out what to do for the request
            jsonResponse = this.requestManager.dispatchRequest(jsonRequest);
        }
        // a missing or malformed query string is answered as an error, like a failed request
        catch (Exception e) { this.requestManager.handleError(e, jsonResponse); }
        
        // write back the JSON response as text
        response.getWriter().println(jsonResponse);
    }
    
    /**
     * Runs self-test 1 to 7 chosen by args[0], or starts the server when there is no argument or
     * any other number.
     */
    public static void main(String[] args) throws Exception
    {
        // Only httpPort is passed to the server.
        int httpPort = 3087;
        int httpsPort = 3088;
        Server server = new Server(httpPort);

        // testing parts
        int test = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        if (test == 1)
        {
            //1. Create a new net with nodes
            Net net = new Net();
            // Builds a three-node net from labelled states; the state order here fixes the column
            // order of each table below.
            Node pollutionNode = net.addNode("PollutionTemp", new String[]{"High", "Medium", "Low"});
            Node smokerNode = net.addNode("Smoker", new String[]{"Yes", "No"});
            Node cancerNode = net.addNode("Cancer", new String[]{"True", "False"});

            //2. Set up getters
            pollutionNode.setShortName("Pollution");
            Debug.println(pollutionNode.getShortName());
            // Index 1 is the second state, Medium, which is then renamed to Moderate.
            State state = pollutionNode.getState(1);
            Debug.println(state.getShortName());
            state.setShortName("Moderate");
            Debug.println(state.getShortName());

            //3. Add links to net
            cancerNode.addParent(pollutionNode);
            // Cancer gets two parents, so its table needs one row per parent state combination.
            cancerNode.addParent(smokerNode);

            Node[] parents = cancerNode.getParents();
            String[] parentNames = new String[parents.length];
            for (int i = 0; i < parents.length; i++)
            {
                parentNames[i] = parents[i].getShortName();
            }
            Debug.println("Cancer's parents:" + Arrays.toString(parentNames));
            Debug.println("Pollution's children:" + pollutionNode.getChildren());

            //4. Set CPTs
            pollutionNode.setCPT(new double[][]{{0.7, 0.2, 0.1}}); // hi, med, lo
            smokerNode.setCPT(new double[][]{{0.3, 0.7}}); // true, false
            // Six rows come from three pollution states times two smoker states, each row giving
            // the True and False probabilities.
            cancerNode.setCPT(new double[][]{
                {0.05, 0.95}, // hi, true
                {0.02, 0.98}, // med, true
                {0.04, 0.96}, // lo, true
                {0.01, 0.99}, // hi, false
                {0.03, 0.97}, // med, false
                {0.001, 0.999}});// lo, false

            //5. Compile net and get beliefs
            net.compile();
            // Beliefs are read only after compile, because they come from the computed marginals.
            Debug.println(Arrays.toString(cancerNode.getBeliefs()));
            Debug.println(cancerNode.getBelief("True"));
            
            //6. Test equality
            Debug.println("Node equality test: "+net.getNode("Cancer").equals(net.getNode("Cancer")));
            // Returns so the server never starts in this mode.
            return;
        }
        else if (test == 2)
        {
            // Loads a stored model, compiles it, prints one node's beliefs and saves the compiled
            // model.
            Net net = new Net("Boy or girl paradox.ast");
            net.compile();
            Node child1 = net.getNode("Child 1");
            Debug.println(Arrays.toString(child1.getBeliefs()));
            net.save("out-test2.cmp");
        }
        else if (test == 3)
        {
            Net net = new Net("DNA Test with Errors.cmp");
            // The node can be fetched before compiling, since only the beliefs depend on the
            // compile.
            Node defendantNode = net.getNode("Defendant_is_Type_X");
            net.compile();
            Debug.println(Arrays.toString(defendantNode.getBeliefs()));
            net.save("out-test3.cmp");
        }
        else if (test == 4)
        {
            Net net = new Net("tests/Cyberattack.cmp");
            // Reads a saved NLG configuration from a file and explains the loaded net with it.
            String jsonText = new String(Files.readAllBytes(Paths.get("tests/Cyberattack - Q5.json")));
            JSONObject config = new JSONObject(jsonText);

            Debug.println("Configuration:");
            Debug.println(config);
            Debug.println("NLG:");
            Debug.println(net.getNLGExplanation(config));
        }
        else if (test == 5)
        {
            Net net = new Net();
            Node node = net.addNode("test1", new String[]{"state1", "state2"});
            // The table gives state1 a probability of 0.0, and that is the state set as evidence
            // before compiling; "hello" prints only if compile returns without throwing.
            node.setCPT(new double[][]{{0.0, 1.0}});
            node.setEvidenceState("state1");
            net.compile();
            Debug.println("hello");
        }
        else if (test == 6)
        {
            Net net = new Net("MetastaticCancer.cmp");

            Node cancerNode = net.getNode("Cancer");
            // Soft evidence of 0.2 and 0.8 is set before the explanation is built from the target
            // state.
            cancerNode.setEvidenceLikelihood(new double[]{0.2, 0.8});

            System.out.println(net.getNLGExplanation(new String[]{"Coma"}, new String[]{"C_present"}, "long"));
        }
        else if (test == 7)
        {
            File[] files = new File("tests").listFiles();
            // Processing starts at this file name in listing order and covers it and every later
            // .json file; if no file has this name, none are processed.
            String startFile = "The_Spider.json";
            boolean started = false;
            for (File file : files)
            {
                if (!started && startFile.equals(file.getName()))
                {
                    started = true;
                }
                if (started && file.getName().endsWith(".json"))
                {

                    String jsonText = new String(Files.readAllBytes(file.toPath()));
                    JSONObject conf = new JSONObject(jsonText);

                    // Each configuration names its own model file, resolved inside the tests
                    // directory.
                    String netPath = conf.getString("netPath");
                    Net net = new Net("tests/"+netPath);

                    System.out.println(file.getName() + "\n");
                    System.out.println(net.getNLGExplanation(conf));
                    System.out.println("\n\n");

                    // release the reference to the net
                    net = null;
                }
            }

            return;
        }
        else
        {
            // Default mode: installs the handler, starts Jetty and blocks in join until the server
            // stops.
            ZalriNix bnServer = new ZalriNix();
            server.setHandler(bnServer);
            server.start();
            Debug.println("\n\nThe AgenaRisk server is running...\n\n");
            server.join();
        }
        
    }
    
}
