/*
 * Narrows the accessors of the generic transaction instance to the HTTP types by casting what the
 * super class returns, so callers get the HTTP transaction, service, data and STLSoap logger
 * without casts of their own. A cast throws ClassCastException if the instance was built with
 * other types. It also records a forwarding target in the cached objects of the data.
 */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;

import java.net.MalformedURLException;

/**
 * Implementation of a SusiHttpTransactionInstance, this extends the SusiTransactionInstance
 * in that way that it casts all related Objects to the implementation equivalent.
 */
public class SusiHttpTransactionInstance extends SusiTransactionInstanceImpl {
  
  public SusiHttpTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  @Override
  public SusiHttpTransaction transaction() {
    return (SusiHttpTransaction)super.transaction();
  }

  @Override
  public STLSoap stl() {
    return (STLSoap)super.stl();
  }

  @Override
  public SusiHttpService service() {
    return (SusiHttpService)super.service();
  }

  @Override
  public SusiHttpTransactionData data() {
    return (SusiHttpTransactionData)super.data();
  }

  public final SusiHttpServer server() {
    return data().server();
  }

  /**
   * The WSE and its url string are stored before the URL is parsed, so a MalformedURLException
   * leaves both entries set while ForwardToIp is missing; that exception is rethrown as an
   * SException carrying the configuration hierarchy info.
   */
  public final void setForwardTo(WSE wse) throws SException {
    data().storeCachedObject("ForwardToWse", wse);
    data().storeCachedObject("ForwardToUrl", wse.url());
    try {
      data().storeCachedObject("ForwardToIp", wse.URL().getHost());
    } catch (MalformedURLException e) {
      throw new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
  }
}
