/*
 * Covers adding a managed server through the hub. createSpokeConnection either asks for
 * certificate approval, completes the connection and returns the spoke's details, or returns a
 * reply keyed by a TsmRC message key. saveServerCertificate is the second half of the approval
 * path and takes the certificate object from the first reply. The tests also cover
 * validateSpokeConnection for servers the hub already defines, the formatting of a certificate,
 * and the comparison of VRMF levels.
 */
package com.ibm.tsm.command.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.tsm.gui.connections.TsmRC;
import com.ibm.tsm.gui.connections.TsmServerVRMF;
import com.ibm.tsm.rest.client.RestClient;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import standin.StandIns;

public class SpokeConnectionTest {

	/**
	 * Replies carry a TsmRC's message key rather than the enum, so the expectations compare keys.
	 */
	private static String key(TsmRC rc) {
		return rc.getMsgKey();
	}

	@Test
	public void aNewSpokeIsApprovedThenConnects() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		// SPOKE2's certificate is not yet saved, so the first reply only asks for approval and
		// carries the formatted certificate.
		JSONObject reply = ConfigServerCmds.createSpokeConnection("localhost", 11502, null);
		assertEquals(true, reply.get("needCertApproval"));
		JSONObject certificate = (JSONObject) reply.get("certificate");
		assertEquals("spoke2", certificate.get("toCommonName"));

		// Saving the certificate resumes the connection, and the reply now holds the spoke's name,
		// level, status and database space.
		reply = ConfigServerCmds.saveServerCertificate(certificate, "localhost", 11502);
		assertEquals(false, reply.get("needCertApproval"));
		assertEquals(0, reply.get("errorCode"));
		assertEquals("SPOKE2", reply.get("serverName"));
		assertEquals("8.1.12.100", reply.get("vrmf"));
		assertEquals("SPOKE2", ((JSONObject) reply.get("status")).get("SERVER_NAME"));
		assertEquals(512L, ((JSONObject) reply.get("dbSpaceValues")).get("EST_USED_MB"));
		assertEquals(true, reply.get("isConfigMngr"));
		assertEquals(false, reply.get("isMonAdminManagedOnSpoke"));
		assertEquals("MON'PROFILE", reply.get("monAdminProfileName"));
		assertEquals(false, reply.get("displayNeedsPassword"));
		// The only command SPOKE2 receives sets the signed-in admin's session security.
		assertEquals(List.of("UPD ADMIN 'ADMIN' SESSIONSEC=TRANS"), StandIns.spoke2.commands);
	}

	@Test
	public void eachFailureGetsItsReply() throws Exception {
		// Both spokes are approved first so that the certificate step does not hide the error each
		// call is meant to reach.
		StandIns.session("OPER", 11500, true);
		StandIns.approve(11501);
		StandIns.approve(11502);
		assertEquals(key(TsmRC.SPOKE_NOT_AUTHORIZED), ConfigServerCmds.createSpokeConnection("localhost", 11502, null).get("msgKey"));
		// SPOKE1 is monitored, and the hub defines it at 127.0.0.1, not at localhost
		assertEquals(key(TsmRC.SPOKE_NAME_EXISTS), ConfigServerCmds.createSpokeConnection("localhost", 11501, null).get("msgKey"));
		// Nothing listens on 11599, so the reply carries both the rc and the key of
		// SPOKE_CONNECT_FAILED.
		JSONObject reply = ConfigServerCmds.createSpokeConnection("localhost", 11599, null);
		assertEquals(TsmRC.SPOKE_CONNECT_FAILED.getRC(), reply.get("errorCode"));
		assertEquals(key(TsmRC.SPOKE_CONNECT_FAILED), reply.get("msgKey"));

		// The same server now answers as locked, because the admin signed in is JOE.
		StandIns.session("JOE", 11500, true);
		StandIns.approve(11502);
		assertEquals(key(TsmRC.SPOKE_LOCKED), ConfigServerCmds.createSpokeConnection("localhost", 11502, null).get("msgKey"));
		// a passcode that the server refuses marks the credentials bad
		assertEquals(true, ConfigServerCmds.createSpokeConnection("localhost", 11502, "x").get("badCredentials"));
		assertEquals(TsmRC.SERVER_ERROR, TsmRC.fromDsmRC(35));
	}

	@Test
	public void credentialsOver64CharactersAreRefused() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		// "secret" and 58 more characters make 64: the connection is tried and the passcode refused
		JSONObject reply = ConfigServerCmds.createSpokeConnection("localhost", 11599, "p".repeat(58));
		assertTrue(reply.containsKey("errorCode"));
		// At 65 characters the reply has only two entries, badCredentials and
		// displayNeedsPasscode, and no errorCode, unlike the 64-character case above.
		reply = ConfigServerCmds.createSpokeConnection("localhost", 11599, "p".repeat(59));
		assertEquals(2, reply.size());
		assertEquals(true, reply.get("badCredentials"));
		assertEquals(false, reply.get("displayNeedsPasscode"));
	}

	@Test
	public void definedServersAreValidated() throws Exception {
		StandIns.session("ADMIN", 11500, true);
		JSONObject reply = ConfigServerCmds.createSpokeConnection("127.0.0.1", 11501, null);
		assertEquals(true, reply.get("isConfigure"));
		assertEquals("SPOKE1", reply.get("serverName"));
		assertEquals(0, reply.get("errorCode"));
		assertEquals(40960L, ((JSONObject) reply.get("dbSpaceValues")).get("EST_FREE_MB"));
		assertEquals(true, reply.get("isMonAdminManagedOnSpoke"));
		// the hub's status interval is sent to the spoke
		assertEquals(List.of("SET STATUSREFRESHINTERVAL 5"), StandIns.spoke1.commands);

		assertEquals(key(TsmRC.SPOKE_DOWNLEVEL), ConfigServerCmds.validateSpokeConnection("SPOKE3").get("msgKey"));
		reply = ConfigServerCmds.validateSpokeConnection("SPOKE4");
		// The inserts list the name the server reports, OTHERNAME, before the name the hub
		// defines, SPOKE4.
		assertEquals(key(TsmRC.SPOKE_NAME_MATCH_CONFIG), reply.get("msgKey"));
		assertEquals(List.of("OTHERNAME", "SPOKE4"), reply.get("inserts"));
	}

	@Test
	public void certificateIsFormatted() throws Exception {
		// Only the servers are needed here, not a session, to fetch and format a certificate.
		StandIns.start();
		JSONObject cert = ConfigServerCmds.formatCertificateObject(RestClient.retrieveCertificate("localhost", 11500));
		assertEquals("hub1", cert.get("toCommonName"));
		assertEquals("hub1", cert.get("byCommonName"));
		assertEquals("Stand-in", cert.get("toOrgUnit"));
		assertEquals("Storage", cert.get("byOrg"));
		assertEquals("US", cert.get("toCountry"));
		assertEquals("SHA256withRSA", cert.get("sigAlgorName"));
		assertNotNull(cert.get("valEnds"));
		// The raw fingerprint is the upper-case hex SHA-256 of the encoded certificate, 64
		// characters.
		String sha256 = DigestUtils.sha256Hex(RestClient.retrieveCertificate("localhost", 11500).getEncoded()).toUpperCase();
		assertEquals(sha256, cert.get("sha256raw"));
		String part1 = (String) cert.get("sha256Finger_Part1");
		// The 32 hex pairs joined by colons are split in half: 16 pairs with a trailing colon make
		// 48 characters, and 16 pairs with 15 colons make 47. SHA-1's 20 pairs with 19 colons give
		// the 59 below.
		assertEquals(48, part1.length());
		assertEquals(47, ((String) cert.get("sha256Finger_Part2")).length());
		assertEquals(sha256, (part1 + cert.get("sha256Finger_Part2")).replace(":", ""));
		assertEquals(59, ((String) cert.get("sha1Finger")).length());
	}

	@Test
	public void levelsCompareByNumber() {
		// Parts compare as numbers, so 17 beats 9 although "17" sorts before "9" as text; passing
		// true lets an equal level count as later.
		TsmServerVRMF level = new TsmServerVRMF("8.1.17.000", ".");
		assertTrue(level.isLaterVRMF(new TsmServerVRMF("8.1.9.000", "."), false));
		assertFalse(level.isLaterVRMF(new TsmServerVRMF("8.1.17.000", "."), false));
		assertTrue(level.isLaterVRMF(new TsmServerVRMF("8.1.17.000", "."), true));
		assertFalse(new TsmServerVRMF("7.1.7.400", ".").isLaterVRMF(TsmServerVRMF.CERTIFICATE_FINGERPRINT_VRMF, true));
	}
}
