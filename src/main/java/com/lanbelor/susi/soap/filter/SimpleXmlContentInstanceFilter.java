/*
 * Tests one value read from the SOAP request message against a configured expected value.
 * afterInitCS reads path, value, useRegex and ignoreCase. filter extracts the single value at path
 * with SimpleXMLReader, then compares it either as a regular expression or as an exact string,
 * optionally ignoring case, and logs the outcome at trace level. The expected values "notNull" and
 * "null" are special: they test only whether the path yields a value.
 */
package com.lanbelor.susi.soap.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.SimpleXMLReader;

public class SimpleXmlContentInstanceFilter extends BaseSoapContentInstanceFilter
{
    private static final long serialVersionUID = 1L;
    private String path;
    private String value;
    private boolean useRegex = true;
    private boolean ignoreCase = true;

    @Override
    public void afterInitCS()
            throws CodeSystemException
    {
        super.afterInitCS();
        this.path = getAttrValNotNull("path");
        this.value = getAttrValNotNull("value");
        this.useRegex = getAttrValBool("useRegex", true);
        // When the attribute is absent, ignoreCase becomes false here, replacing the field
        // initializer, while useRegex stays true.
        this.ignoreCase = getAttrValBool("ignoreCase", false);

    }

    public boolean filter(SusiTransactionData data, SusiFilterObject filterObject, STL log)
            throws CodeSystemException
    {
        SimpleXMLReader reader = new SimpleXMLReader();
        String xmlValue;

        try
        {
            // Only the request message is read, so a response is never inspected; a reader failure
            // or a non-SOAP transaction surfaces as a CodeSystemException.
            xmlValue = reader.getSinglePathValue(path, ((SusiSoapTransactionData) data).soapRqMessage());
        }
        catch (Exception e)
        {
            throw new CodeSystemException(e);
        }

        if (value.equals("notNull"))
        {
            return (xmlValue != null);
        }

        if (value.equals("null"))
        {
            return (xmlValue == null);
        }

        // A missing value becomes the literal text "null", so with useRegex a pattern such as
        // "nu.*" still matches when the path yields nothing.
        if (xmlValue == null)
        {
            xmlValue = "null";
        }

        // A regex is matched with the case-insensitive flag instead: lowercased, \D or \S would
        // turn into \d or \s.
        if (ignoreCase && !useRegex)
        {
            xmlValue = xmlValue.toLowerCase();
            value = value.toLowerCase();
        }

        if (useRegex)
        {
            // String.matches requires the whole text to match, so the pattern "ab" fails on "abc";
            // the (?iu) prefix makes the match case-insensitive for Unicode letters as well.
            if (!xmlValue.matches(ignoreCase ? "(?iu)" + value : value))
            {
                if (log.shouldLog().trace())
                {
                    log.trace("xmlValue :" + path + "[" + xmlValue + "] does NOT match :" + value);
                }

                return false;
            }
            else
            {
                if (log.shouldLog().trace())
                {
                    log.trace("xmlValue :" + path + "[" + xmlValue + "] does match :" + value);
                }

                return true;
            }
        }
        else
        {
            // Without a regex the comparison is exact, applied after the optional lowercasing
            // above.
            if (!xmlValue.equals(value))
            {
                if (log.shouldLog().trace())
                {
                    log.trace("xmlValue :" + path + "[" + xmlValue + "] does NOT match :" + value);
                }

                return false;
            }
            else
            {
                if (log.shouldLog().trace())
                {
                    log.trace("xmlValue :" + path + "[" + xmlValue + "] does match :" + value);
                }

                return true;
            }
        }
    }

}
