// Stand-in for com.melvitro.handler.BaseQueueHandler of the Melvitro forward queue (another maker's library that no
// package registry serves): only the members SSusiSoap's queue handlers use, with a plain file queue as backend.
package com.melvitro.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.melvitro.dto.forward.ForwardDto;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Handler that puts the transaction on a forward queue. The subclass supplies the payload (dataFile), fills the
 * entry's metadata (enrichFQEntry) and the log content. With the handler attribute onlyQueueSuccessAck="true" only
 * transactions whose response isSuccessResponse are queued.
 * <p>
 * The queue of a handler is the folder forwardQueue/&lt;fqHandlerRegistryName&gt; (characters other than letters,
 * digits, '.', '_' and '-' in the name become '_'). Each entry is the payload file &lt;id&gt;.data and, written after
 * it, the serialized ForwardDto &lt;id&gt;.fq; ids begin with the queueing time in milliseconds, so their order is the
 * queue order.
 */
public abstract class BaseQueueHandler<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T>
{
  private boolean onlyQueueSuccessAck;
  private File queueDir;

  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
    this.onlyQueueSuccessAck = handler().getAttrValBool("onlyQueueSuccessAck", false);
    this.queueDir = new File("forwardQueue", fqHandlerRegistryName().replaceAll("[^A-Za-z0-9._-]", "_"));
  }

  @Override
  public HandlerTerminationCondition execute(T trans) throws SException
  {
    if (this.onlyQueueSuccessAck && !isSuccessResponse(trans))
    {
      trans.stl().info("onlyQueueSuccessAck==true and the response is no success: not queued");
      return HandlerTerminationCondition.CONTINUE;
    }
    byte[] data = dataFile(trans);
    ForwardDto dto = new ForwardDto();
    enrichFQEntry(trans, dto);
    String id = String.format("%013d-%s", System.currentTimeMillis(), UUID.randomUUID());
    try
    {
      Files.createDirectories(this.queueDir.toPath());
      Files.write(new File(this.queueDir, id + ".data").toPath(), data);
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(this.queueDir, id + ".fq").toPath())))
      {
        out.writeObject(dto);
      }
    }
    catch (IOException e)
    {
      throw new SException(SExceptionInfo.UnableToCreateFile, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
    }
    trans.stl().info("queued " + id + " in " + this.queueDir + " :" + dto);
    addSubTransactionMarker(trans, stlContent(trans));
    return HandlerTerminationCondition.CONTINUE;
  }

  public abstract boolean isSuccessResponse(T trans) throws SException;

  public abstract byte[] dataFile(T trans) throws SException;

  public abstract STLContent<?> stlContent(T trans) throws SException;

  @SuppressWarnings("rawtypes")
  public abstract void addSubTransactionMarker(T trans, STLContent content) throws SException;

  public abstract void enrichFQEntry(T trans, ForwardDto dto) throws SException;

  /**
   * @return the name of the queue this handler feeds
   */
  public abstract String fqHandlerRegistryName();
}
