/*
 * Pulls an XML assertion out of an HTTP Authorization header of the form "<type> <base64>". The
 * header is split into a type and a token, the type is checked against the allowed list, and the
 * token is Base64-decoded and parsed into a DOM Document. Each failure is thrown as an
 * InternalExternalException, which carries WSSE_InvalidSecurity outside and an SException with the
 * specific WSSE cause inside.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class HttpAssertionExtractor {

    public static Document extractAssertionDocument(SusiHttpTransactionInstance trans , List<String> possibleTokenTypes) throws SException{
        Document ret = null;
        trans.stl().info("Extracting the Authorization Header.");

        String authorization = trans.data().httpRq().getHeader("Authorization");
        if(authorization == null){
            // This second lookup, with the lower-case name, runs only when the first one returns
            // null.
            authorization = trans.data().httpRq().getHeader("authorization");
        }

        if(authorization == null){
            throw new InternalExternalException(new SException(SExceptionInfoWSSE.WSSE_SecurityTokenUnavailable , trans.actHandlerExecuted().buildCfgHierarchyInfo()), SExceptionInfoWSSE.WSSE_InvalidSecurity);
        }
        trans.stl().info("Authorization Header Extracted. Parsing the Content!");

        // Splitting on a single space means "IHE-SAML abc" yields two parts, while a bare "Bearer"
        // or a double space yields a different count and is rejected.
        String[] authParts = authorization.split(" ");
        if(authParts.length != 2){
            throw new InternalExternalException(new SException(SExceptionInfoWSSE.WSSE_SecurityTokenUnavailable , trans.actHandlerExecuted().buildCfgHierarchyInfo()), SExceptionInfoWSSE.WSSE_InvalidSecurity);
        }

        String type = authParts[0];
        String token = authParts[1];
        trans.stl().info("Provided Token Type: " + type);

        // contains uses equals, so the match is case-sensitive and "bearer" does not match
        // "Bearer".
        if(!possibleTokenTypes.contains(type)){
            throw new InternalExternalException(new SException(SExceptionInfoWSSE.WSSE_UnsupportedSecurityToken , trans.actHandlerExecuted().buildCfgHierarchyInfo()), SExceptionInfoWSSE.WSSE_InvalidSecurity);
        }
        trans.stl().info("Decoding the Base64 content");

        // Commons Codec skips characters outside the Base64 alphabet instead of throwing, so a
        // malformed token usually shows up only as the XML parse failure below.
        byte[] documentContent = Base64.decodeBase64(token);
        try {
            ret = new XmlReader().read(documentContent);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new InternalExternalException(new SException(SExceptionInfoWSSE.UnableToDecodeBase64SAMLResponseElement , trans.actHandlerExecuted().buildCfgHierarchyInfo() , e) , SExceptionInfoWSSE.WSSE_InvalidSecurity);
        }
        return ret;
    }
}
