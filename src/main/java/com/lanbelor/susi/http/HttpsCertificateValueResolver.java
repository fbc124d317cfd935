/*
 * Resolves one configured attribute of the client certificate in an HTTPS request to a string.
 * afterInitCS reads the mandatory flag and the attribute name from configuration. resolveValue
 * casts the transaction data to the HTTP kind, reads the certificate array from the servlet
 * request and picks a value by matching the attribute name; readDNAttribute pulls one field out of
 * a distinguished name. resolveValueList calls resolveValue and splits the comma-joined results of
 * the three list attributes back into a list.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HttpsCertificateValueResolver extends ValueResolverBase<Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are set in afterInitCS; mandatory is true until then.
	 */
	private boolean mandatory = true;
	private String attribute  = null;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		this.mandatory = this.getAttrValBool("mandatory", true);
		this.attribute = this.getAttrValNotNull("attribute");
	}

	@Override
	public String resolveValue(SusiTransactionData transactionData, Object instanceMap, STL stl) throws SException
	{
		if (transactionData != null)
		{
			SusiHttpTransactionData td = null;
			try
			{
				// A wrong transaction data type fails this cast, and the error is rethrown naming
				// the expected and received classes.
				td = (SusiHttpTransactionData)transactionData;
			}
			catch (Throwable e)
			{
				throw new SException(SExceptionInfo.WrongTransactionDataClassInstance, "expected '" + SusiHttpTransactionData.class.getName() + "' received '" + transactionData.getClass().getName() + "'", this.buildCfgHierarchyInfo(), e);
			}

			if (td.httpRq() == null)
			{
				throw new SException(SExceptionInfoSoap.UnableToResolveValue, "TransactionData/httpRequest is null for HttpsCertificateValueResolver/" + this.attribute, this.buildCfgHierarchyInfo());
			}

			// The servlet container stores the client certificate chain under this request
			// attribute; only element 0, the client's own certificate, is read below.
			X509Certificate[] certs = (X509Certificate[])(td.httpRq().getAttribute("jakarta.servlet.request.X509Certificate"));
			if (certs == null)
			{
				if (this.mandatory)
				{
					throw new SException(SExceptionInfoSoap.MandatoryHttpHeaderAttrIsNull, "jakarta.servlet.request.X509Certificate", this.buildCfgHierarchyInfo());
				}
				return null;
			}

			String value = null;
			// Exact names are tested before their prefixed forms, so "SubjectDN" returns the whole
			// DN while "SubjectDN.CN" strips the prefix to "CN" and returns just that field.
			if (this.attribute.equals("SubjectDN"))
			{
				value = certs[0].getSubjectDN().toString();
			}
			else if (this.attribute.equals("IssuerDN"))
			{
				value = certs[0].getIssuerDN().toString();
			}
			else if (this.attribute.startsWith("SubjectDN."))
			{
				value = this.readDNAttribute(certs[0].getSubjectDN().getName(), this.attribute.replaceAll("SubjectDN.", ""));
			}
			else if (this.attribute.startsWith("IssuerDN."))
			{
				value = this.readDNAttribute(certs[0].getIssuerDN().getName(), this.attribute.replaceAll("IssuerDN.", ""));
			}
			else if (this.attribute.equals("SigAlgName"))
			{
				value = certs[0].getSigAlgName();
			}
			else if (this.attribute.equals("SigAlgOID"))
			{
				value = certs[0].getSigAlgOID();
			}
			else if (this.attribute.equals("Type"))
			{
				value = certs[0].getType();
			}
			else if (this.attribute.equals("BasicConstraints"))
			{
				// getBasicConstraints gives -1 for a non-CA certificate, so this value is never
				// empty.
				value = "" + certs[0].getBasicConstraints();
			}
			else if (this.attribute.equals("Version"))
			{
				value = "" + certs[0].getVersion();
			}
			else if (this.attribute.equals("hasUnsupportedCriticalExtension"))
			{
				value = "" + certs[0].hasUnsupportedCriticalExtension();
			}
			else if (this.attribute.startsWith("CriticalExtensionOIDs"))
			{
				value = "";
				for (String c : certs[0].getCriticalExtensionOIDs())
				{
					value = value + c + ",";
				}
				// Drops the trailing comma, e.g. OIDs a and b build "a,b," and end as "a,b".
				if (value.length() > 0)
				{
					value = value.substring(0, value.length() - 1);
				}
			}
			else if (this.attribute.equals("NotAfter"))
			{
				value = "" + certs[0].getNotAfter();
			}
			else if (this.attribute.equals("NotBefore"))
			{
				value = "" + certs[0].getNotBefore();
			}
			else if (this.attribute.startsWith("IssuerAlternativeNames"))
			{
				value = "";
				// each alternative name is a list of name type and value, all joined by ','; a
				// certificate without the extension gives ""
				try
				{
					for (List l : Objects.requireNonNullElse(certs[0].getIssuerAlternativeNames(), List.<List<?>>of()))
					{
						for (Object s : l)
						{
							value = value + s + ",";
						}
					}
					if (value.length() > 0)
					{
						value = value.substring(0, value.length() - 1);
					}
				}
				catch (CertificateParsingException e)
				{
					throw new SException(SExceptionInfoSoap.UnableToResolveValue, attribute + " - err: " + e.getMessage(), this.buildCfgHierarchyInfo(), e);
				}
			}
			else if (this.attribute.startsWith("ExtendedKeyUsage"))
			{
				value = "";
				try
				{
					// A certificate without the extension gives null here, which becomes an empty
					// list and so the value "".
					for (String s : Objects.requireNonNullElse(certs[0].getExtendedKeyUsage(), List.<String>of()))
					{
						value = value + s + ",";
					}
					if (value.length() > 0)
					{
						value = value.substring(0, value.length() - 1);
					}
				}
				catch (CertificateParsingException e)
				{
					throw new SException(SExceptionInfoSoap.UnableToResolveValue, attribute + " - err: " + e.getMessage(), this.buildCfgHierarchyInfo(), e);
				}
			}
			else
			{
				throw new SException(SExceptionInfoSoap.UnableToResolveValue, "TransactionData/httpRequest unknown attribute :" + this.attribute, this.buildCfgHierarchyInfo());
			}
			
			// In mandatory mode an empty result also fails, e.g. "SubjectDN.OU" on a DN without OU
			// gives null from readDNAttribute and throws here.
			if (mandatory)
			{
				if (value == null || value.length() == 0)
				{
					throw new SException(SExceptionInfoSoap.MandatoryHttpHeaderAttrIsNull, this.attribute, this.buildCfgHierarchyInfo());
				}				
			}
			return value;
		}
		else if (this.mandatory)
		{
			throw new SException(SExceptionInfoSoap.MandatoryHttpHeaderAttrIsNull, this.attribute, this.buildCfgHierarchyInfo());
		}
		return null;
	}

	/**
	 * Takes the text after the first occurrence of attr plus "=" and cuts it at the first comma
	 * not preceded by a backslash; escapes are kept as they are. Example: dn "CN=a\,b,O=c", attr
	 * "CN" leaves "a\,b,O=c"; the comma at index 2 follows a backslash and is skipped, the one at
	 * 4 ends the value, giving "a\,b". With no such comma the whole rest is returned, and a
	 * missing attr gives null.
	 */
	private String readDNAttribute(String dn, String attr)
	{
		int i = dn.indexOf(attr+"=");
		if (i == -1)
		{
			return null;
		}
		dn = dn.substring(i + attr.length() + 1);
		char dncs[] = dn.toCharArray();
		// value ends at the first unescaped ','
		for (i = 0; i < dncs.length; i++)
		{
			if (dncs[i] == ',')
			{
				if (i == 0 || dncs[i-1] == '\\')
				{
					continue;
				}
				break;
			}
		}
		return dn.substring(0, i);
	}

	public List<String> resolveValueList(SusiTransactionData transactionData, Object instanceMap, STL stl) throws SException
	{
		String value = this.resolveValue(transactionData, instanceMap, stl);
		// Only the exact names are split; alternative names were joined flat, so [[t, v]] becomes
		// "t,v" and then the two entries "t" and "v".
		if (this.attribute.equals("CriticalExtensionOIDs") || this.attribute.equals("IssuerAlternativeNames") || this.attribute.equals("ExtendedKeyUsage"))
		{
			try
			{
				return SUtil.str2List(value, ",");
			}
			catch (Exception e)
			{
				throw new SException(SExceptionInfoSoap.UnableToResolveValue, attribute + " - err: " + e.getMessage(), this.buildCfgHierarchyInfo(), e);
			}
		}
		else
		{
			// Any other attribute gives a list of at most one element, and empty when the value is
			// null.
			List<String> list = new ArrayList<String>(1);
			if (value != null)
			{
				list.add(value);
			}
			return list;
		}
	}

	public SusiValuesResolver.ValuesResolverType type()
	{
		return SusiValuesResolver.ValuesResolverType.HTTP_HEADER;
	}

}
