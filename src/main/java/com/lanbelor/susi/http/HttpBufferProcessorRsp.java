/*
 * Pairs a typed processing result with a byte array of new data.
 */
package com.lanbelor.susi.http;

public abstract class HttpBufferProcessorRsp<A>
{
	abstract public A processingResult();
	abstract public byte[] newData();
}
