/*
 * Starts a mock SOAP service once for the class, sends a SOAP 1.2 request built from an XML test
 * file to it, and logs request and response. setUpBeforeClass fills the shared static testBase
 * before any test. tearDownAfterClass then stops the service, destroys the server and commits the
 * log, in that order. The test method swaps in a console log before sending. main runs only setup
 * and teardown, then exits the JVM.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.test.base.SusiTestBaseServer;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoapMsgCreatorCallBack;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.xml.reader.XmlReader;

import jakarta.xml.soap.SOAPMessage;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * This class provides some simple unit tests to ensure the correct functioning of the SUSI application backend logic.
 */
public final class SoapTest {

    /**
     * Stays null if setup throws, which teardown checks before stopping anything.
     */
    private static SusiTestBaseServer testBase = null;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        try {
            testBase = SusiTestBaseServer.newInstance("SUSI", "TestSoapService", "TestSoapService", true);
            testBase.baseUrl = "http://localhost:8081/";
            testBase.setUseMock(true);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrowing makes JUnit skip the class instead of running tests with a null testBase.
            throw e;
        }
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        if (testBase != null) {
            testBase.getService().stopMainService(testBase.getStl());
            testBase.getServer().destroy();
            // Committed last, after the service and server are shut down; this is the log set by
            // the test when it ran.
            testBase.stl.commit();
        }
    }

    @Test
    public void testSchemaValidationHandler() {

        String url = testBase.baseUrl + "valideSchema";
        String soapAction = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";
        try {
            // Replaces the log with one printing to standard output at INFO level.
            testBase.stl = new STLSoapSysOut(new STLShouldLog(STLLevel.INFO));
            // Sends the request twice, i = 0 and 1, each time re-reading the file and building a
            // new message.
            for (int i = 0; i <  2; i++) {
                try {
                    Document body = new XmlReader().read(new File(testBase.getCfg().testDataDir(), "soapRstRq.xml"));

                    SoapParameter params = new SoapParameter(new SoapEndpoint(url, "SOAP 1.2 Protocol"), soapAction);

                    SOAPMessage soap = new SoapMessageCreator(new STLSoapMsgCreatorCallBack(testBase.stl, true, null)).createSoap(params, body);
                    testBase.stl.addSoapRequest(soap, soapAction, "SoapRequest");
                    // Posts the message to the URL with the action; the reply is logged as the
                    // response.
                    SOAPMessage rsp = testBase.soapRq(soap, url, soapAction);
                    testBase.stl.addSoapResponse(rsp, "SoapResponse");
                }
                catch (Exception e) {
                    // a failed request fails the test
                    Assert.fail("request " + i + " failed :" + e);
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Reached only if creating the log fails, since request errors fail the test inside the
            // loop.
            Assert.fail("testIssueContact failed :" + e.getMessage());
        }

    }


    /**
     * Only starts and stops the service without running any test; System.exit ends the JVM.
     */
    public static void main(String[] args) throws Exception {
        setUpBeforeClass();
        tearDownAfterClass();
        System.exit(0);
    }

}
