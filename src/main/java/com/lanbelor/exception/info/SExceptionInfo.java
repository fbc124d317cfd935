package com.lanbelor.exception.info;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.translog.log.obj.STLLevel;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * An exception info, and the holder of the general SUSI infos. The codes of the holders' constants read
 * "susi:GGG:F:NNNNN": GGG numbers the holder (001 this class, 002 Soap, 003 CDR, 004 Cache, 005 DTO, 006 FileSync,
 * 007 Hl7V3Server, 008 WSSE, 009 WST, 010 XDS), F is 1 for a client fault and 2 for a server fault, NNNNN numbers the
 * constant within its holder.
 */
public class SExceptionInfo extends SExceptionInfoBase
{
  /** Who caused the fault: a SERVER fault answers SOAP 1.2 with fault:Receiver, a CLIENT fault with fault:Sender. */
  public enum ClientServerFault
  {
    CLIENT, SERVER
  }

  /** Whether the info may be returned to external callers when the service does not return internal infos. */
  public enum ExternalReturnable
  {
    YES, NO
  }

  /** Whether the info is a fault defined by a protocol (WS-Security, WS-Trust ...). */
  public enum ProtocolSpecificError
  {
    YES, NO
  }

  public static final SExceptionInfo UnexpectedError = susi(1, 1, SERVER, NO, "Unexpected error");
  public static final SExceptionInfo GenericProcessingException = susi(1, 2, SERVER, NO, "Processing failed");
  public static final SExceptionInfo UnableToAccessConfigEntry = susi(1, 3, SERVER, NO, "Unable to access configuration entry");
  public static final SExceptionInfo UnableToInstantiateSTL = susi(1, 4, SERVER, NO, "Unable to instantiate the transaction log");
  public static final SExceptionInfo MaxNumberOfBlockingMessagesExceeded = susi(1, 5, SERVER, YES, "Maximum number of blocking messages exceeded");
  public static final SExceptionInfo UnableToAcquireLock = susi(1, 6, SERVER, NO, "Unable to acquire lock");
  public static final SExceptionInfo WrongTransactionDataClassInstance = susi(1, 7, SERVER, NO, "Wrong transaction data class");
  public static final SExceptionInfo UnableToLocateUniqueService = susi(1, 8, SERVER, YES, "Unable to locate a unique service");
  public static final SExceptionInfo UnableToLocateUniqueTransaction = susi(1, 9, SERVER, YES, "Unable to locate a unique transaction");
  public static final SExceptionInfo MandatoryValueToResolveIsNull = susi(1, 10, CLIENT, YES, "Mandatory value to resolve is null");
  public static final SExceptionInfo NodeAdoptionWorkaroundFailed = susi(1, 11, SERVER, NO, "Node adoption workaround failed");
  public static final SExceptionInfo SchemaValidationFailed = susi(1, 12, CLIENT, YES, "Schema validation failed");
  public static final SExceptionInfo UnableToCreateFile = susi(1, 13, SERVER, NO, "Unable to create file");
  public static final SExceptionInfo UnableToSerializeObjectToByteArray = susi(1, 14, SERVER, NO, "Unable to serialize object");
  public static final SExceptionInfo HttpRequestFailed = susi(1, 15, SERVER, NO, "HTTP request failed");
  public static final SExceptionInfo MalformatedURLFormat = susi(1, 16, SERVER, NO, "Malformed URL");
  public static final SExceptionInfo WSEIsNull = susi(1, 17, SERVER, NO, "Web service endpoint is null");
  public static final SExceptionInfo ClientWSECfgIsNull = susi(1, 18, SERVER, NO, "Client web service endpoint configuration is null");
  public static final SExceptionInfo SSLConfigIsNull = susi(1, 19, SERVER, NO, "SSL configuration is null");
  public static final SExceptionInfo TrustStoreOfSSLConfigIsNull = susi(1, 20, SERVER, NO, "Trust store of SSL configuration is null");
  public static final SExceptionInfo KeyStoreKeyNotRecoverable = susi(1, 21, SERVER, NO, "Key store key not recoverable");
  public static final SExceptionInfo SSLHandlerNotFound = susi(1, 22, SERVER, NO, "SSL handler not found");
  public static final SExceptionInfo SSLHandlerInitializationFailed = susi(1, 23, SERVER, NO, "SSL handler initialization failed");
  public static final SExceptionInfo SSLConnectionFailed = susi(1, 24, SERVER, NO, "SSL connection failed");

  /** An info from configuration or a received fault, registered under its code. */
  public SExceptionInfo(STLLevel level, String text, String code)
  {
    this(level, text, null, code, ClientServerFault.SERVER, ExternalReturnable.YES, ProtocolSpecificError.NO, true);
  }

  public SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServer,
      ExternalReturnable externReturnable, ProtocolSpecificError protocolSpecificError)
  {
    this(level, text, prefix, code, clientServer, externReturnable, protocolSpecificError, true);
  }

  /** With register false the info is not found by exceptionInfoForCode, e.g. a copy of a registered info. */
  public SExceptionInfo(STLLevel level, String text, ExceptionPrefix prefix, String code, ClientServerFault clientServer,
      ExternalReturnable externReturnable, ProtocolSpecificError protocolSpecificError, boolean register)
  {
    super(level, text, prefix, code, clientServer, externReturnable, protocolSpecificError, register);
  }

  /** A constant of holder group (see the class comment), an ERROR that is not protocol specific. */
  static SExceptionInfo susi(int group, int no, ClientServerFault cs, ExternalReturnable ext, String text)
  {
    return susi(group, no, cs, ext, ProtocolSpecificError.NO, text);
  }

  static SExceptionInfo susi(int group, int no, ClientServerFault cs, ExternalReturnable ext, ProtocolSpecificError ps, String text)
  {
    return new SExceptionInfo(STLLevel.ERROR, text, ExceptionPrefix.SUSI,
        String.format("%s:%03d:%d:%05d", ExceptionPrefix.SUSI.prefix(), group, cs.ordinal() + 1, no), cs, ext, ps);
  }
}
