/*
 * Supplies a transaction type whose factory method builds a new SusiHttpTransactionInstance for
 * each call.
 */
package com.lanbelor.susi.http;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionImpl;
import com.lanbelor.translog.log.msg.STL;

public class SusiHttpTransaction extends SusiTransactionImpl implements SusiTransaction {

    private static final long serialVersionUID = 1L;

    @Override
    public SusiHttpTransactionInstance createTransactionInstance(SusiTransactionData data, SusiService service,
        SusiTransaction transaction, STL stl) throws SException {
        // The constructor takes the service as its last argument, unlike the order of this
        // method's parameters.
        return new SusiHttpTransactionInstance(data, transaction, stl, service);
    }

}
