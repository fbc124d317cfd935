/*
 * Holds the state of one HTTP transaction: the servlet request and response, the SOAP version,
 * sync or async mode, SOAP type, content types, context extension and owning server, each read and
 * set through a same-named pair of methods. Setting input data that reports a copied input
 * replaces the stored request with a wrapper whose input stream reads from that input data. The
 * static factory builds SOAP 1.2, sync data from raw request bytes, with no response.
 */
package com.lanbelor.susi.http;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * The Service Transaction data of this service. This stores the Input Data of the current HTTP transaction.
 */
public class SusiHttpTransactionData extends SusiTransactionDataImpl {

  public enum SusiSoapType {
    SIMPLE, MTOM
  }

  public enum SusiHttpSoapVersion {
    HTTP, SOAP1_1, SOAP1_2
  }
  
  public enum SusiSoapSyncAsync {
    SYNC, ASYNC
  }

  SusiHttpSoapVersion soapVersion;
  SusiSoapSyncAsync syncAsync;

  STLHttpRqContent httpRqContent;
  HttpServletRequest httpRq;
  HttpServletResponse httpRsp;
  List<String> contentTypes;

  /**
   * Starts as the empty string, not null, so SusiHttpService.filterData can call equals and
   * startsWith on it when no extension was set.
   */
  String contextExt = "";
  String cfgTarget;
  
  SusiHttpServer server;

  SusiSoapType soapType;
  private SusiHttpInputData inputData;
    
  public SusiHttpTransactionData(
          SusiHttpSoapVersion soapVersion,
          SusiSoapSyncAsync syncAsync,
          HttpServletRequest httpRq,
          HttpServletResponse httpRsp) {
    this.soapVersion = soapVersion;
    this.syncAsync = syncAsync;
    this.httpRq = httpRq;
    this.httpRsp = httpRsp;
  }

  public STLHttpRqContent httpRqContent() {
    return httpRqContent;
  }

  public void httpRqContent(STLHttpRqContent rq) {
    this.httpRqContent = rq;
  }

  public HttpServletRequest httpRq() {
    return httpRq;
  }

  public void httpRsp(HttpServletResponse rsp) {
    this.httpRsp = rsp;
  }
  
  public void httpRq(HttpServletRequest rq) {
    this.httpRq = rq;
  }

  public HttpServletResponse httpRsp() {
    return httpRsp;
  }

  public List<String> contentTypes() {
    return contentTypes;
  }

  public void contentTypes(List<String> contentTypes) {
    this.contentTypes = contentTypes;
  }

  public SusiHttpSoapVersion soapVersion() {
    return soapVersion;
  }
  
  public SusiSoapSyncAsync syncAsync() {
    return syncAsync;
  }
  
  public boolean isSync() {
    return syncAsync == SusiSoapSyncAsync.SYNC;
  }

  public boolean isAsync() {
    return syncAsync == SusiSoapSyncAsync.ASYNC;
  }

  public void soapVersion(SusiHttpSoapVersion version) {
    soapVersion = version;
  }

  public void syncAsync(SusiSoapSyncAsync sync) {
    syncAsync = sync;
  }

  public String contextExt() {
    return contextExt;
  }
  
  public void contextExt(String newCtcExt) {
    contextExt = newCtcExt;
  }

  public String cfgTarget() {
    return cfgTarget;
  }

  public SusiHttpServer server() {
    return server;
  }

  public void server(SusiHttpServer server) {
    this.server = server;
  }

  public void soapType(SusiSoapType soapType) {
    this.soapType = soapType;
  }
  
  public SusiSoapType soapType() {
    return this.soapType;
  }
  
  /**
   * True only for MTOM; SIMPLE or a null soapType both give false.
   */
  public boolean isMultipart() {
    return this.soapType() == SusiSoapType.MTOM;
  }

  public SusiHttpInputData inputData() {
    return inputData;
  }

  /**
   * The argument must not be null, because isInputCopied is called on it at once.
   */
  public void inputData(SusiHttpInputData inputData) {
    this.inputData = inputData;
    if(inputData.isInputCopied()) {
      // in case that the inputStream was copied
      // we need to set a new wrapper which wraps the input again
      httpRq = new HttpServletRequestWrapper(httpRq()) {
        public ServletInputStream getInputStream() throws IOException {
          return new ServletInputStream() {
            @Override
            public int read() throws IOException {
              // Reads one byte at a time from the stream returned by inputData.inputStream() at
              // the moment of each call.
              return inputData.inputStream().read();
            }

            public boolean isFinished() {
              return false;
            }

            public boolean isReady() {
              return false;
            }

            public void setReadListener(ReadListener arg0) {
            }
          };
        }
      };
    }
  }

  /**
   * Create a SusiHttpTransactionData out of a HTTP Request and a {@link InternalHttpRq}.
   */
  public static SusiHttpTransactionData createSusiHttpTransactionData(byte[] httpRequest, InternalHttpRq rq, STLSoap stl) throws SException {
    try {
      // The request bytes become the servlet input stream of rq; any failure here is rethrown as
      // an SException with HttpProcessingFailed.
      ServletInputStream servletInputStream = new DelegateServletInputStream(new ByteArrayInputStream(httpRequest));
      rq.setInputStream(servletInputStream);
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.HttpProcessingFailed, "An error occured when deserializing the HTTP body", "createSusiHttpTransactionData", e);
    }
  	// Version and mode are fixed to SOAP1_2 and SYNC, and the response is null, so httpRsp()
  	// returns null until httpRsp(...) is called.
  	SusiHttpTransactionData ret = new SusiHttpTransactionData(SusiHttpSoapVersion.SOAP1_2, SusiSoapSyncAsync.SYNC, rq, null);    
    // A second ByteArrayInputStream over the same bytes, so the input data reads with its own
    // position, apart from the stream already set on rq.
    ret.inputData(new SusiHttpInputData(rq, new ByteArrayInputStream(httpRequest), httpRequest, null));
    return ret;
  }
}
