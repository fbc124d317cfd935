// Stand-in for the FHIR R4 server that the FHIR handlers, FHIRRestClient and STLMsgProcCDR reach (no such server
// can be had here): a HAPI FHIR plain server with an in-memory store, part of stubs/.
package com.lanbelor.stubs.fhir;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.annotation.ResourceDef;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.server.RestfulServer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.r4.model.DomainResource;
import org.hl7.fhir.r4.model.ResourceType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the FHIR R4 server the SUSI FHIR handlers talk to (PIXm/PDQm patient registry, FHIR repository and the
 * call-detail-record (CDR) store of STLMsgProcCDR). A HAPI plain RestfulServer over an in-memory {@link FhirStore}:
 * Patient (read, create, update, search by identifier, $ihe-pix), Observation (read, create, update, search by
 * identifier or patient), the CDR's own JSON resources STLContent and STLMetadata (update, read, search by any top
 * level value) and batch/transaction bundles of these. Mapped in web.xml under /fhir/*.
 */
public class FhirServerStandIn extends RestfulServer
{
  private static final long serialVersionUID = 1L;

  /** Resource types of the CDR: not FHIR, kept as the JSON that was sent. */
  static final List<String> RAW_TYPES = List.of("STLContent", "STLMetadata");

  private final FhirStore store = new FhirStore();

  @Override
  protected void initialize() throws ServletException
  {
    FhirContext ctx = FhirContext.forR4();
    // declared so that HAPI routes these types and parses bundles that hold them
    ctx.registerCustomType(StlContent.class);
    ctx.registerCustomType(StlMetadata.class);
    setFhirContext(ctx);
    setDefaultResponseEncoding(EncodingEnum.JSON);
    registerProviders(new FhirProviders.PatientProvider(this.store, ctx), new FhirProviders.JsonProvider<>(org.hl7.fhir.r4.model.Observation.class, this.store, ctx),
        new FhirProviders.RawProvider(StlContent.class, this.store), new FhirProviders.RawProvider(StlMetadata.class, this.store),
        new FhirProviders.BatchProvider(this.store, ctx));
  }

  /** Reads of the CDR types answer the stored JSON itself (HAPI would encode only declared elements). */
  @Override
  protected void service(HttpServletRequest rq, HttpServletResponse rsp) throws ServletException, IOException
  {
    String[] path = rq.getPathInfo() == null ? new String[0] : rq.getPathInfo().substring(1).split("/");
    if (!"GET".equals(rq.getMethod()) || path.length == 0 || !RAW_TYPES.contains(path[0]))
    {
      super.service(rq, rsp);
      return;
    }
    Object body;
    if (path.length > 1)
    {
      body = this.store.get(path[0], path[1]);
    }
    else
    {
      JSONArray entries = new JSONArray();
      for (JSONObject r : this.store.all(path[0]))
      {
        boolean match = true;
        for (Map.Entry<String, String[]> p : rq.getParameterMap().entrySet())
        {
          match &= p.getValue()[0].equals(String.valueOf(r.opt(p.getKey())));
        }
        if (match)
        {
          entries.put(new JSONObject().put("resource", r));
        }
      }
      body = new JSONObject().put("resourceType", "Bundle").put("type", "searchset").put("total", entries.length()).put("entry", entries);
    }
    rsp.setStatus(body == null ? 404 : 200);
    rsp.setContentType("application/json");
    rsp.getOutputStream().write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
  }

  static String rawBody(RequestDetails rd)
  {
    return new String(rd.loadRequestContents(), StandardCharsets.UTF_8);
  }

  @ResourceDef(name = "STLContent")
  public static class StlContent extends DomainResource
  {
    private static final long serialVersionUID = 1L;

    @Override
    public StlContent copy()
    {
      return new StlContent();
    }

    @Override
    public ResourceType getResourceType()
    {
      return null;
    }

    @Override
    public String fhirType()
    {
      return "STLContent";
    }
  }

  @ResourceDef(name = "STLMetadata")
  public static class StlMetadata extends DomainResource
  {
    private static final long serialVersionUID = 1L;

    @Override
    public StlMetadata copy()
    {
      return new StlMetadata();
    }

    @Override
    public ResourceType getResourceType()
    {
      return null;
    }

    @Override
    public String fhirType()
    {
      return "STLMetadata";
    }
  }
}
