/*
 * Parses a file-sync SOAP request and builds the matching response with the requested files
 * attached. At construction it reads the request's syncAction and collects the path attributes of
 * File and Dir elements in the sync namespace. Each addFile call then adds one File element to the
 * SyncFileRsp element, which is created once on first use, and queues a binary attachment that
 * streams the local file. Callers read the parsed lists and the queued attachments through the
 * accessors.
 */
package com.lanbelor.susi.soap.callbacks.sync;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoFileSync;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.creation.XmlCreator;

import jakarta.activation.DataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SynFileSoapTransactionInstance extends SusiSoapTransactionInstance {

	public static final String NS_SYNC = "urn:tiani-spirit.com/sync";

	private List<String> fileList = new ArrayList<String>();

	private List<String> dirList = new ArrayList<String>();

	private List<SoapAttachment> attachs = new ArrayList<SoapAttachment>();

	private String syncAction = null;

	private Element rspBody = null;

	public SynFileSoapTransactionInstance(SusiTransactionData data,
			SusiTransaction transaction, STL stl, SusiService service)
			throws SException {
		super(data, transaction, stl, service);
		Element rootElem = data().soapRqBodyRootElem();
		syncAction = rootElem.getAttribute("syncAction");
		// Matches descendants at any depth, in document order, and keeps duplicates, so the same
		// path can appear twice in the list.
		NodeList nl = rootElem.getElementsByTagNameNS(NS_SYNC, "File");
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				fileList.add(((Element) nl.item(i)).getAttribute("path"));
			}
		}
		nl = rootElem.getElementsByTagNameNS(NS_SYNC, "Dir");
		if (nl != null) {
			int len = nl.getLength();
			for (int i = 0; i < len; i++) {
				dirList.add(((Element) nl.item(i)).getAttribute("path"));
			}
		}
	}

	/**
	 * Adds one file to the response. rqFile is the path echoed back to the caller and also names
	 * the attachment, while file is the local file that is sent. The existence check throws before
	 * anything is recorded, so a missing file leaves both the response and the attachment list
	 * unchanged.
	 */
	public void addFile(File file, String rqFile, STL stl)
			throws SException {
		Element rsp = rspBody();
		Element fileElem = rsp.getOwnerDocument().createElementNS(NS_SYNC,
				"File");
		fileElem.setAttribute("path", rqFile);
		stl.trace("add rqFile '" + rqFile + "', file :" + file.getAbsolutePath());
		if (!file.exists()) {
			throw new SException(SExceptionInfoFileSync.FileToSyncNotFound,
					file.getAbsolutePath(), transaction().buildCfgHierarchyInfo());
		}
		attachs.add(new SoapAttachment(new DataHandler(new SyncFileDataSource(
				file)), "application/octet-stream", rqFile, NS_SYNC, "File",
				false));
		// The element is appended only after the attachment is queued, so each File element in the
		// response has a matching attachment.
		rsp.appendChild(fileElem);
	}

	/**
	 * Creates the response root once; later calls return the same element, so every File element
	 * ends up in one document. A creation failure is wrapped with the configuration hierarchy for
	 * context.
	 */
	public Element rspBody() throws SException {
		if (rspBody == null) {
			try {
				rspBody = XmlCreator
						.createDocumentWithNS("SyncFileRsp", NS_SYNC)
						.getDocumentElement();
			} catch (Exception e) {
				throw new SException(
						SExceptionInfoSoap.UnableToCreateSoapRsp,
						"SyncFileRsp", transaction().buildCfgHierarchyInfo(), e);
			}
		}
		return rspBody;
	}

	public String syncAction() {
		return syncAction;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by callers also change this
	 * instance's state.
	 */
	public List<String> fileList() {
		return fileList;
	}

	public List<String> dirList() {
		return dirList;
	}

	public List<SoapAttachment> attachments() {
		return attachs;
	}

}
