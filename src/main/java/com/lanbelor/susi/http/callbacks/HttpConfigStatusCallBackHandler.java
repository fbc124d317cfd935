/*
 * Builds a report of the code systems loaded in the code-system store and writes it to the HTTP
 * response as XML or JSON. classLoaded reads the default format and the JSON indent from the
 * handler configuration. execute depends on it having run first, because those two fields are only
 * set there. execute picks the format, which the "format" query parameter may override, then calls
 * createConfigStatusReport. That method gathers the data through createCsConfigStatusInfo into a
 * CsConfigStatusInfo and renders it with createXml/createXmlBytes or createJson/createJsonBytes.
 * CsConfigStatusInfo keeps report-level values as its own map entries and per-code-system values
 * in a separate list.
 */
package com.lanbelor.susi.http.callbacks;

import com.lanbelor.codesystem.access.AttrCfgInt;
import com.lanbelor.codesystem.access.AttrCfgStr;
import com.lanbelor.codesystem.access.COBCfgValueBase.COBCfgValueResolver;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.store.CSLoadInfo;
import com.lanbelor.cs.store.CSLoadInfo.CSLoadStatus;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl.StatusAliveFormat;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements a rest callback handler to return the configuration status.
 * The returned status contains information about the loaded code systems.
 * 
 */
public class HttpConfigStatusCallBackHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>{

	/** The query parameter to override the configured status format*/
	protected static final String QUERY_PARAM_NAME_STATUS_FORMAT = "format";
	
	/**
	 * Configured default format, "XML" unless set; the value must spell a StatusAliveFormat
	 * constant exactly, because classLoaded converts it with the case-sensitive valueOf.
	 */
	private static final AttrCfgStr COB_CFG_STATUS_FORMAT = new AttrCfgStr(
		"statusFormat",
		SusiHandlerImpl.class,
		COBCfgValueResolver.COB_ONLY,
		SusiBaseServiceImpl.StatusAliveFormat.XML.name(),
		false,
		"The format to return the status (XML/JSON)"
	);

	/**
	 * Indent handed to JSONObject.toString in createJsonBytes, default 3; XML output does not use
	 * it.
	 */
	private static final AttrCfgInt COB_CFG_STATUS_INDENT = new AttrCfgInt(
		"indent",
		SusiHandlerImpl.class,
		COBCfgValueResolver.COB_ONLY,
		3,
		false,
		"The indent to use for the format"
	); 

	/** The configured status format*/
	protected StatusAliveFormat statusFormat;
	/** The configured indent for the JSON output*/
	protected int statusIndent;
	
	/**
	 * Reads the status format and indent to use
	 * @see com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack#classLoaded()
	 */
	@Override
	public void classLoaded() throws CodeSystemException{
		super.classLoaded();
		// valueOf throws IllegalArgumentException for a name with no matching constant, so a
		// misspelled configured format makes classLoaded fail instead of falling back to XML.
		this.statusFormat = StatusAliveFormat.valueOf( COB_CFG_STATUS_FORMAT.value(this.handler()) );
		this.statusIndent = COB_CFG_STATUS_INDENT.value(this.handler());
	}

	/**
	 * Executes the rest request. Returns the config status information.
	 */
	@Override
	public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException 
    {
        STLSoap	stl = trans.stl();
        
        try 
        {
          try 
          {
            trans.service().alive(stl, trans.service());
        	
            StatusAliveFormat statusFormatToUse = this.statusFormat;
            
            String statusFromatQueryParam = trans.data().httpRq().getParameter(QUERY_PARAM_NAME_STATUS_FORMAT);
            
            if (stl.shouldLogDebug()){
            	stl.debug("StatusFromatQueryParam: '" + statusFromatQueryParam + "'");
            }
            
            // A missing or blank parameter keeps the configured format without trying a
            // conversion.
            if ( statusFromatQueryParam != null && !statusFromatQueryParam.trim().isEmpty() ){
            	try{
        			// Upper-casing makes the parameter case-insensitive, e.g. "json" or "Json"
        			// select JSON; an unknown value such as "csv" throws and lands in the catch
        			// below.
        			statusFormatToUse = StatusAliveFormat.valueOf(statusFromatQueryParam.toUpperCase());
            	}catch (Exception e) {
					stl.error("Error creating StatusFormat from QueryParameter", e);
					
					if (stl.shouldLogWarn()){
						stl.warn("Fallback to configured StatusFormat: '" + this.statusFormat + "'");
					}
					
					// The failed valueOf left statusFormatToUse unchanged; the assignment keeps
					// the configured format explicit for the rest of the method.
					statusFormatToUse = this.statusFormat;
				}
            }
            
            if (stl.shouldLogInfo()){
            	stl.info("StatusFormatToUse: '" + statusFormatToUse + "'");
            }
            
            // The whole report is built in memory before anything is written, so a failure while
            // building leaves the response body empty.
            byte[] configStatus = this.createConfigStatusReport(stl, statusFormatToUse);
            trans.data().httpRsp().getOutputStream().write(configStatus);
            trans.data().httpRsp().getOutputStream().write("\n\n".getBytes());
          }
          catch (Throwable e) 
          {
            // Logged here with the handler's own message, then rethrown so the outer catch can
            // wrap it.
            stl.error("error handling config status report", e);
            throw e;
          }
        }
        catch (Throwable t)
        {
            // Every failure is wrapped in the same exception type, whether it came from building
            // the report or from writing it; the detail is the request URL plus this handler's
            // name.
            throw new SException(
                                  SExceptionInfoSoap.UnableToWriteToServletOutPutStream,
                                  trans.data().httpRqContent().getRequestURL() + "/" + this.getName(),
                                  t
              );
        }
        finally
        {
            try
            {
                // Runs on success and on failure; a failure to close is only logged as a warning,
                // so it never replaces an exception already thrown.
                trans.data().httpRsp().getOutputStream().close();
            }
            catch (IOException e) 
            {
                stl.warn("Unable to close servlet output stream", e);
            }
        }

        return HandlerTerminationCondition.CONTINUE;
    }

	/**
	 * @return the name of the handler
	 */
	public String getName() {
		return "HttpConfigStatusHandler";
	}

	/**
	 * Creates the config status report object in the given format
	 * @param	stl			The logger
	 * @param	format		The format to use
	 * @return The config report to return
	 * @throws Throwable
	 */
    protected byte[] createConfigStatusReport(STL stl, StatusAliveFormat format) throws Throwable{
    	
    	 byte[] statusToReturn = null;
    	 
    	 CsConfigStatusInfo csConfigStatusInfo = this.createCsConfigStatusInfo(stl);
    	
    	// Only XML and JSON are rendered; any other StatusAliveFormat constant ends in the
    	// exception below.
    	if (format.equals(StatusAliveFormat.XML)){
    		statusToReturn = this.createXmlBytes(this.createXml(stl, csConfigStatusInfo));
    	}else if (format.equals(StatusAliveFormat.JSON)){
    		statusToReturn = this.createJsonBytes( this.createJson(stl, csConfigStatusInfo) );
    	}else{
    		throw new Exception("Unsupported format '" + format + "'");
    	}   	
    	
    	return statusToReturn;
    }
    
    /**
     * Creates the object containing the config status information
     * @param	stl			The logger
     * @return The object
     * @throws Exception
     */
    protected CsConfigStatusInfo createCsConfigStatusInfo(STL stl) throws Exception{
    	
    	CsConfigStatusInfo csConfigStatusInfo = new CsConfigStatusInfo();
    	
    	// LinkedHashMap keeps insertion order, so the report begins with creationTime, hostName
    	// and hostAddress, and status (added after the loop) comes last.
    	csConfigStatusInfo.put(CsConfigStatusInfo.ENTRY_CREATION_TIME, new Date().toString());
    	csConfigStatusInfo.put(CsConfigStatusInfo.ENTRY_HOST_NAME, SUtil.localHost().getHostName());
    	csConfigStatusInfo.put(CsConfigStatusInfo.ENTRY_HOST_ADDRESS, SUtil.localHost().getHostAddress());
    	// Starts as SUCCESS and turns FAILED as soon as one code system's load info is not
    	// successful; with no loaded code systems it stays SUCCESS.
    	CSLoadInfo.CSLoadStatus overallStatus = CSLoadInfo.CSLoadStatus.SUCCESS;

    	CSStoreImpl csStore = CSStoreImpl.instance();
    	String[] loadedCsNames = csStore.allLoadedCS();
    	
    	if ( (loadedCsNames != null) && (loadedCsNames.length > 0) ) {
    		
    		for (String currentCsName : loadedCsNames) {
    			
    			// Names whose lookup returns null are skipped and add no entry.
    			SpiritCodeSystem currentCs = csStore.getCS(currentCsName, null);
    			
    			if (currentCs != null) {
    				// The cast assumes every code system in the store is a CS; any other
    				// implementation would raise ClassCastException.
    				CS currentCsAsCs = (CS)currentCs;
					CSLoadInfo loadInfo = currentCsAsCs.getLoadInfo();
					CSLoadStatus loadStatus = loadInfo.getStatus();

					if (!loadInfo.isSuccess()){
						overallStatus = CSLoadStatus.FAILED;
					}
    				
					// Per-code-system attributes appear in the order key, loadTime, loadStatus,
					// useOldInstanceOnReloadError, and error last when present.
					Map<String, String> codeSystemEntry = new LinkedHashMap<String, String>(5);
					codeSystemEntry.put(CsConfigStatusInfo.ENTRY_KEY, currentCsAsCs.getName());
					codeSystemEntry.put(CsConfigStatusInfo.ENTRY_LOAD_TIME, loadInfo.getDate().toString());
					codeSystemEntry.put(CsConfigStatusInfo.ENTRY_LOAD_STATUS, loadStatus.name());
					codeSystemEntry.put(CsConfigStatusInfo.ENTRY_USE_OLD_INSTANCE, currentCsAsCs.getAttrValBool("useOldInstanceOnReloadError", true).toString());

					Exception loadInfoError = loadInfo.getError();
					
					if (loadInfoError != null){
						String error = "";
						error += loadInfoError.getClass().getSimpleName();
						// Example: an IOException with message "timeout" gives "[IOException]:
						// timeout"; a null message gives "[IOException]: null" through string
						// concatenation.
						error = "[" + error + "]: " + loadInfoError.getMessage();
						codeSystemEntry.put(CsConfigStatusInfo.ENTRY_ERROR, error);
					}

					csConfigStatusInfo.addCodeSystemEntry(codeSystemEntry);
    			}
    		}
    	}
    	
    	// Written only after the loop, because the overall status depends on every code system's
    	// load result.
    	csConfigStatusInfo.put(CsConfigStatusInfo.ENTRY_STATUS, overallStatus.name());

    	return csConfigStatusInfo;
    }
    
    
    /**
     * Creates the XML out of the given status info
     * @param	stl						logger
     * @param	csConfigSatusInfo		the info object
     * @return The xml element
     * @throws Exception
     */
    protected Element createXml(STL stl, CsConfigStatusInfo csConfigSatusInfo) throws Exception{
    	
    	Element elementStatus = null;
    	
		// Returns null for a null or empty info; createCsConfigStatusInfo always adds at least
		// four entries, so that path does not yield null.
		if ( (csConfigSatusInfo != null) && (!csConfigSatusInfo.isEmpty()) ) {

	    	DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
	    	objBuilderFactory.setNamespaceAware(true);
	    	objBuilderFactory.setValidating(true);

	    	// Only the root element carries the namespace; the CodeSystem and Error children below
	    	// come from createElement and have none.
	    	Document statusDocument = objBuilderFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:vendor.example/status", "ConfigStatusReport", null);
	    	elementStatus = statusDocument.getDocumentElement();
	    	
			for (Entry<String, String> currentAttribute : csConfigSatusInfo.entrySet()){
				
				String key = currentAttribute.getKey();
				String value = currentAttribute.getValue();
				
				// Each report-level entry becomes an attribute of the root element.
				elementStatus.setAttribute(key, value);
			}
			
			List<Map<String, String>> csEntries = csConfigSatusInfo.getCodeSystemEntries();
			
			if ( (csEntries != null) && (!csEntries.isEmpty()) ){
				
				for (Map<String, String> currentCsEntry : csEntries){
					
					if (currentCsEntry != null){
						
						Element elementCurrentCs = elementStatus.getOwnerDocument().createElement("CodeSystem");
						
						for (Entry<String, String> currentAttribute : currentCsEntry.entrySet()){
							
							String key = currentAttribute.getKey();
							String value = currentAttribute.getValue();
							
							// The error text may be long and free-form, so it becomes an Error
							// child element with text content; blank errors are dropped and every
							// other entry becomes an attribute.
							if (CsConfigStatusInfo.ENTRY_ERROR.equals(key)){
								if ( (value != null) && (!value.trim().isEmpty()) ){
									Element elementCurrentCsError = elementStatus.getOwnerDocument().createElement("Error");
									elementCurrentCsError.setTextContent(value);
									elementCurrentCs.appendChild(elementCurrentCsError);
								}
							}else{
								elementCurrentCs.setAttribute(key, value);
							}
						}
						
						elementStatus.appendChild(elementCurrentCs);
					}
				}
			}
		}

    	return elementStatus;
    }
    
    /**
     * Converts the xml element to byte array
     * @param		element		the xml element
     * @return  The bytes to return
     * @throws Exception
     */
    protected byte[] createXmlBytes(Element element)  throws Exception{
		return XmlDumpUtil.elemToByteA(element);	
    	
    }
    
    /**
     * Creates the json object from the given status info
     * @param	stl						the logger
     * @param	csConfigSatusInfo		the info object
     * @return The json object to return
     * @throws JSONException
     */
    protected JSONObject createJson(STL stl, CsConfigStatusInfo csConfigSatusInfo) throws JSONException{
    	
    	JSONObject jsonStatus = null;
    	
		// Returns null for a null or empty info, just as createXml does.
		if ( (csConfigSatusInfo != null) && (!csConfigSatusInfo.isEmpty()) ){
			
			jsonStatus = new JSONObject();
			
			for (Entry<String, String> currentAttribute : csConfigSatusInfo.entrySet()){
				
				String key = currentAttribute.getKey();
				String value = currentAttribute.getValue();
				
				jsonStatus.put(key, value);
			}
			
			List<Map<String, String>> csEntries = csConfigSatusInfo.getCodeSystemEntries();
			
			if ( (csEntries != null) && (!csEntries.isEmpty()) ){
					
				// The list of per-code-system maps goes under "codeSystems"; the key is left out
				// entirely when there are no code systems.
				jsonStatus.put("codeSystems", csEntries);
			}
		}
				
    	return jsonStatus;
    }
    
    /**
     * Converts the json object to bytes
     * @param	json	the object
     * @return The status byte array
     * @throws Exception
     */
    protected byte[] createJsonBytes(JSONObject json)  throws Exception{
    	// getBytes without an argument uses the platform default charset.
    	return json.toString(this.statusIndent).getBytes();
    }
    
    /**
     * Object to hold the info.
     * The returned info can be used for XML/JSON
     */
    protected static class CsConfigStatusInfo extends LinkedHashMap<String, String>{
    	private static final long serialVersionUID = 2805565415332439771L;
    	
    	//Common entries
    	protected static final String ENTRY_KEY								= "key";
    	/**
    	 * Keys shared by the report-level map entries and the JSON/XML attribute names.
    	 */
    	protected static final String ENTRY_CREATION_TIME					= "creationTime";
    	protected static final String ENTRY_HOST_NAME						= "hostName";
    	protected static final String ENTRY_HOST_ADDRESS					= "hostAddress";
    	protected static final String ENTRY_STATUS							= "status";
    	
    	//Code system entries 
    	protected static final String ENTRY_LOAD_TIME						= "loadTime";
    	/**
    	 * Keys used inside each per-code-system map.
    	 */
    	protected static final String ENTRY_LOAD_STATUS						= "loadStatus";
    	protected static final String ENTRY_USE_OLD_INSTANCE				= "useOldInstanceOnReloadError";
    	protected static final String ENTRY_ERROR							= "error";
    	
    	/**
    	 * Kept outside the map, so iterating entrySet never sees it; createXml and createJson
    	 * handle it separately.
    	 */
    	protected List<Map<String, String>> codeSystemEntries = new ArrayList<Map<String,String>>(0);
    	
    	/**
    	 * Creates a new info object
    	 */
    	public CsConfigStatusInfo(){
    		super();
    	}
    	
    	/**
    	 * Adds the given entry
    	 * @param	entry	Another key-value pair
    	 */
    	public void addCodeSystemEntry(Map<String, String> entry){
    		// Null entries are ignored, and contains compares by map equality, so an entry equal
    		// in content to one already added is not added twice.
    		if ( (entry != null) && (!this.codeSystemEntries.contains(entry)) ){
    			this.codeSystemEntries.add(entry);
    		}
    	}
    	
    	/**
    	 * @return the codeSystemEntries
    	 */
    	public List<Map<String, String>> getCodeSystemEntries() {
    		// Returns the live list, not a copy.
    		return codeSystemEntries;
    	}
    }
}
