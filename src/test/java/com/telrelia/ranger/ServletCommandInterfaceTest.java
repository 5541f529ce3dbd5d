/*
 * Checks the web command interface of a server that is started once per class on free ports, with
 * a small data directory of two locations, one reader and one rule. Requests choose JSON, XML or
 * text output through the extension after the command name. The helpers build the URL, check
 * status and content type and parse the body, so each parse also asserts that the output is well
 * formed. Every request except the account checks carries the admin credentials, so the tests pass
 * whether or not accountsRequireBasicAuth has already created that account.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import com.telrelia.drivers.locationrules.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Web command interface against a server started in this JVM (surefire gives each test class its own)
 */
public class ServletCommandInterfaceTest {
	/**
	 * Basic authorization header for user admin, built from the same user and password pair that
	 * the account test creates.
	 */
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
	/**
	 * With trailing tokens rejected, readTree fails on any text after the first JSON value, so a
	 * body must be exactly one document.
	 */
	private static final ObjectMapper json = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
	private static final HttpClient client = HttpClient.newHttpClient();
	private static String base;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Binds an ephemeral port and releases it at once; the number stays free only until something
	 * else takes it.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
	private static void write(File dir, String name, String text) throws IOException {
		// Creates the directory and any parents, so each entity kind can be written without
		// separate setup.
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, name), StandardCharsets.UTF_8)) {
			w.write(text);
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = tmp.newFolder();
		int web = freePort();
		write(dir, RangerServer.SETTINGS_FILE, "commandport=" + freePort() + "\nwebport=" + web
			+ "\ndirectport=" + freePort() + "\nupconnport=" + freePort() + "\n");
		// The label mixes markup and quote characters, so the JSON and XML output must escape
		// them; the empty parent makes site a root, with room1 below it.
		write(new File(dir, "locations"), "site.properties", "parent=\nlabel=Site <&> \"1\"\n");
		write(new File(dir, "locations"), "room1.properties", "parent=site\nlabel=Room 1\n");
		// The reader's port comes from freePort, and no test code listens on it.
		write(new File(dir, "readers"), "rdr1.properties", "type=M200\nhostname=127.0.0.1\nport=" + freePort() + "\nenabled=false\n");
		write(new File(dir, "rules"), "r1.properties", "type=SimpleSSIRule\nlocation=room1\nchannellist=rdr1_channel_A\nenabled=false\n");
		RangerServer.start(dir);
		// Only webport is kept here; the other ports are used by the server alone.
		base = "http://127.0.0.1:" + web + "/";
	}

	/* Request with the admin's credentials (ignored while there are no accounts), or none if auth is null */
	private static HttpResponse<String> get(String path, String auth) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
		if (auth != null) b.header("Authorization", auth);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
	private static HttpResponse<String> get(String path) throws Exception {
		return get(path, ADMIN);
	}
	private static JsonNode getJSON(String cmd) throws Exception {
		// Inserts the format after the leading lowercase command name, e.g. readerget?id=rdr1
		// becomes readerget.json?id=rdr1.
		HttpResponse<String> r = get(cmd.replaceFirst("^([a-z]+)", "$1.json"));
		// The body serves as the assertion message, so a failing command shows the server's RERROR
		// text.
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
		return json.readTree(r.body());
	}
	private static Document getXML(String cmd) throws Exception {
		HttpResponse<String> r = get(cmd.replaceFirst("^([a-z]+)", "$1.xml"));
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/xml"));
		// The body is parsed as UTF-8 bytes, and the parser throws on malformed XML.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body().getBytes(StandardCharsets.UTF_8)));
	}
	private static String xpath(Document d, String expr) throws Exception {
		// Yields the text of the first matching node, or an empty string if nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate(expr, d);
	}

	@Test
	public void outputParsesAsJSONAndXML() throws Exception {
		JsonNode tree = getJSON("loctree");
		assertEquals("site", tree.get(0).get("id").asText());
		assertEquals("Site <&> \"1\"", tree.get(0).get("attributes").get("label").asText());
		assertEquals("room1", tree.get(0).get("children").get(0).get("id").asText());
		assertEquals(0, tree.get(0).get("children").get(0).get("children").size());
		Document d = getXML("loctree");
		// room1 sits in a location-list nested inside site's element, mirroring the children array
		// of the JSON form.
		assertEquals("Room 1", xpath(d, "/location-list/location[@id='site']/location-list/location[@id='room1']/attrib[@name='label']"));

		JsonNode rdr = getJSON("readerget?id=rdr1");
		assertEquals("rdr1", rdr.get("id").asText());
		assertEquals("M200", rdr.get("attributes").get("type").asText());
		assertEquals("127.0.0.1", xpath(getXML("readerget?id=rdr1"), "/reader[@id='rdr1']/attrib[@name='hostname']"));

		/* Every other command with output is well-formed in both forms too */
		for (String cmd : new String[] { "locget?id=room1", "ruleget?id=r1", "gpsdefget", "tagcount", "userlist", "whoami",
				"taglinklist?channelid0=rdr1" }) {
			// Each command must answer 200 in both forms and parse; the parsed results are not
			// inspected.
			getJSON(cmd);
			getXML(cmd);
		}
		// The .txt form keeps the command-port line format and a text/plain content type.
		HttpResponse<String> txt = get("readerget.txt?id=rdr1&attribid0=hostname");
		assertEquals("reader rdr1: hostname=127.0.0.1\n", txt.body());
		assertTrue(txt.headers().firstValue("Content-Type").get().startsWith("text/plain"));
	}

	@Test
	public void taglinklistTakesRowCount() throws Exception {
		// _firstrow and _rowcnt page the list; rdr1 has no tag links, so the page is empty.
		assertEquals(0, getJSON("taglinklist?channelid0=rdr1&_firstrow=0&_rowcnt=1").size());
		// A non-numeric row count is rejected with status 400, and the RERROR line is the whole
		// body.
		HttpResponse<String> r = get("taglinklist.json?channelid0=rdr1&_rowcnt=x");
		assertEquals(400, r.statusCode());
		assertEquals("RERROR;Bad row count parameter\n", r.body());
	}

	@Test
	public void failuresAnswerErrorStatus() throws Exception {
		HttpResponse<String> r = get("serialsend.json?id=rdr1");
		assertEquals(400, r.statusCode());
		assertEquals("RERROR;Missing message\n", r.body());
		/* Output sent before the failure (the list start) gives way to the error */
		r = get("tagprint.xml?tagid0=nosuchtag");
		assertEquals(400, r.statusCode());
		assertEquals("RERROR;Invalid tag GUID - nosuchtag\n", r.body());
		// Unknown commands and unknown output extensions both give 404.
		assertEquals(404, get("nosuchcmd.json").statusCode());
		assertEquals(404, get("loctree.html").statusCode());
	}

	@Test
	public void initEventsDescribeCurrentState() throws Exception {
		final List<UpdateEvent> evts = new ArrayList<UpdateEvent>();
		// The list is filled inside runActionNow, and the loops below rely on it being complete
		// when the call returns.
		RangerProcessor.runActionNow(() -> evts.addAll(ServletCommandInterface.getInitUpdateEvents()));
		Set<String> ids = new HashSet<String>();
		for (UpdateEvent e : evts) {
			assertEquals(EventType.CREATE, e.evttype);
			// Each snapshot event must carry a timestamp within 60 s of now.
			assertTrue(Math.abs(System.currentTimeMillis() - e.timestamp) < 60000);
			// Writing to a throwaway stream fails if any attribute value has no stored form.
			e.writeToStream(new ByteArrayOutputStream());	/* every value can be stored */
			ids.add(e.objtype + ":" + e.objid);
		}
		assertTrue(ids.toString(), ids.containsAll(List.of("reader:rdr1", "location:site", "location:room1", "rule:r1")));
		for (UpdateEvent e : evts) {
			// The parent attribute holds a Location object rather than an ID string.
			if (e.objid.equals("room1")) assertEquals("site", ((Location)e.attribs.get("parent")).getID());
			if (e.objid.equals("rdr1")) assertEquals("127.0.0.1", e.attribs.get("hostname"));
		}
	}

	@Test
	public void accountsRequireBasicAuth() throws Exception {
		// With no accounts yet, usercreate succeeds without credentials; after that, every request
		// must authenticate.
		assertEquals(204, get("usercreate.json?id=admin&password=secret&role=admin", null).statusCode());
		HttpResponse<String> r = get("whoami.json", null);
		assertEquals(401, r.statusCode());
		// The 401 carries a Basic challenge, and a wrong password is refused in the same way.
		assertTrue(r.headers().firstValue("WWW-Authenticate").get().startsWith("Basic "));
		String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes(StandardCharsets.UTF_8));
		assertEquals(401, get("whoami.json", wrong).statusCode());
		// getJSON sends the admin header, so whoami reports that account and its role.
		JsonNode who = getJSON("whoami");
		assertEquals("admin", who.get(0).get("id").asText());
		assertEquals("admin", who.get(0).get("attributes").get("role").asText());
	}
}
