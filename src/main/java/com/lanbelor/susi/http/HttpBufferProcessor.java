/*
 * Callback contract for processing HTTP input data with the transaction log.
 */
package com.lanbelor.susi.http;

import com.lanbelor.translog.log.msg.STL;

public interface HttpBufferProcessor
{
	public void processBuffer(SusiHttpInputData httpInputData, STL stl) throws Exception;
}
