/*
 * Supplies ContextXPathExtractor with its XPath context node: the XML assertion decoded from the
 * HTTP Authorization header. classLoaded reads the allowed token types from the
 * "possibleTokenTypes" attribute and falls back to "IHE-SAML" and "Bearer" when the attribute is
 * absent or empty. getNode passes that list on to HttpAssertionExtractor.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class HTTPSamlXPathExtractor extends ContextXPathExtractor<SusiHttpTransactionInstance> {

    private static final List<String> DEFAULT_POSSIBLE_TOKEN_TYPES = Arrays.asList(new String[]{"IHE-SAML" , "Bearer"});
    private static final String POSSIBLE_TOKEN_TYPES_KEY = "possibleTokenTypes";

    private List<String> possibleTokenTypes;


    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        String[] possibleTypes = this.handler().getAttrValStrgA(POSSIBLE_TOKEN_TYPES_KEY);
        if(possibleTypes == null || possibleTypes.length == 0){
            this.possibleTokenTypes = DEFAULT_POSSIBLE_TOKEN_TYPES;
        }else{
            this.possibleTokenTypes = Arrays.asList(possibleTypes);
        }
    }

    @Override
    protected Node getNode(SusiHttpTransactionInstance trans) throws SException {
        // The whole parsed Document, not its root element, is returned as the context node.
        return HttpAssertionExtractor.extractAssertionDocument(trans , this.possibleTokenTypes);
    }
}
