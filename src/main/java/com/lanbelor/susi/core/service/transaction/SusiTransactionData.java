package com.lanbelor.susi.core.service.transaction;

/**
 * The data of one request travelling through filters, resolvers and handlers.
 */
public interface SusiTransactionData
{
}
