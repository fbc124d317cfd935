/*
 * Validates FHIR DSTU3 request bodies with Schematron and answers invalid ones itself.
 * getActionMessage accepts XML or JSON according to Content-Type, converts JSON to XML with HAPI
 * and parses the result. It uses the root element's local name as the action, so a Patient
 * resource selects the schema configured under the key 'patient', in any letter case. process
 * turns the failed asserts into an OperationOutcome, writes it as a 400 response in the request's
 * format and stops the transaction. With no failed asserts, it continues.
 */
package com.lanbelor.susi.http.handler;

import ca.uhn.fhir.context.FhirContext;

import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.hl7.fhir.dstu3.model.Coding;
import org.hl7.fhir.dstu3.model.OperationOutcome;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FHIRSchematronValidator extends BasicSchematronValidationHandler<SusiHttpTransactionInstance> {

	private final static HashSet<String> XML_MIME_TYPES = new HashSet<String>(
			Arrays.asList("application/xml", "application/xml+fhir"));
	private final static HashSet<String> JSON_MIME_TYPES = new HashSet<String>(
			Arrays.asList("application/json", "application/json+fhir"));

	/**
	 * One DSTU3 context is shared by all instances, and a new parser is created from it on each
	 * call.
	 */
	private static FhirContext context = FhirContext.forDstu3();

	@Override
	protected Pair<String, Node> getActionMessage(SusiHttpTransactionInstance trans) throws Exception {
		byte[] bytes = trans.data().inputData().data();

		// Puts a fresh stream over the same bytes back on the input, so that later handlers can
		// read the body again.
		trans.data().inputData().in(new ByteArrayInputStream(bytes));

		String contentType = trans.data().httpRq().getHeader("Content-Type");
		// Content-Type is compared as a whole string, so 'application/json;charset=UTF-8' is
		// rejected; execute turns the exception into a validation SException.
		if (contentType == null || !(JSON_MIME_TYPES.contains(contentType) || XML_MIME_TYPES.contains(contentType)))
			throw new IllegalArgumentException("The provided Content-Type is not supported!");

		if (JSON_MIME_TYPES.contains(contentType)) {

			// The JSON is parsed into a resource and re-encoded as XML, so the same XML Schematron
			// schema applies to both formats.
			bytes = context.newXmlParser()
					.encodeResourceToString(context.newJsonParser().parseResource(new String(bytes)))
					.getBytes();
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// request bodies are untrusted: no DOCTYPE, hence no external entities
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));

		// The whole Document is the node that gets validated, and only the root element's name
		// serves as the action.
		return new ImmutablePair<String, Node>(doc.getDocumentElement().getLocalName(), doc);
	}

	@Override
	protected HandlerTerminationCondition process(SusiHttpTransactionInstance trans, List<FailedAssert> result)
			throws Exception {
		if (result != null && result.size() > 0) {
			OperationOutcome outcome = new OperationOutcome();
			outcome.setIssue(convertFailedAsserts(result));

			String contentType = trans.data().httpRq().getHeader("Content-Type");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The reply uses the request's format: JSON for a JSON request and XML otherwise.
			if (JSON_MIME_TYPES.contains(contentType)) {
				context.newJsonParser().encodeResourceToWriter(outcome, new OutputStreamWriter(baos));
			} else {
				context.newXmlParser().encodeResourceToWriter(outcome, new OutputStreamWriter(baos));
			}

			byte[] bytes = baos.toByteArray();

			trans.data().httpRsp().addHeader("Content-Length", "" + bytes.length);

			// Echoes the request's Content-Type with a charset added, for example
			// 'application/json+fhir;charset=UTF-8'.
			trans.data().httpRsp().addHeader("Content-Type", contentType + ";charset=UTF-8");
			trans.data().httpRsp().setStatus(HttpServletResponse.SC_BAD_REQUEST);

			// the body goes last: once written in full it commits the response
			trans.data().httpRsp().getOutputStream().write(bytes);

			// Stops the rest of the transaction once the error response has been written.
			return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE;
		}

		return HandlerTerminationCondition.CONTINUE;
	}

	private static List<OperationOutcome.OperationOutcomeIssueComponent> convertFailedAsserts(
			List<FailedAssert> failedAsserts) {
		List<OperationOutcome.OperationOutcomeIssueComponent> ret = null;
		if (failedAsserts != null) {
			ret = new ArrayList<OperationOutcome.OperationOutcomeIssueComponent>();

			for (FailedAssert detail : failedAsserts) {
				OperationOutcome.IssueSeverity level = OperationOutcome.IssueSeverity.ERROR;

				// Roles are compared ignoring case, so 'WARN' gives WARNING; a null or unknown
				// role maps to ERROR, as the fatal roles do.
				if (detail.getRole() != null) {
					switch (detail.getRole().toLowerCase()) {
						case "info":
							level = OperationOutcome.IssueSeverity.INFORMATION;
							break;

						case "warning":
						case "warn":
							level = OperationOutcome.IssueSeverity.WARNING;
							break;

						case "fatal":
						case "fatal_error":
						case "fatalerror":
							level = OperationOutcome.IssueSeverity.ERROR;
							break;

						default:
							level = OperationOutcome.IssueSeverity.ERROR;
					}
				}

				OperationOutcome.OperationOutcomeIssueComponent issue = new OperationOutcome.OperationOutcomeIssueComponent();
				issue.setSeverity(level);
				issue.addLocation(detail.getLocation());
				// Every issue is coded INVALID, and the assert's text becomes its diagnostics.
				issue.setCode(OperationOutcome.IssueType.INVALID);
				issue.setDiagnostics(detail.getText());

				if (detail.getFlag() != null) {
					// The flag becomes a coding with no system and serves as both its code and its
					// display.
					issue.getDetails().addCoding(new Coding(null, detail.getFlag(), detail.getFlag()));
				}

				ret.add(issue);
			}
		}

		return ret;
	}
}
