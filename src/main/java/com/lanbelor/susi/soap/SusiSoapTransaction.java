/*
 * Creates SOAP transaction instances, preferring a security transaction class looked up by name
 * and otherwise building a plain SusiSoapTransactionInstance. The lookup is held in a static
 * field, so all transactions of this type share it.
 */
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.reflection.ClassForName;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransaction;
import com.lanbelor.translog.log.msg.STL;

public class SusiSoapTransaction extends SusiHttpTransaction {
	private static final long serialVersionUID = 1L;

	private static ClassForName<SusiSoapTransaction> securityTransaction = new ClassForName<SusiSoapTransaction>("com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction", true);
	
	
	@Override
	@SuppressWarnings("unchecked")
	public SusiSoapTransactionInstance createTransactionInstance(SusiTransactionData data, SusiService service, SusiTransaction transaction, STL stl) throws SException {
		if (!securityTransaction.hasInitError()) {
			try {
				// Delegates the whole creation to an instance of the looked-up class with the same
				// arguments.
				return securityTransaction.instance().createTransactionInstance(data, service, transaction, stl);
			} catch (Exception e) {
				// A failure here is wrapped with the configuration hierarchy info instead of
				// falling back to the plain instance.
				throw new SException(SExceptionInfo.UnexpectedError,"unable to create SusiSoapSecurityTransaction", buildCfgHierarchyInfo(), e);
			}
		}
		// Reached only when the lookup reports an init error.
		return new SusiSoapTransactionInstance(data, transaction, stl, service);
	}
}
