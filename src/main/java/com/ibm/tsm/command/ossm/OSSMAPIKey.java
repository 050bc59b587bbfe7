package com.ibm.tsm.command.ossm;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads what the storage control agent keeps on the hub's machine.
 */
public class OSSMAPIKey {

	/** The control agent's JSON configuration, ca_config.json under the OSSM instance path. */
	public static JSONObject readCAConfigFile() {
		String path = OSSMCmdsProcessor.getOSSMInstanceUserPath();
		try {
			return JSONObject.parse(new String(Files.readAllBytes(Paths.get(path, "ca_config.json")), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new OSSMException(e);
		}
	}
}
