/*
 * Drives RequestManager with JSON requests directly, and once over HTTP through a Jetty server
 * running the ZalriNix handler. Requests name a type such as new, call, close or list. Answers
 * carry a type such as object, value, objectArr, objectList or error. Objects created or returned
 * are held in the manager's objects map under string keys. Later requests pass them as {key: ...}
 * arguments, with Java type names in argTypes.
 */
package zalrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RequestManagerTest
{
    RequestManager manager = new RequestManager();

    /** The answer as the handler writes it out. */
    JSONObject rpc(String json)
    {
        // Round-trips the answer through its string form, so the test sees only what would be
        // written out.
        return new JSONObject(this.manager.dispatchRequest(new JSONObject(json)).toString());
    }

    JSONObject call(String key, String method, String args, String argTypes)
    {
        return rpc("{type: call, object: '" + key + "', method: " + method + ", args: " + args + ", argTypes: " + argTypes + "}");
    }

    @Test
    public void httpRequestIsAnsweredWithJsonAndCorsHeader() throws Exception
    {
        // Port 0 lets the server take any free port, which is read back from the connector below.
        Server server = new Server(0);
        server.setHandler(new ZalriNix());
        server.start();
        try
        {
            int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
            // The whole request travels URL-encoded as the query string.
            String query = URLEncoder.encode("{\"type\":\"new\",\"cls\":\"Net\"}", StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + "/?" + query).openConnection();
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("object", answer.getString("type"));
            // The handler answers with a wildcard CORS header.
            assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void newCreatesNetOrReportsMissingConstructor()
    {
        JSONObject net = rpc("{type: new, cls: Net}");
        assertEquals("object", net.getString("type"));
        assertTrue(this.manager.objects.get(net.getString("key")) instanceof Net);

        // A held object is passed as {key: ...}. Array types use the JVM name, so String[] is
        // written '[Ljava.lang.String;'.
        JSONObject node = rpc("{type: new, cls: Node, args: [{key: '" + net.getString("key") + "'}, Rain, [Yes, No]],"
            + " argTypes: [zalrinix.Net, String, '[Ljava.lang.String;']}");
        assertEquals("object", node.getString("type"));
        assertEquals("Rain", ((Node)this.manager.objects.get(node.getString("key"))).getShortName());

        // The test expects no Net constructor taking an int, so the lookup failure comes back as
        // an error answer, not an exception.
        JSONObject error = rpc("{type: new, cls: Net, args: [1], argTypes: [int]}");
        assertEquals("error", error.getString("type"));
        assertTrue(error.getString("message").startsWith("Could not get constructor"));
    }

    @Test
    public void callConvertsTypedArgsAndAnswersValuesAndKeys()
    {
        String net = rpc("{type: new, cls: Net}").getString("key");
        String rain = call(net, "addNode", "[Rain, [Yes, No]]", "[String, '[Ljava.lang.String;']").getString("key");
        String grass = call(net, "addNode", "[Grass, [Wet, Dry]]", "[String, '[Ljava.lang.String;']").getString("key");
        call(grass, "addParent", "[{key: '" + rain + "'}]", "[zalrinix.Node]");
        // Three brackets: the args list around a double[][] holding one row.
        call(rain, "setCPT", "[[[0.2, 0.8]]]", "['double[][]']");
        call(grass, "setCPT", "[[[0.9, 0.1], [0.1, 0.9]]]", "['double[][]']");
        assertEquals("value", call(net, "compile", "[]", "[]").getString("type"));

        JSONArray beliefs = call(grass, "getBeliefs", "[]", "[]").getJSONArray("result");
        // P(Grass Wet) = 0.2 × 0.9 + 0.8 × 0.1 = 0.26.
        assertEquals(0.2 * 0.9 + 0.8 * 0.1, beliefs.getDouble(0), 1e-6);

        JSONObject nodes = call(net, "getNodes", "[]", "[]");
        assertEquals("objectArr", nodes.getString("type"));
        assertEquals(2, nodes.getJSONArray("result").length());

        // toString exists on every Java object, yet the call is answered as a
        // NoSuchMethodException error.
        JSONObject refused = call(net, "toString", "[]", "[]");
        assertEquals("error", refused.getString("type"));
        assertEquals("NoSuchMethodException", refused.getString("class"));
    }

    @Test
    public void closeDropsObjectAndWhatWasObtainedThroughIt()
    {
        String net = rpc("{type: new, cls: Net}").getString("key");
        String node = call(net, "addNode", "[Rain, [Yes, No]]", "[String, '[Ljava.lang.String;']").getString("key");
        call(node, "getStates", "[]", "[]");
        // Four entries: the net, the node, and the two states returned by getStates.
        assertEquals(4, this.manager.objects.size());

        // Closing the net removes everything obtained through it, down to the states reached via
        // the node, and leaves no owner records.
        rpc("{type: close, object: '" + net + "'}");
        assertTrue(this.manager.objects.isEmpty());
        assertTrue(this.manager.owners.isEmpty());
    }

    @Test
    public void listAnswersHeldKeys()
    {
        String net = rpc("{type: new, cls: Net}").getString("key");
        JSONObject list = rpc("{type: list}");
        assertEquals("objectList", list.getString("type"));
        // The net is the only held object, so its key is the first and only entry.
        assertEquals(net, list.getJSONArray("list").getString(0));
    }

    @Test
    public void unknownRequestTypeIsAnError()
    {
        // An unrecognised request type is answered with the class NoSuchMethodException.
        assertEquals("NoSuchMethodException", rpc("{type: delete}").getString("class"));
    }
}
