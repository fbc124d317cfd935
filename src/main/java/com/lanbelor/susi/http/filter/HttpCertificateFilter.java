package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiInstanceFilter;
import com.lanbelor.susi.core.filter.ValueValidator;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.HttpsCertificateValueResolver;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;

/**
 *
 * This filter will extract the ssl client certificate value with the
 * HttpsCertificateValueResolver and validate it.
 *
 * dependent on the 'useList' attribute, the resolver will call the resolveValueList
 * optional to 'false' it will call resolveValue (SingleValue)
 *
 */
public class HttpCertificateFilter extends ValueValidator implements SusiInstanceFilter
{
  private static final long serialVersionUID = 1L;

  /**
   * Built in afterInitCS from this filter's own attributes, so the resolver sees the same
   * configuration.
   */
  private HttpsCertificateValueResolver resolver = null;
  private boolean useList=false;


  @Override
  public void afterInitCS() throws CodeSystemException
  {
    this.resolver =new HttpsCertificateValueResolver();
    resolver.setAttributes(this.getAttributes());
    resolver.afterInitCS();
    // Chooses between validating the full value list or one single value from the client
    // certificate.
    useList = getAttrValBool("useList", false);
    // Resolver and flag are set before the superclass init runs.
    super.afterInitCS();
  }


  @Override public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException
  {
    // Non-HTTP transaction data is not an error here; the filter just rejects it.
    if (!(d instanceof SusiHttpTransactionData data))
    {
      l.warn("UriFilter - SusiTransactionData NOT instanceof SusiHttpTransactionData - unable to filter, return false");
      return false;

    }


    /*
     * attribute dependent call to RESOLVER:
     * useList (default false)
     * 	if useList == false: resolver.resolveValue
     * 	if useList == true: resolver.resolveValueList
     */
    boolean b;

    try
    {
      if(useList){
        b = validate(resolver.resolveValueList(data, null, l),l,false);
      }else{
        b = validate(resolver.resolveValue(data, null, l),l,false);
      }

    }
    catch (SException e)
    {
      // Resolver failures are rethrown as configuration-system exceptions, matching the filter
      // signature.
      throw new CodeSystemException(e);
    }

    l.debug(this.buildCfgHierarchyInfo() +" - return :"+b);
    return b;
  }



}
