/*
 * Registers the SUSI core configuration element names (service, transaction, handler, resource,
 * endpoint, TLS, logging, domain and FHIR client elements) with their implementation classes and
 * descriptions in the COBClassModel instance. The registrations sit in a static initializer, so
 * they run once per class loader, when the class is first initialized. The empty init() exists
 * only to trigger that; SUSICfgAccess calls it in its constructor before any configuration is
 * fetched from the store.
 */
package com.lanbelor.susi.core;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.resource.KeyStoreCfgImpl;
import com.lanbelor.susi.core.resource.SSLConfigImpl;
import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.susi.core.resource.SusiDomain;
import com.lanbelor.susi.core.resource.SusiDomains;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEConnectPropertyImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.translog.log.cfg.CDRSTLProcessorCfg;
import com.lanbelor.translog.log.cfg.FilterCfg;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionImpl;

/**
 * Registers the element names of the core SUSI classes in the COBClassModel.
 */
public final class COBClassModelSusi
{
  /**
   * Java runs this block once, on first initialization of the class, so later init() calls do
   * nothing more.
   */
  static
  {
    // All fifteen definitions below go to the instance returned here.
    COBClassModel m = COBClassModel.instance();
    m.addClassDef("SusiCfg", SusiCfgImpl.class, "root of a SUSI configuration - production");
    m.addClassDef("Service", SusiServiceImpl.class, "a SUSI service with its transactions, filters and resources - active, aliveInterval, returnInternalExceptionInfo");
    m.addClassDef("Transaction", SusiTransactionImpl.class, "a transaction of a handler stack with its filters and handlers - stack, active, actionForLog");
    m.addClassDef("Handler", SusiHandlerImpl.class, "a handler step of a transaction running a callback class - callBack, phase");
    m.addClassDef("Resource", SusiResourceImpl.class, "a configuration resource - a named container of items - active");
    // The text after the dash lists the element's attribute names; keep it in step when the
    // implementation class gains or loses attributes.
    m.addClassDef("WSE", WSEImpl.class,
        "web service endpoint - url, probe, proxyHost, proxyPort, proxyType, connectTimeout, readTimeout, sslConfig");
    m.addClassDef("WSEConnectProperty", WSEConnectPropertyImpl.class,
        "connect property of a WSE sent as http header - key, value, active, payload");
    m.addClassDef("CacheProvider", SusiBaseCacheProvider.class, "an in-memory key/value cache found by handlers through resolveHierarchical");
    m.addClassDef("SSLConfig", SSLConfigImpl.class,
        "client TLS setup of the WSEs naming it - keyStore, trustStore, crl, algorithm, cipherSuites, tlsVersion");
    m.addClassDef("KeyStore", KeyStoreCfgImpl.class, "a key or trust store file - file, password, type");
    m.addClassDef("CDRSTLProcessor", CDRSTLProcessorCfg.class, "STL processor sending logs to a CDR - processor, level, levelContent, cdrWseKey, bufferContents");
    m.addClassDef("STLFilter", FilterCfg.class, "filter of the logs an STL processor takes - device, actor, actorInstance, action");
    m.addClassDef("Domain", SusiDomain.class, "an identifier domain - domain");
    m.addClassDef("Domains", SusiDomains.class, "a list of identifier domains - Domain children");
    m.addClassDef("FhirClient", FhirClient.class, "a FHIR R4 server reached through the HAPI generic client - url");
  }

  /**
   * Private so that no instance is made; the class is used only for its static registrations.
   */
  private COBClassModelSusi()
  {
  }

  /** Forces the class to load, which runs the registrations once. */
  public static void init()
  {
  }
}
