/*
 * Tests OSSMCmdsProcessor against an agent on localhost port 3337 that answers from
 * stubs/agent/agent.json, with a session and a hub property file set up before each test. Results
 * are checked through the JSON the processor returns, the cache, user session attributes, property
 * files in the data directory and the requests the agent recorded. ossmProperties writes the
 * property file of an instance and clears its OSSM_ session attribute. values and row read one
 * column from all rows, or find the first row with a given value.
 */
package com.ibm.tsm.command.ossm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.evo.util.UserSession;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tsm.gui.cache.CacheManager;
import com.ibm.tsm.gui.connections.ConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import standin.ControlAgent;
import standin.StandIns;

public class OSSMCmdsProcessorTest {

	/**
	 * Each file points at localhost:3337 with monitorUser ossmadmin; serverStatuses writes a
	 * different password for ossm-spoke3 and expects status 2 for it.
	 */
	private static void ossmProperties(String id, String password) throws Exception {
		Files.writeString(new File(ConnectionManager.dataDir(), id + ".properties").toPath(),
				"host=localhost\nport=3337\nmonitorUser=ossmadmin\nmonitorPw=" + password + "\n");
		UserSession.getInstance().attr("OSSM_" + id, null);
	}

	@Before
	public void hub() throws Exception {
		// This runs before every test, so each one has a session and finds ossm-hub1's file
		// written with the password secret.
		StandIns.session("ADMIN", 11500, true);
		ossmProperties("ossm-hub1", "secret");
	}

	/**
	 * The column is read from every row in order; a row without the key adds null to the list.
	 */
	private static List<Object> values(List<?> rows, String key) {
		return rows.stream().map(row -> ((JSONObject) row).get(key)).collect(Collectors.toList());
	}

	@Test
	public void volumesSnapshotsAndPaths() throws Exception {
		// the agent writes ids as numbers; they come back as text
		assertTrue(OSSMCmdsProcessor.getVolumes().toString().contains("\"id\": \"11\""));
		String id = JSONObject.parse(OSSMCmdsProcessor.createVolume("made", "1").toString()).get("id").toString();
		assertTrue(values(JSONArray.parse(OSSMCmdsProcessor.getVolumes().toString()), "id").contains(id));
		// The new volume gets pool_id 1, the single pool that the pools test finds.
		assertEquals("1", JSONObject.parse(OSSMCmdsProcessor.createTPVolume("thin").toString()).get("pool_id"));

		String snapshot = JSONObject.parse(OSSMCmdsProcessor.createSnapshot("11").toString()).get("id").toString();
		assertTrue(values(JSONArray.parse(OSSMCmdsProcessor.getSnapshots().toString()), "id").contains(snapshot));
		assertEquals("vol1-snap1", JSONObject.parse(OSSMCmdsProcessor.getSnapshot("21").toString()).get("name"));
		// Unknown ids give empty results rather than errors: an empty object for a snapshot, an
		// empty array for paths.
		assertEquals("{}", OSSMCmdsProcessor.getSnapshot("999").toString());
		assertEquals("[]", OSSMCmdsProcessor.getPaths("999").toString());

		// the first call makes a clone of the snapshot, the second one finds it
		String paths = OSSMCmdsProcessor.getPathsBySnapshot(snapshot).toString();
		assertEquals(List.of("/mnt/ossm/snapshot_clone-" + snapshot), values(JSONArray.parse(paths), "path"));
		// Counting the clones after the first call and again after the second shows that the
		// second call reused the clone and made no new one.
		int clones = OSSMCmdsProcessor.getSnapshotClones().size();
		assertEquals(paths, OSSMCmdsProcessor.getPathsBySnapshot(snapshot).toString());
		assertEquals(clones, OSSMCmdsProcessor.getSnapshotClones().size());
	}

	@Test
	public void pools() throws Exception {
		assertEquals(List.of("1"), values(OSSMCmdsProcessor.getOSSMPools(), "pool_id"));
		// The single pool reports two dirs.
		assertEquals(2, ((List<?>) OSSMCmdsProcessor.getOSSMPoolInfo().get(0).get("dirs")).size());
		OSSMCmdsProcessor.addPool("5");
		assertTrue(values(JSONArray.parse(OSSMCmdsProcessor.getStoragePools().toString()), "pool_id").contains("5"));
		assertTrue(OSSMCmdsProcessor.removePool("5", "Y"));
		assertFalse(values(JSONArray.parse(OSSMCmdsProcessor.getStoragePools().toString()), "pool_id").contains("5"));
		// gone already: the agent answers 404, which removePool does not report
		assertTrue(OSSMCmdsProcessor.removePool("5", "true"));
		// The recorded requests show how removePool passes its second argument on as hardreset: Y
		// is sent as Y, and true is sent as no.
		assertTrue(StandIns.agent.requests.containsAll(List.of("DELETE /api/v1beta/pool/5?hardreset=Y", "DELETE /api/v1beta/pool/5?hardreset=no")));
	}

	@Test
	public void keysAndProxies() throws Exception {
		JSONArray keys = OSSMCmdsProcessor.getOssmKeys("ossm-hub1");
		List<Object> types = values(keys, "type");
		// The registration key and the two API keys come last in the listing, in that order.
		assertEquals(List.of("registration", "api", "api"), types.subList(types.size() - 3, types.size()));
		assertEquals(-7, row(keys, "type", "registration").get("status"));
		assertEquals(0, row(keys, "key", "APIKEY-1").get("status"));
		assertEquals(1, row(keys, "key", "APIKEY-2").get("status"));
		assertEquals("spp2.example.com", row(keys, "key", "APIKEY-2").get("sppHost"));
		// the listing is cached without secrets
		JSONObject cached = (JSONObject) CacheManager.DEFAULT.get("ossmKeys_ossm-hub1");
		assertNull(((JSONObject) ((JSONObject) cached.get("api_keys")).get("APIKEY-1")).get("secret"));

		String key = JSONObject.parse(OSSMCmdsProcessor.createRegistrationKey("ossm-hub1").toString()).get("key").toString();
		assertTrue(values(OSSMCmdsProcessor.getOssmKeys("ossm-hub1"), "key").contains(key));
		// The key is gone from the next listing, so after a delete the listing does not come from
		// the copy cached above.
		assertTrue(OSSMCmdsProcessor.deleteOssmKey("ossm-hub1", key));
		assertFalse(values(OSSMCmdsProcessor.getOssmKeys("ossm-hub1"), "key").contains(key));

		// a token the agent no longer knows is replaced by a fresh one
		OSSMProperties.getOssmInstance("ossm-hub1").getJwts().put("APIKEY-1", "stale");
		JSONArray proxies = OSSMCmdsProcessor.getOssmProxies("ossm-hub1");
		assertEquals(List.of("proxyA-7", "proxyB-8"), values(proxies, "id"));
		assertEquals(List.of("HUB1_GOLD", ""), values(proxies, "node"));
		assertEquals(List.of("000,10.1.17.2", "000,10.1.16.0"), values(proxies, "VERSIONL2"));
		// offline_ma is compared as the text -7, unlike the integer statuses of the keys.
		assertEquals("-7", ((JSONObject) proxies.get(1)).get("offline_ma"));
		assertNotEquals("stale", OSSMProperties.getOssmInstance("ossm-hub1").getJwts().get("APIKEY-1"));
	}

	private static JSONObject row(JSONArray rows, String column, String value) {
		// The value stands on the left of equals, so a row without the column compares false; null
		// comes back when no row matches.
		return (JSONObject) rows.stream().filter(row -> value.equals(((JSONObject) row).get(column))).findFirst().orElse(null);
	}

	@Test
	public void serverStatuses() throws Exception {
		ossmProperties("ossm-spoke3", "wrong");
		JSONArray rows = OSSMCmdsProcessor.getOssms();
		JSONObject hub = row(rows, "id", "ossm-hub1");
		assertEquals(0, hub.get("status"));
		// numProxies is a Long and status an Integer; assertEquals compares boxed objects, so 2L
		// and 0 must match those types.
		assertEquals(2L, hub.get("numProxies"));
		assertEquals(List.of("spp1.example.com"), hub.get("sppHosts"));
		assertEquals(1, row(rows, "id", "ossm-spoke1").get("status"));
		assertEquals(2, row(rows, "id", "ossm-spoke3").get("status"));

		// With the agent stopped the hub row gets status 3 and the ossm-spoke1 row is missing.
		StandIns.agent.stop();
		try {
			rows = OSSMCmdsProcessor.getOssms();
		} finally {
			// The agent is restarted in finally, so later tests still find it even when getOssms
			// throws.
			StandIns.agent = ControlAgent.start(3337, "stubs/agent/agent.json");
		}
		assertEquals(3, row(rows, "id", "ossm-hub1").get("status"));
		assertNull(row(rows, "id", "ossm-spoke1"));

		assertTrue(OSSMCmdsProcessor.removeOssm("ossm-spoke3"));
		assertFalse(new File(ConnectionManager.dataDir(), "ossm-spoke3.properties").exists());
		// Removing an instance sets the ossmTableRefresh attribute, the mark that
		// HeartbeatRPC.ossmTableRefresh(true) stores for the next heartbeat.
		assertEquals(Boolean.TRUE, UserSession.getInstance().attr("ossmTableRefresh"));
	}

	@Test
	public void agentFilesAndCertificate() throws Exception {
		assertEquals("stubs/agent", OSSMCmdsProcessor.getOSSMInstanceUserPath());
		assertEquals("/opt/ossm/bin/mount_agent", OSSMCmdsProcessor.getOSSMBinaryPath());
		JSONObject cert = OSSMCmdsProcessor.retrieveOSSMCertificate("HUB1", 3337);
		assertEquals("127.0.0.1", cert.get("host"));
		assertEquals("localhost", cert.get("toCommonName"));
	}
}
