/*
 * Rejects a request whose SOAP message ID has already been seen, using a cache linked under the
 * key "StoreSoapMsgIDCache". classLoaded resolves the cache, failing at load time if it is absent,
 * and reads useSyncGetCheck. execute looks up the ID, stores it with a random check value when it
 * is new, and can read it back to detect a concurrent insert. Duplicates become an
 * InternalExternalException marked WST_InvalidRequest, and other errors become
 * UnableToInsertReceivedMessageID.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectCacheAccess;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDTO;
import com.lanbelor.exception.info.SExceptionInfoWST;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import java.util.UUID;

public class StoreSoapMsgIDHandlerCache extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

  private SusiBaseCacheProvider cache = null;
  /**
   * When true (the default), every stored ID is read back once to catch races between the get and
   * the add.
   */
  private boolean useSyncGetCheck = true;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    cache = (SusiBaseCacheProvider) handler().filter().resolveHierarchical("StoreSoapMsgIDCache");
    if (cache == null) {
      throw new CodeSystemException("StoreSoapMsgIDCache is null => need a link to a cache with the key='StoreSoapMsgIDCache' in handler :" + handler().buildCfgHierarchyInfo());
    }
    useSyncGetCheck = handler().getAttrValBool("useSyncGetCheck", true);
  }

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    String msgId = trans.data().soapRqMsgID();
    trans.stl().debug("Try to insert SoapMessageID :" + msgId);
    try {
      // This per-request token tells concurrent inserts apart: if requests A and B both miss on
      // get and store "a1" and "b2", only one token remains, and the request whose token is not
      // read back fails.
      String checkID = UUID.randomUUID().toString();
      ObjectCacheAccess cacheA = new ObjectCacheAccess(trans.stl(), cache);
      // The get and the add below are separate cache operations, not one atomic step, which is why
      // the optional read-back exists.
      Object existingID = cacheA.get(msgId);
      if (existingID != null) {
        throw new InternalExternalException(
            new SException(SExceptionInfoDTO.DuplicateMessageIdentifierReceived, "message ID '" + existingID + "' already stored", handler().buildCfgHierarchyInfo())
          , SExceptionInfoWST.WST_InvalidRequest
        );
      }
      else {
        trans.stl().debug("store message ID '" + msgId + "' with checkID :" + checkID);
        cacheA.add(new ObjectCacheEntry(msgId, checkID));
        if (useSyncGetCheck) {
          // read back to detect a concurrent insert of the same message ID
          Object checkIdFromCache = cacheA.get(msgId);
          if (!checkID.equals(checkIdFromCache)) {
            throw new InternalExternalException(
                new SException(SExceptionInfoDTO.DuplicateMessageIdentifierReceived, "message ID '" + msgId + "' already stored, get after put received checkIdFromCache:" + checkIdFromCache + ", expected :"+ checkID, handler().buildCfgHierarchyInfo())
              , SExceptionInfoWST.WST_InvalidRequest
            );
          }
        }
      }
    }
    catch (Exception e) {
      // Duplicate-ID exceptions are rethrown unchanged so they are not relabelled as an insert
      // failure.
      if (e instanceof InternalExternalException) {
        throw (InternalExternalException)e;
      }
      throw new SException(SExceptionInfoDTO.UnableToInsertReceivedMessageID, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
    }
    return HandlerTerminationCondition.CONTINUE;
  }
}
