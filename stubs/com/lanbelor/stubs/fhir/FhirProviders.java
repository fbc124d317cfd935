// Stand-in for the FHIR R4 server that the FHIR handlers, FHIRRestClient and STLMsgProcCDR reach (no such server
// can be had here): a HAPI FHIR plain server with an in-memory store, part of stubs/.
package com.lanbelor.stubs.fhir;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.annotation.Create;
import ca.uhn.fhir.rest.annotation.IdParam;
import ca.uhn.fhir.rest.annotation.Operation;
import ca.uhn.fhir.rest.annotation.OperationParam;
import ca.uhn.fhir.rest.annotation.OptionalParam;
import ca.uhn.fhir.rest.annotation.Read;
import ca.uhn.fhir.rest.annotation.ResourceParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.annotation.Update;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.api.server.RequestDetails;
import ca.uhn.fhir.rest.param.ReferenceAndListParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import java.util.List;
import java.util.Objects;

import org.hl7.fhir.instance.model.api.IBaseResource;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.UriType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN resource providers of {@link FhirServerStandIn} (a FHIR R4 server, IHE PIXm/PDQm patient registry and CDR
 * store): every answer comes from the {@link FhirStore}.
 */
public class FhirProviders
{
  static MethodOutcome outcome(JSONObject stored, boolean created)
  {
    return new MethodOutcome(new IdType(stored.getString("resourceType"), stored.getString("id"), stored.getJSONObject("meta").getString("versionId")), created);
  }

  /** FHIR resources of one type: read, create, update, search by identifier (system|value) or by patient. */
  public static class JsonProvider<T extends IBaseResource> implements IResourceProvider
  {
    final Class<T> type;
    final FhirStore store;
    final FhirContext ctx;
    final String name;

    public JsonProvider(Class<T> type, FhirStore store, FhirContext ctx)
    {
      this.type = type;
      this.store = store;
      this.ctx = ctx;
      this.name = ctx.getResourceType(type);
    }

    @Override
    public Class<T> getResourceType()
    {
      return this.type;
    }

    @Read
    public T read(@IdParam IdType id)
    {
      JSONObject r = this.store.get(this.name, id.getIdPart());
      if (r == null)
      {
        throw new ResourceNotFoundException(id);
      }
      return this.ctx.newJsonParser().parseResource(this.type, r.toString());
    }

    @Create
    public MethodOutcome create(@ResourceParam T res)
    {
      return outcome(this.store.put(this.name, null, new JSONObject(this.ctx.newJsonParser().encodeResourceToString(res))), true);
    }

    @Update
    public MethodOutcome update(@IdParam IdType id, @ResourceParam T res)
    {
      boolean created = this.store.get(this.name, id.getIdPart()) == null;
      return outcome(this.store.put(this.name, id.getIdPart(), new JSONObject(this.ctx.newJsonParser().encodeResourceToString(res))), created);
    }

    /** Several patient values match a resource of any of them (the ids of one person in several domains). */
    @Search
    public List<T> search(@OptionalParam(name = "identifier") TokenParam identifier, @OptionalParam(name = "patient") ReferenceAndListParam patient)
    {
      return this.store.all(this.name).stream().filter(r -> identifier == null || hasIdentifier(r, identifier))
          .filter(r -> patient == null || patient.getValuesAsQueryTokens().stream().flatMap(o -> o.getValuesAsQueryTokens().stream())
              .anyMatch(p -> ("Patient/" + p.getIdPart()).equals(patientRef(r))))
          .map(r -> this.ctx.newJsonParser().parseResource(this.type, r.toString())).toList();
    }

    private static boolean hasIdentifier(JSONObject r, TokenParam t)
    {
      JSONArray ids = r.optJSONArray("identifier");
      for (int i = 0; ids != null && i < ids.length(); i++)
      {
        JSONObject id = ids.getJSONObject(i);
        if (t.getValue().equals(id.optString("value")) && (t.getSystem() == null || t.getSystem().equals(id.optString("system"))))
        {
          return true;
        }
      }
      return false;
    }

    private static String patientRef(JSONObject r)
    {
      JSONObject ref = r.optJSONObject("subject") != null ? r.getJSONObject("subject") : r.optJSONObject("patient");
      return ref == null ? null : ref.optString("reference");
    }
  }

  /** Patients, with the IHE PIXm query: the patients holding the source identifier and their other identifiers. */
  public static class PatientProvider extends JsonProvider<Patient>
  {
    public PatientProvider(FhirStore store, FhirContext ctx)
    {
      super(Patient.class, store, ctx);
    }

    @Operation(name = "$ihe-pix", idempotent = true)
    public Parameters pix(@OperationParam(name = "sourceIdentifier") TokenParam source,
        @OperationParam(name = "targetSystem", max = OperationParam.MAX_UNLIMITED) List<UriType> targetSystems)
    {
      List<Patient> found = search(source, null);
      if (found.isEmpty())
      {
        throw new ResourceNotFoundException("sourceIdentifier Patient Identifier not found");
      }
      Parameters ret = new Parameters();
      for (Patient p : found)
      {
        for (Identifier i : p.getIdentifier())
        {
          boolean isSource = Objects.equals(i.getValue(), source.getValue()) && Objects.equals(i.getSystem(), source.getSystem());
          if (!isSource && (targetSystems == null || targetSystems.stream().anyMatch(t -> t.getValue().equals(i.getSystem()))))
          {
            ret.addParameter().setName("targetIdentifier").setValue(i);
          }
        }
        ret.addParameter().setName("targetId").setValue(new Reference("Patient/" + p.getIdElement().getIdPart()));
      }
      return ret;
    }
  }

  /** The CDR's own resource types (not FHIR): create and update keep the JSON as it was sent. */
  public static class RawProvider implements IResourceProvider
  {
    final Class<? extends IBaseResource> type;
    final FhirStore store;

    public RawProvider(Class<? extends IBaseResource> type, FhirStore store)
    {
      this.type = type;
      this.store = store;
    }

    @Override
    public Class<? extends IBaseResource> getResourceType()
    {
      return this.type;
    }

    @Create
    public MethodOutcome create(@ResourceParam String body, RequestDetails rd)
    {
      return outcome(this.store.put(rd.getResourceName(), null, new JSONObject(body)), true);
    }

    @Update
    public MethodOutcome update(@IdParam IdType id, @ResourceParam String body, RequestDetails rd)
    {
      boolean created = this.store.get(rd.getResourceName(), id.getIdPart()) == null;
      return outcome(this.store.put(rd.getResourceName(), id.getIdPart(), new JSONObject(body)), created);
    }
  }

  /**
   * Batch and transaction bundles (JSON): their entries are applied one after another, POST Type, PUT Type/id,
   * DELETE Type/id and GET Type/id; the response bundle has one response per entry.
   */
  public static class BatchProvider
  {
    final FhirStore store;
    final FhirContext ctx;

    public BatchProvider(FhirStore store, FhirContext ctx)
    {
      this.store = store;
      this.ctx = ctx;
    }

    @Transaction
    public Bundle batch(@TransactionParam Bundle parsed, RequestDetails rd)
    {
      JSONObject bundle = new JSONObject(FhirServerStandIn.rawBody(rd));
      Bundle ret = new Bundle().setType("transaction".equals(bundle.optString("type")) ? Bundle.BundleType.TRANSACTIONRESPONSE : Bundle.BundleType.BATCHRESPONSE);
      JSONArray entries = bundle.optJSONArray("entry") != null ? bundle.getJSONArray("entry") : new JSONArray();
      // Entries run one after another against the store with no rollback, so an entry that throws
      // leaves the earlier ones applied, unlike a FHIR transaction, which is all or nothing.
      for (int i = 0; i < entries.length(); i++)
      {
        JSONObject e = entries.getJSONObject(i);
        // The URL is only split on '/', so a GET search such as Type?identifier=x gets no id and
        // answers 404 Not Found, where a FHIR server runs the search. An entry's ifNoneExist is
        // not read, so a conditional create always writes.
        String[] url = e.getJSONObject("request").getString("url").split("/");
        String id = url.length > 1 ? url[1] : null;
        JSONObject old = id == null ? null : this.store.get(url[0], id);
        Bundle.BundleEntryComponent entry = ret.addEntry();
        Bundle.BundleEntryResponseComponent rsp = entry.getResponse();
        switch (e.getJSONObject("request").getString("method"))
        {
          case "POST", "PUT" ->
          {
            JSONObject s = this.store.put(url[0], id, e.getJSONObject("resource"));
            rsp.setStatus(old == null ? "201 Created" : "200 OK").setLocation(outcome(s, true).getId().getValue());
          }
          case "DELETE" -> rsp.setStatus(old != null && this.store.delete(url[0], id) ? "204 No Content" : "404 Not Found");
          default ->
          {
            rsp.setStatus(old == null ? "404 Not Found" : "200 OK");
            if (old != null && !FhirServerStandIn.RAW_TYPES.contains(url[0]))
            {
              entry.setResource((org.hl7.fhir.r4.model.Resource) this.ctx.newJsonParser().parseResource(old.toString()));
            }
            else if (old == null)
            {
              rsp.setOutcome(new OperationOutcome().addIssue(new OperationOutcome.OperationOutcomeIssueComponent().setDiagnostics("not found: " + url[0] + "/" + id)));
            }
          }
        }
      }
      return ret;
    }
  }
}
