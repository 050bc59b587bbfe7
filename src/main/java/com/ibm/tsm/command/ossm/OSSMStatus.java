/*
 * Summarizes per-proxy status JSON into a server name and a total proxy count, leaving out entries
 * whose API key is marked revoked in a separate key listing. The constructor removes the "common"
 * entry from the passed object itself, then parse() walks the remaining entries against the
 * revoked-key set. The getters read values fixed at construction.
 */
package com.ibm.tsm.command.ossm;

import com.ibm.json.java.JSONObject;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/* A class to store OSSM status
*/
public class OSSMStatus {

    private String spServerName;
    private Long numProxies = 0L;
    private JSONObject allStatus;
    private JSONObject keys;

    public OSSMStatus(JSONObject allStatus, JSONObject keys) {
        // This mutates the caller's object, so getSppIdentifiers and any other holder of allStatus
        // no longer see "common".
        allStatus.remove("common");
        this.allStatus = allStatus;
        this.keys = keys;

        parse();
    }

    private void parse() {
        HashSet<String> revokedKeys = getRevokedKeys();

        for (Object key : allStatus.keySet()) {
            JSONObject sppStatus = (JSONObject) allStatus.get(key);
            String apiKey = Optional.ofNullable(sppStatus.get("spp_api_key")).orElse("").toString();
            // Overwritten on each entry regardless of revocation, so the name kept is from
            // whichever entry the map yields last.
            spServerName = Optional.ofNullable(sppStatus.get("sp_servername")).orElse("").toString();

            if (!revokedKeys.contains(apiKey)) {
                // An entry with no "num_proxies" adds 0. An entry with no key gets apiKey "",
                // which is skipped only if "" is in the revoked set.
                numProxies += (Long) Optional.ofNullable(sppStatus.get("num_proxies")).orElse(0L);
            }
        }
    }

    public Set<String> getSppIdentifiers() {
        return allStatus.keySet();
    }

    public String getSpServerName() {
        return spServerName;
    }

    public Long getNumProxies() {
        return numProxies;
    }

    public String getApiKey(String sppIdentifier) {
        JSONObject sppStatus = (JSONObject) allStatus.get(sppIdentifier);
        return Optional.ofNullable(sppStatus.get("spp_api_key")).orElse("").toString();
    }

    public HashSet<String> getRevokedKeys() {
        JSONObject apiKeys = (JSONObject) Optional.ofNullable(keys.get("api_keys")).orElse(new JSONObject());
        HashSet<String> revokedKeys = new HashSet<>();

        for (Object key : apiKeys.values()) {
            // A key whose "revoked" field is missing also counts as revoked, since null never
            // equals the fixed timestamp string.
            boolean revoked = !"0001-01-01T00:00:00Z".equals(((JSONObject) key).get("revoked"));
            if (revoked) {
                String apiKey = Optional.ofNullable(((JSONObject) key).get("key")).orElse("").toString();
                revokedKeys.add(apiKey);
            }
        }
        return revokedKeys;
    }
}
