/*
 * Inverts SPathMatchingInstanceFilter: it reuses the parent's configuration and element selection,
 * and returns true only when the compiled path finds no node in the chosen header or body.
 */
package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.inspection.XmlInspector;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class SPathNotMatchingInstanceFilter extends SPathMatchingInstanceFilter
{
    private static final long serialVersionUID = 1L;

    @Override
    public boolean filter(SusiTransactionData transactionData, SusiFilterObject filterObject, STL log)
            throws CodeSystemException
    {
        SusiSoapTransactionData data;
        try
        {
            data = (SusiSoapTransactionData) transactionData;
            // The compiled node is reached through sPathCNode() because the parent field is
            // private; it stays null until afterInitCS has run.
            ArrayList<Node> resultList = XmlInspector.compareNodes(getUsedElement(data), sPathCNode());
            return (resultList.size() == 0);
        }
        catch (Exception e)
        {
            throw new CodeSystemException(e);
        }
    }

}
