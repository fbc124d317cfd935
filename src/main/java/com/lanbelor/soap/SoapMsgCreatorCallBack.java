package com.lanbelor.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

/**
 * Hook of {@link SoapMessageCreator}: called with each built message before it is returned.
 */
public interface SoapMsgCreatorCallBack
{
  default void soapMessageCreated(SOAPMessage msg) throws SOAPException
  {
  }
}
