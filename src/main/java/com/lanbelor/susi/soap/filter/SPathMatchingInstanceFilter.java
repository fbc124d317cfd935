/*
 * Decides whether a SOAP message contains nodes that match a configured SPath expression.
 * afterInitCS reads the path, header and request attributes and compiles the path once into a
 * CNode. filter then uses getUsedElement to pick one of four elements (request or response, header
 * or body) and returns true when XmlInspector.compareNodes reports at least one node. afterInitCS
 * must run before filter, because the compiled node is null until then, and a subclass that
 * rewrites the "path" attribute must do so before calling it.
 */
package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * a SPath matching filter for soap messages. The path by default is set 
 * to the request header. The body of the request can be 
 * accessed as well. This is also true for the response  
 */
public class SPathMatchingInstanceFilter extends BaseSoapContentInstanceFilter
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Raw SPath text from the "path" attribute; it is protected so subclasses can read it and
     * prefix it.
     */
    protected String path;
    private boolean header;

    private boolean request = false;
    
    /**
     * Compiled form of path, built in afterInitCS and handed to subclasses through sPathCNode();
     * because it is transient, it is null after deserialization until afterInitCS runs again.
     */
    private transient CNode sPathCNode = null;
    

    @Override
    public void afterInitCS() throws CodeSystemException
    {
        super.afterInitCS();
        path = getAttrValNotNull("path");
        // Both flags default to true, so a filter with neither attribute set inspects the request
        // header.
        header = getAttrValBool("header", true);
        request = getAttrValBool("request", true);
        
        try
        {
            // Compiling here makes a malformed path fail once, at configuration time, as a
            // CodeSystemException instead of on every message.
            sPathCNode = new CNode(new CExpression(path));
        }
        catch (Exception e)
        {
            throw new CodeSystemException(e);
        }
    }
    
    public boolean filter(SusiTransactionData transactionData, SusiFilterObject filterObject, STL log)
            throws CodeSystemException
    {
        SusiSoapTransactionData data;
        // Any failure, including a ClassCastException when the transaction is not SOAP data, is
        // wrapped in a CodeSystemException.
        try
        {
            data = (SusiSoapTransactionData) transactionData;
            ArrayList<Node> resultList = XmlInspector.compareNodes(getUsedElement(data), sPathCNode);
            return (resultList.size() > 0);
        }
        catch (Exception e)
        {
            throw new CodeSystemException(e);
        }

    }
    
    /**
     * The request flag picks request or response, and the header flag picks header or body; for
     * example, request=false with header=false yields the response body.
     */
    protected Element getUsedElement(SusiSoapTransactionData data) throws SException
    {
        Element elem = null;
        if (request)
        {
            if (header)
            {
                elem = data.soapRqHeader();            
            }
            else
            {
                elem = data.soapRqBody();
            }
        }
        else
        {
            if (header)
            {
                elem = data.soapRspHeader();            
            }
            else
            {
                elem = data.soapRspBody();
            }            
        }
        return elem;
    }

    protected CNode sPathCNode()
    {
        return sPathCNode;
    }
    
    
}
