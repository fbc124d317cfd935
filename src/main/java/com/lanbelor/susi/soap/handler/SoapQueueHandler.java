/*
 * Queue handler base for SOAP transactions. classLoaded reads 'destination' and 'styUid', which
 * enrichFQEntry copies into each forward entry together with the fixed service configuration
 * FQ_DIRECT. dataFile serializes the request message as the queued payload, and isSuccessResponse
 * requires a response message before handing the success test to the subclass's isSuccess.
 */
package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.soap.SoapSerializer_12;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.handler.BaseQueueHandler;

public abstract class SoapQueueHandler<T extends SusiSoapTransactionInstance> extends BaseQueueHandler<T> {

	public static final String EVALUATE_Hl7V3FeedFqHandler = "Hl7V3FeedFqHandler";
	private String destination;
	private String styUid;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		this.destination = this.handler().getAttrVal("destination");
		// styUid defaults to the concrete subclass's simple name, so subclasses without the
		// attribute still get distinct values.
		this.styUid = this.handler().getAttrVal("styUid", this.getClass().getSimpleName());
	}
	

	/**
	 * @return the result of {@link #isSuccess}; throws if no response message exists.
	 */
	@Override
	public boolean isSuccessResponse(T trans) throws SException {
		if (trans.data().soapRspMessage() == null)
			throw new SException(SExceptionInfoSoap.SoapRspIsNullAfterTransactionProcessing, "onlyQueueSuccessAck==true but the response message is null ", this.handler().buildCfgHierarchyInfo());
		return this.isSuccess(trans);
	}

	@Override
	public byte[] dataFile(T trans) throws SException {
		try {
			trans.stl().trace("serialize message using Spirit SOAP serializer");
			// The request is serialized, not the response; any Throwable, Errors included, is
			// wrapped as an SException.
			return new SoapSerializer_12(trans.stl()).serialize(trans.data().soapRqMessage(), false, true);
		}
		catch (Throwable e) {
			throw new SException(SExceptionInfoSoap.UnableToSerializeXMLElementToByteArray, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
		}
	}

	@Override
	public STLContent<?> stlContent(T trans) throws SException {
		return null;
	}

	@Override
	public void addSubTransactionMarker(T trans, STLContent cStl) throws SException {
	}

	@Override
	public void enrichFQEntry(T trans, ForwardDto dto) throws SException {
		dto.setStyUid(this.styUid);
		dto.setServiceCfgName("FQ_DIRECT");
		dto.setDestination(this.destination);
	}

	public String fqHandlerRegistryName() {
		// The name is 'ProxySoap:' followed by the handler key; for example, key Q1 gives
		// ProxySoap:Q1.
		return "ProxySoap" + ":" + this.handler().getKey();
	}

	protected abstract boolean isSuccess(T trans) throws SException;

}
