/*
 * Holds the group 002 infos raised while receiving, processing, forwarding and answering SOAP and
 * HTTP messages. Each constant comes from SExceptionInfo.susi. That call gives it level ERROR,
 * prefix SUSI and a code built from group, fault side and number, and registers it under that
 * code. The fields are created in textual order when the class is first initialised, and
 * exceptionInfoForCode forces that before any lookup. So a code found there resolves to the very
 * instance held here.
 */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.CLIENT;
import static com.lanbelor.exception.info.SExceptionInfo.ClientServerFault.SERVER;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.NO;
import static com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable.YES;

/**
 * Exception infos of SOAP and HTTP processing (holder group 002, see {@link SExceptionInfo}).
 */
public final class SExceptionInfoSoap
{
  /**
   * Number 1 as a client fault gives the code susi:002:1:00001. The numbers run from 1 to 47
   * without gaps. A number reused with the same fault side would give the same code, and the
   * registry keeps only the first info registered for it.
   */
  public static final SExceptionInfo ElementIsNull = SExceptionInfo.susi(2, 1, CLIENT, YES, "Element is null");
  public static final SExceptionInfo HTTPTransactionDataIsNull = SExceptionInfo.susi(2, 2, SERVER, NO, "HTTP transaction data is null");
  /**
   * A server fault that may still be returned to external callers, unlike most server faults in
   * this holder. Its code is susi:002:2:00003.
   */
  public static final SExceptionInfo HttpProcessingFailed = SExceptionInfo.susi(2, 3, SERVER, YES, "HTTP processing failed");
  public static final SExceptionInfo InvalideSOAPAction = SExceptionInfo.susi(2, 4, CLIENT, YES, "Invalid SOAP action");
  public static final SExceptionInfo MandatoryHttpHeaderAttrIsNull = SExceptionInfo.susi(2, 5, CLIENT, YES, "Mandatory http header attribute is null");
  public static final SExceptionInfo NOServicesAvailable = SExceptionInfo.susi(2, 6, SERVER, NO, "No services available");
  public static final SExceptionInfo NOSoapMessageIDAddressingHeader = SExceptionInfo.susi(2, 7, CLIENT, YES, "No SOAP message ID addressing header");
  public static final SExceptionInfo NoForardToWsePropFound = SExceptionInfo.susi(2, 8, SERVER, NO, "No forward to WSE prop found");
  public static final SExceptionInfo NoForwardDestinationFound = SExceptionInfo.susi(2, 9, SERVER, NO, "No forward destination found");
  public static final SExceptionInfo PrePostErrorsNotHandledByServiceOrTransaction = SExceptionInfo.susi(2, 10, SERVER, NO, "Pre post errors not handled by service or transaction");
  public static final SExceptionInfo ProblemsCreatingWebServicePage = SExceptionInfo.susi(2, 11, SERVER, NO, "Problems creating web service page");
  /**
   * The two relates-to checks are server faults yet may be returned externally.
   * UnableToReadReleatesToFromSoapHader, further down, stays internal.
   */
  public static final SExceptionInfo ReleatesToDoesNotMatchProcessedMessageID = SExceptionInfo.susi(2, 12, SERVER, YES, "Relates to does not match processed message ID");
  public static final SExceptionInfo ReleatesToFromSoapHaderIsNull = SExceptionInfo.susi(2, 13, SERVER, YES, "Relates to from SOAP header is null");
  public static final SExceptionInfo RootElementToCreateSoapRspIsNull = SExceptionInfo.susi(2, 14, SERVER, NO, "Root element to create SOAP response is null");
  public static final SExceptionInfo STLPassedIsNull = SExceptionInfo.susi(2, 15, SERVER, NO, "STL passed is null");
  public static final SExceptionInfo ServicesNotInitialized = SExceptionInfo.susi(2, 16, SERVER, NO, "Services not initialized");
  /**
   * Both this and InvalideSOAPAction are client faults returned externally, with codes
   * susi:002:1:00017 and susi:002:1:00004.
   */
  public static final SExceptionInfo SoapActionNotSupported = SExceptionInfo.susi(2, 17, CLIENT, YES, "SOAP action not supported");
  public static final SExceptionInfo SoapProcessingFailed = SExceptionInfo.susi(2, 18, SERVER, YES, "SOAP processing failed");
  public static final SExceptionInfo SoapReceivingErrorsNotHandledByServiceOrTransaction = SExceptionInfo.susi(2, 19, SERVER, NO, "SOAP receiving errors not handled by service or transaction");
  public static final SExceptionInfo SoapRspIsNullAfterTransactionProcessing = SExceptionInfo.susi(2, 20, SERVER, NO, "SOAP response is null after transaction processing");
  public static final SExceptionInfo SoapXSLTTransformationFailed = SExceptionInfo.susi(2, 21, SERVER, NO, "SOAP XSLT transformation failed");
  public static final SExceptionInfo URLParameterIsNull = SExceptionInfo.susi(2, 22, SERVER, NO, "URL parameter is null");
  /**
   * A request that cannot be built from servlet input counts as a client fault and may be returned
   * externally. UnableToCreateSoapRq below is an internal server fault. Their codes are
   * susi:002:1:00023 and susi:002:2:00024.
   */
  public static final SExceptionInfo UnableToCreateSoapRqFromServletInput = SExceptionInfo.susi(2, 23, CLIENT, YES, "Unable to create SOAP request from servlet input");
  public static final SExceptionInfo UnableToCreateSoapRq = SExceptionInfo.susi(2, 24, SERVER, NO, "Unable to create SOAP request");
  public static final SExceptionInfo UnableToCreateSoapRsp = SExceptionInfo.susi(2, 25, SERVER, NO, "Unable to create SOAP response");
  public static final SExceptionInfo UnableToCreateUrlFromCfgValue = SExceptionInfo.susi(2, 26, SERVER, NO, "Unable to create URL from configuration value");
  public static final SExceptionInfo UnableToCreateXmlOutOfPassedDataStream = SExceptionInfo.susi(2, 27, CLIENT, YES, "Unable to create XML out of passed data stream");
  public static final SExceptionInfo UnableToForwardTransaction = SExceptionInfo.susi(2, 28, SERVER, YES, "Unable to forward transaction");
  public static final SExceptionInfo UnableToGetSoapBodyFromRqMessage = SExceptionInfo.susi(2, 29, SERVER, NO, "Unable to get SOAP body from request message");
  public static final SExceptionInfo UnableToGetSoapHeaderFromRqMessage = SExceptionInfo.susi(2, 30, SERVER, NO, "Unable to get SOAP header from request message");
  public static final SExceptionInfo UnableToGetSoapHeaderFromRspMessage = SExceptionInfo.susi(2, 31, SERVER, NO, "Unable to get SOAP header from response message");
  public static final SExceptionInfo UnableToGetSoapRootElementFromBody = SExceptionInfo.susi(2, 32, SERVER, NO, "Unable to get SOAP root element from body");
  /**
   * Of the three root-element infos, only this request-body one is a client fault that external
   * callers may see (susi:002:1:00033). The body and response-body infos are internal server
   * faults.
   */
  public static final SExceptionInfo UnableToGetSoapRootElementFromRqBody = SExceptionInfo.susi(2, 33, CLIENT, YES, "Unable to get SOAP root element from request body");
  public static final SExceptionInfo UnableToGetSoapRootElementFromRspBody = SExceptionInfo.susi(2, 34, SERVER, NO, "Unable to get SOAP root element from response body");
  public static final SExceptionInfo UnableToLoadWSEFromCfg = SExceptionInfo.susi(2, 35, SERVER, NO, "Unable to load WSE from configuration");
  public static final SExceptionInfo UnableToOpenUrlConnection = SExceptionInfo.susi(2, 36, SERVER, NO, "Unable to open URL connection");
  public static final SExceptionInfo UnableToParseAttachementsOfSoapMessage = SExceptionInfo.susi(2, 37, CLIENT, YES, "Unable to parse attachments of SOAP message");
  /**
   * A server fault that may be returned to external callers, with code susi:002:2:00038.
   */
  public static final SExceptionInfo UnableToProcessSoapRq = SExceptionInfo.susi(2, 38, SERVER, YES, "Unable to process SOAP request");
  public static final SExceptionInfo UnableToReadReleatesToFromSoapHader = SExceptionInfo.susi(2, 39, SERVER, NO, "Unable to read relates to from SOAP header");
  public static final SExceptionInfo UnableToResolveValue = SExceptionInfo.susi(2, 40, SERVER, NO, "Unable to resolve value");
  public static final SExceptionInfo UnableToSerializeXMLElementToByteArray = SExceptionInfo.susi(2, 41, SERVER, NO, "Unable to serialize XML element to byte array");
  public static final SExceptionInfo UnableToSwitchSoapBodyRootElem = SExceptionInfo.susi(2, 42, SERVER, NO, "Unable to switch SOAP body root elem");
  public static final SExceptionInfo UnableToWriteSoapRspToServletOutPutStream = SExceptionInfo.susi(2, 43, SERVER, NO, "Unable to write SOAP response to servlet out put stream");
  public static final SExceptionInfo UnableToWriteToServletOutPutStream = SExceptionInfo.susi(2, 44, SERVER, NO, "Unable to write to servlet out put stream");
  /**
   * The two unexpected-error infos, for POST calls and for SOAP messages, are server faults that
   * are not externally returnable.
   */
  public static final SExceptionInfo UnexpectedErrorWhileHandlingHttpPostCall = SExceptionInfo.susi(2, 45, SERVER, NO, "Unexpected error while handling http POST call");
  public static final SExceptionInfo UnexpectedErrorWhileHandlingSoapMessage = SExceptionInfo.susi(2, 46, SERVER, NO, "Unexpected error while handling SOAP message");
  /**
   * This is the highest number used in group 2, so a new constant here would take 48 to keep its
   * code distinct.
   */
  public static final SExceptionInfo WSECheckFailed = SExceptionInfo.susi(2, 47, SERVER, NO, "WSE check failed");

  /**
   * The constructor is private, so no code outside the class can create an instance. The class
   * holds nothing but static constants.
   */
  private SExceptionInfoSoap()
  {
  }
}
