/*
 * Registers the file-sync transaction with the SOAP transaction framework by acting as a factory:
 * for each request it returns a new SynFileSoapTransactionInstance built from the request data,
 * transaction, log and service.
 */
package com.lanbelor.susi.soap.callbacks.sync;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransaction;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

public class SyncFileSoapTransaction
  extends SusiSoapTransaction
{
  private static final long serialVersionUID = 1L;
  
  @Override
  public SusiSoapTransactionInstance createTransactionInstance(
    SusiTransactionData data, 
    SusiService service, 
    SusiTransaction transaction, 
    STL stl )
    throws SException
  {
    // The instance constructor takes the service last, not in this method's parameter order.
    return new SynFileSoapTransactionInstance(
      data, 
      transaction, 
      stl, 
      service 
    );
  }

}
