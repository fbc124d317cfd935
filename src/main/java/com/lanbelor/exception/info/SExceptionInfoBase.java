package com.lanbelor.exception.info;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What an SException reports: level, text, code and how it is returned to clients. Infos register under their code
 * (the first one registered for a code stays) so that exceptionInfoForCode finds the constants of all
 * SExceptionInfo* holders and infos built from configuration.
 */
public abstract class SExceptionInfoBase
{
  private static final Map<String, SExceptionInfoBase> REGISTRY = new ConcurrentHashMap<>();
  private static final List<Class<?>> HOLDERS = List.of(SExceptionInfo.class, SExceptionInfoSoap.class, SExceptionInfoCDR.class,
      SExceptionInfoCache.class, SExceptionInfoDTO.class, SExceptionInfoFileSync.class, SExceptionInfoHl7V3Server.class,
      SExceptionInfoWSSE.class, SExceptionInfoWST.class, SExceptionInfoXDS.class);

  private final STLLevel level;
  private final String text;
  private final ExceptionPrefix prefix;
  private final String code;
  private final SExceptionInfo.ClientServerFault clientServer;
  private final SExceptionInfo.ExternalReturnable externReturnable;
  private final SExceptionInfo.ProtocolSpecificError protocolSpecificError;

  protected SExceptionInfoBase(STLLevel level, String text, ExceptionPrefix prefix, String code, SExceptionInfo.ClientServerFault clientServer,
      SExceptionInfo.ExternalReturnable externReturnable, SExceptionInfo.ProtocolSpecificError protocolSpecificError, boolean register)
  {
    this.level = level;
    this.text = text;
    this.prefix = prefix;
    this.code = code;
    this.clientServer = clientServer;
    this.externReturnable = externReturnable;
    this.protocolSpecificError = protocolSpecificError;
    if (register && code != null)
      REGISTRY.putIfAbsent(code, this);
  }

  /** The registered info with this code, or null. */
  public static SExceptionInfoBase exceptionInfoForCode(String code)
  {
    for (Class<?> c : HOLDERS)
      try
      {
        Class.forName(c.getName(), true, c.getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
    return code == null ? null : REGISTRY.get(code);
  }

  public String getCode()
  {
    return code;
  }

  public String getText()
  {
    return text;
  }

  public STLLevel getLevel()
  {
    return level;
  }

  public ExceptionPrefix getPrefix()
  {
    return prefix;
  }

  public SExceptionInfo.ClientServerFault getClientServer()
  {
    return clientServer;
  }

  public SExceptionInfo.ExternalReturnable getExternReturnable()
  {
    return externReturnable;
  }

  public SExceptionInfo.ProtocolSpecificError protokollSpecificError()
  {
    return protocolSpecificError;
  }

  /** The configuration object the info was defined by; the infos built in code have none (null). */
  public CodeObject cob()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return "[" + code + "] " + text;
  }
}
