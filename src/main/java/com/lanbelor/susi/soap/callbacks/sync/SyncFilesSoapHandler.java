/*
 * Serves a file-sync transaction by turning each requested file and directory path into a File,
 * adding it to the transaction, and then setting the SOAP response with the transaction's body and
 * attachments. classLoaded reads the handler settings once, and execute relies on them. Each path
 * must first match a policy regex. A config entry keyed by the path may give an explicit target
 * file. Otherwise the path is resolved under startPath and rejected if its canonical form falls
 * outside that directory.
 */
package com.lanbelor.susi.soap.callbacks.sync;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoFileSync;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SyncFilesSoapHandler
  extends SusiHandlerExecutionCallBack<SynFileSoapTransactionInstance>
{
  private boolean requireFileInfo=false;
  private String startPath=null;
  private CodeItem policy=null;
  
  
  @Override
  public void classLoaded()
    throws CodeSystemException
  {
    super.classLoaded();
    requireFileInfo=handler().getAttrValBool("requireFileInfo", false );
    // Without a startPath attribute, this defaults to the absolute path of the data file named
    // soapSync.
    startPath=handler().getAttrVal("startPath", handler().susiCfg().dataFileCore("soapSync").getAbsolutePath());
    // The children's keys of this item serve as the allowed-path regexes in checkPolicy.
    policy=handler().getCINotNull("policy");
  }
  

  
  @Override
  public HandlerTerminationCondition execute( SynFileSoapTransactionInstance trans ) 
    throws SException
  {
    List<String> files=trans.fileList();
    trans.stl().info("having '"+files.size()+"' files to sync");
    for( String file: files )
    {
      trans.stl().debug("handle file '"+file+"' to sync");
      trans.addFile( getFile(file), file, trans.stl() );
    }
    
    List<String> dirs=trans.dirList();
    trans.stl().info("having '"+dirs.size()+"' dirs to sync");
    for( String dir: dirs )
    {
      trans.stl().debug("handle dir '"+dir+"' to sync");
      // Directories go through the same addFile and resolution path as files, keeping the
      // requested name alongside the resolved File.
      trans.addFile( getFile(dir), dir, trans.stl() );
    }
    
    // The response is built only after every path resolves, so one rejected path throws and leaves
    // no response set here.
    trans.data().createSetSoapRsp(
      trans.rspBody(), 
      trans.stl(), 
      trans.attachments() 
    );
    return HandlerTerminationCondition.CONTINUE;
  }
  
  
  
  private File getFile( String file )
    throws SException
  {
    // The policy check runs before the config lookup, so a disallowed path fails even when a
    // config entry exists for it.
    checkPolicy(file);
    CodeItem ci=fileInfo(startPath, file );
    
    File f=null;
    
    if( ci!=null )
    {
      String filePath=ci.getAttrVal("file");
      // An entry's file attribute replaces the requested path entirely.
      if( filePath!=null )
        f=new File(filePath);
    }
    // no configured file entry: resolve the requested path, relative to startPath if set
    if( f==null )
    {
      // With an empty startPath, the requested path is used as given, relative to the process
      // working directory.
      if( startPath.length()>0 )
      {
        f=new File(startPath,file);
        // For example, with startPath /data/sync, the path ../etc/x canonicalizes to /data/etc/x,
        // which is not under /data/sync/, so the request is rejected.
        if( isInside(new File(startPath), f)==false )
        {
          throw new SException(
            SExceptionInfoFileSync.FileNotAcceptedByPolicy,
            file, 
            handler().buildCfgHierarchyInfo()
          );
        }
      }
      else
        f=new File(file);
    }
    
    return f;
  }
  
  
  
  private boolean isInside( File base, File f )
  {
    try{
      String basePath=base.getCanonicalPath();
      String path=f.getCanonicalPath();
      // The trailing separator keeps a sibling such as /data/sync2 from passing as inside
      // /data/sync.
      String prefix=basePath.endsWith(File.separator)? basePath: basePath+File.separator;
      return path.equals(basePath) || path.startsWith(prefix);
    }
    catch( IOException e ) {
      // If canonical paths can't be resolved, the file counts as outside.
      return false;
    }
  }
  
  
  
  private void checkPolicy( String file )
    throws SException
  {
    List<CodeObject> list=policy.getChilds();
    for( CodeObject cob: list )
    {
      // String.matches needs the whole path to match, so the key conf/.* accepts conf/a.xml but
      // not x/conf/a.xml. If the policy has no children, every path is rejected.
      if( file.matches(cob.getKey())==true )
        return;
    }
    throw new SException(
      SExceptionInfoFileSync.FileNotAcceptedByPolicy,
      file, 
      handler().buildCfgHierarchyInfo()
    );
  }
  
  
  
  private CodeItem fileInfo( String startPath, String file )
    throws SException
  {
    CodeItem ci=null;
    
    try{
      // The requested path itself is the key of the config entry.
      ci=handler().getCI(file); 
    }
    catch( CodeSystemException cse ) {
      throw new SException(
        SExceptionInfoFileSync.UnableToAccessConfigEntry, 
        "", 
        handler().buildCfgHierarchyInfo() );
    }
    
    // When requireFileInfo is set, every path needs its own config entry.
    if( requireFileInfo==true && ci==null )
    {
      throw new SException(
        SExceptionInfoFileSync.FileInfoRequiredForSyncFile,
        file, 
        handler().buildCfgHierarchyInfo()
      );
    }
    
    return ci;
  }
  
}
