/*
 * Builds the XML body of a file-sync SOAP request: the constructor creates a new namespaced
 * document whose root SyncFileRq element carries the sync action, and addFile and addDir then
 * append File and Dir children, each holding one path, in call order. rqBody() hands out that live
 * root element.
 */
package com.lanbelor.susi.soap.callbacks.sync;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.xml.creation.XmlCreator;

import org.w3c.dom.Element;

public class SoapFileSyncRq 
{
  public final static String SOAP_ACTION="urn:tiani-spirit.com/syncFileRq" ;
  

  private Element rqBody=null;
  


  public SoapFileSyncRq( String action )
    throws SException
  {
    try{
      // The root lives in a fresh document, which is why addFile and addDir create their children
      // through getOwnerDocument(), since DOM only appends nodes owned by the same document.
      rqBody=XmlCreator.createDocumentWithNS(
        "SyncFileRq", 
        SynFileSoapTransactionInstance.NS_SYNC 
      ).getDocumentElement();
      
      rqBody.setAttribute("syncAction", action);
    }
    catch( Exception e ) {
      // Any failure in building the document or setting the attribute is wrapped, so a caller gets
      // either a usable body or an SException.
      throw new SException(
        SExceptionInfoSoap.UnableToCreateSoapRq, 
        "SyncFileRq", 
        getClass().getName(), 
        e 
      );
    }
  }
  
  
  
  public void addFile( String file )
  {
    Element fileElem=rqBody.getOwnerDocument().createElementNS(
      SynFileSoapTransactionInstance.NS_SYNC, 
      "File" 
    );
    fileElem.setAttribute("path", file );
    // Paths are not checked or de-duplicated here.
    rqBody.appendChild(fileElem);
  }
  
  
  
  public void addDir( String dir )
  {
    Element fileElem=rqBody.getOwnerDocument().createElementNS(
      SynFileSoapTransactionInstance.NS_SYNC, 
      "Dir" 
    );
    fileElem.setAttribute("path", dir);
    rqBody.appendChild(fileElem);
  }
  
  
  
  public Element rqBody()
  {
    return rqBody;
  }

}
