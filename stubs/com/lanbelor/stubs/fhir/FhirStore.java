// Stand-in for the FHIR R4 server that the FHIR handlers, FHIRRestClient and STLMsgProcCDR reach (no such server
// can be had here): a HAPI FHIR plain server with an in-memory store, part of stubs/.
package com.lanbelor.stubs.fhir;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * STAND-IN data of the FHIR server stand-in ({@link FhirServerStandIn}): the resources written to it, as JSON by type
 * and id, held in memory only. Each write sets id and meta.versionId (1, 2, ...) and meta.lastUpdated.
 */
public class FhirStore
{
  private final Map<String, JSONObject> resources = new LinkedHashMap<String, JSONObject>();
  private long lastId = 0;

  /** @param id null: a new id is assigned */
  public synchronized JSONObject put(String type, String id, JSONObject res)
  {
    if (id == null)
    {
      do
      {
        id = String.valueOf(++this.lastId);
      }
      while (get(type, id) != null);
    }
    JSONObject old = get(type, id);
    JSONObject meta = res.optJSONObject("meta") != null ? res.getJSONObject("meta") : new JSONObject();
    meta.put("versionId", String.valueOf(old == null ? 1 : Integer.parseInt(old.getJSONObject("meta").getString("versionId")) + 1));
    meta.put("lastUpdated", Instant.now().toString());
    res.put("resourceType", type).put("id", id).put("meta", meta);
    this.resources.put(type + "/" + id, res);
    return res;
  }

  public synchronized JSONObject get(String type, String id)
  {
    return this.resources.get(type + "/" + id);
  }

  public synchronized List<JSONObject> all(String type)
  {
    return this.resources.values().stream().filter(r -> type.equals(r.getString("resourceType"))).toList();
  }

  public synchronized boolean delete(String type, String id)
  {
    return this.resources.remove(type + "/" + id) != null;
  }
}
