/*
 * Answers an HTTP request for a SOAP service with an HTML page that lists each service and port
 * declared in its WSDL, with an endpoint address, a link to the WSDL and the implementing class.
 * execute writes the page bytes to the response through writeWebServicesPage.
 * createWebServicesPage appends a header, the rows from getContext and a footer, or returns a
 * plain message when the transaction's service is not a SusiSoapService. getContext loads the WSDL
 * through getWsdl and getXml, which read it from a configuration file when the path starts with
 * "file:" and otherwise from the server's input stream. Any failure while writing is wrapped in an
 * SException that carries the request URL.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapServiceCfg;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateWSDLPage extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {

        try {
            writeWebServicesPage(trans);
        } catch (Throwable e) {
            // Every failure, runtime errors from the page build included, is wrapped, so the
            // caller sees one exception type tied to the requested URL.
            throw new SException(SExceptionInfoSoap.ProblemsCreatingWebServicePage, trans.data().httpRqContent().getRequestURL(), e);
        }

        // Returns CONTINUE, so handler processing goes on after the page is written.
        return HandlerTerminationCondition.CONTINUE;
    }

    public String getName() {
        return "WSDLPageHandler";
    }

    private void writeWebServicesPage(SusiHttpTransactionInstance trans) throws IOException, CodeSystemException {
        trans.stl().info("create and return createWebServicesPage");

        // The whole page is built in memory first and written in one call; the stream is not
        // closed here.
        trans.data().httpRsp().getOutputStream().write(createWebServicesPage(trans));
    }

    public byte[] createWebServicesPage(SusiHttpTransactionInstance trans) throws CodeSystemException    {
        StringBuffer buffer = new StringBuffer();

        // Only SOAP services carry the WSDL configuration that getContext reads. Other services
        // get a plain-text warning instead of HTML, still returned as bytes and without an error.
        if (trans.service() instanceof SusiSoapService) {
            buffer.append(getHeader(trans.service()));
            buffer.append(getContext(trans));
            buffer.append(getFooter());
        } else {
            trans.stl().warn("Unable to create WS page because service not instanceof SusiSoapService :" + trans.service().getClass().getName());
            buffer.append("Unable to create WS page because service not instanceof SusiSoapService :" + trans.service().getClass().getName());
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
            // checked exception.
            return buffer.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new CodeSystemException(e);
        }
    }

    private String getHeader(SusiHttpService susiService) {
        // Opens the table with an Endpoint/Information row; getContext's rows and getFooter close
        // it, so the three must be appended in this order.
        return "<html><head><title>Tiani-Spirit '" + susiService.getKey() + "'</title></head><body><h1>Tiani-Spirit Web Service page for SUSI service '" + susiService.buildCfgHierarchyInfo() + "'</h1><table width='100%' border='1'><tr><td>Endpoint</td><td>Information</td></tr>";
    }

    private String getFooter() {
        return "</table></body></html>";
    }

    private String getContext(SusiHttpTransactionInstance trans) throws CodeSystemException {
        SusiSoapService susiService = (SusiSoapService)trans.service();
        SusiSoapServiceCfg serviceCfg = susiService.serviceCfg();

        // Without a configuration this message is returned in place of rows, so it lands between
        // the table tags.
        if (serviceCfg == null) {
            return "NO SusiSoapServiceCfg found for service :" + susiService.getKey();
        }

        StringBuffer web_service = new StringBuffer();
        try {
            String url = trans.data().httpRq().getRequestURL().toString();
            URL u = new URL(url);

            String url_base = trans.data().httpRq().getScheme() + "://" + u.getHost() + ":" + trans.data().httpRq().getLocalPort();

            Document wsdl = getWsdl(trans);

            Element root = wsdl.getDocumentElement();

            // Only elements in the WSDL 1.1 namespace match, so a WSDL that uses another namespace
            // yields no rows and an empty table.
            NodeList services = root.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "service");
            for (int i = 0; i < services.getLength(); i++) {
                String service = ((Element)services.item(i)).getAttribute("name");

                NodeList ports = ((Element)services.item(i)).getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/", "port");
                for (int x = 0; x < ports.getLength(); x++) {

                    Node port = ports.item(x);
                    String port_name = ((Element)port).getAttribute("name");
                    // The location does not depend on the port element: every row gets the same
                    // address, built from the server target and the context path, with a slash
                    // added only when the context path is non-empty.
                    String location = url_base + trans.data().server().cfgTarget() + (trans.service().contextPath().length() > 0 ? "/" + trans.service().contextPath() : "");

                    web_service.append(
                            "<tr><td><table border=\"0\"><tr><td>Service Name:</td><td>"
                            + "{" + serviceCfg.targetNS() + "}" + service + "</td></tr>" +
                            "<tr><td>Port Name:</td><td>"
                            + "{" + serviceCfg.targetNS() + "}" + port_name + "</td></tr></table></td>" +
                            "<td><table border=\"0\"><tr><td>Address:</td><td>"
                            + location + "</td></tr>"
                            + "<tr><td>WSDL:</td><td><a href=\"" + location + "?wsdl\">" + location + "?wsdl</a></td></tr>"
                            + "<tr><td>Implementation class:</td><td>"
                            + susiService.getClass().getName() + "</td></tr></table></td></tr>");
                }
            }
        } catch (Exception e) {
          // Any failure, such as an unreadable WSDL or a bad URL, is logged and the rows gathered
          // so far are returned, so the page is still written, possibly with an empty table.
          trans.stl().notice(e);
        }

        return web_service.toString();

    }

    protected Document getWsdl(SusiHttpTransactionInstance trans) throws Exception {
        SusiSoapService service=(SusiSoapService)trans.service();
        // Both the path and the file name come from the service configuration; the method is
        // protected, so a subclass can supply the WSDL another way.
        return getXml(trans, service.serviceCfg().wsdlPath(), service.serviceCfg().wsdlName());
    }

    protected Document getXml(SusiHttpTransactionInstance trans, String path,String fileName) throws Exception {
        final SusiSoapService service = (SusiSoapService)trans.service();
        // A "file:" path is resolved under the wsdl folder of the service's config files after
        // every "file:" text is removed. For example, path "file:a" and name "s.wsdl" become
        // wsdl/a/s.wsdl where the separator is '/'.
        if (path.startsWith("file:")) {
            if (!path.endsWith(""+File.separatorChar)) path+=""+File.separatorChar;
            File file=service.cfgFileCore("wsdl"+File.separatorChar+path.replaceAll("file:","")+fileName);
            trans.stl().trace("getWsdl - read from file :"+file.getAbsolutePath());
            return new XmlReader().read(FileSystemUtil.readFromFile(file));
        } else {
            // Other paths are read through the server's getInputStream, after making sure a '/'
            // separates the path from the name.
            if (!path.endsWith("/")) path+="/";
            trans.stl().trace("getWsdl - read from servletContext :"+path+fileName);
            return new XmlReader().read(trans.data().server().getInputStream(path+fileName));

        }
    }
}
