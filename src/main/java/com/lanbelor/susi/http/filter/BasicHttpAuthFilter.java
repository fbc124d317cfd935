/*
 * Accepts an HTTP transaction only when its authorization header carries Basic credentials that
 * getCI() recognises. The header is split on commas and the parts are tried in order; the first
 * match returns true. Each failure goes through handleError(). When its flag is set, handleError()
 * logs, answers 401 with a WWW-Authenticate challenge and throws; otherwise filter() returns
 * false.
 */
package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Base64;

public class BasicHttpAuthFilter extends SusiBaseInstanceFilter
{
  private static final long serialVersionUID = 1L;

  @Override
  public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException
  {
    if (!(d instanceof SusiHttpTransactionData))
      throw new CodeSystemException(buildCfgHierarchyInfo() + "SusiTransactionData NOT instanceof SusiHttpTransactionData");

    // This flag governs only the final failure after the loop. A missing header or undecodable
    // Base64 always raises the 401.
    boolean shouldError = this.getAttrValBool("shouldError", true);

    SusiHttpTransactionData data = (SusiHttpTransactionData) d;
    String authHeader = data.httpRq().getHeader("authorization");

    if (authHeader == null)
    {
      handleError(data, l, "authorization header missing", true);
      return false;
    }

    String error = null;

    // For example, "Bearer x, Basic dXM6cHc=" yields two candidate parts.
    String[] headers = authHeader.split(",");

    for (int i = 0; i < headers.length; i++)
    {
      String header = headers[i].trim();
      if (!header.startsWith("Basic"))
      {
        error = "wrong authorization header";
      } else
      {
        header = header.replaceAll("Basic", "").trim();


        String decUsrPwd = null;
        // With isb64 set, the header text is used as-is without Base64 decoding.
        if (this.getAttrValBool("isb64", false))
        {
          decUsrPwd = header;
        } else
        {
          try
          {
            // The decoded bytes become text using the platform default charset.
            decUsrPwd = new String(Base64.getDecoder().decode(header));
          } catch (Exception e)
          {
            handleError(data, l, "no b64", true);
            return false;
          }
        }

        if (this.getCI(decUsrPwd) != null)
        {
          l.info(this.buildCfgHierarchyInfo() + " verified user:pwd");
          return true;
        } else
        {
          // The error keeps only the reason from the last failing part. "Bearer x, Basic bad" ends
          // as "unknown user or pwd".
          error = "unknown user or pwd";
        }
      }

    }
    handleError(data, l, error, shouldError);
    return false;
  }

  private void handleError(SusiHttpTransactionData data, STL l, String txt, boolean shouldError) throws CodeSystemException
  {
    if (shouldError)
    {
      l.critical("Unauthorized User access -> " + txt + " - " + this.buildCfgHierarchyInfo());
      data.httpRsp().addHeader("WWW-Authenticate", "Basic realm=\"" + this.buildCfgHierarchyInfo() + "\"");
      data.httpRsp().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      // The response status and header are already set before this throws. The message is the
      // public constant declared below.
      throw new CodeSystemException(BasicHttpAuthFilter_401_Unauthorized_Handled);
    }
  }

  public static String BasicHttpAuthFilter_401_Unauthorized_Handled = "BasicHttpAuthFilter 401 Unauthorized Handled";


}
