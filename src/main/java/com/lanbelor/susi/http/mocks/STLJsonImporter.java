/*
 * Bulk-loads log files into an HTTP JSON endpoint. main lists a fixed directory, picks the files
 * whose names match a regex and hands each one to readFile. readFile reads a file line by line,
 * cuts each line down to its JSON part, parses it and, unless only testing, POSTs it through one
 * SusiHttpClient built for that file. A failing line either stops the run or is logged and
 * skipped, depending on continueWithError.
 */
package com.lanbelor.susi.http.mocks;

import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class STLJsonImporter
{
  //------------------------------------------------------------------------
  public static void main(String[] pArgs) throws FileSystemUtilException, IOException, JSONException, SException
  //------------------------------------------------------------------------
  {
    try
    {
      String  elastic = "http://localhost:9200/stl/_doc";
      String  dir = "/Users/user/Downloads/20190704_agw17";
      String  fileNamePattern = ".*stl4json.*";
      String  debug = "NOTICE";
      // With onlyTest true, every line is parsed but nothing is sent, which checks a file's
      // format.
      boolean onlyTest = false;
      boolean continueWithError = false;

      
      // The level name must match an STLLevel constant, otherwise valueOf throws and the run ends
      // through the outer catch.
      STLSysOut stl = new STLSysOut(new STLShouldLog(STLLevel.valueOf(debug)));

      File[] files = new File(dir).listFiles();
      // listFiles() returns null for a missing directory, so the loop throws and the outer catch
      // prints the trace and exits with status 1.
      for (File f: files)
      {
        if (f.getName().matches(fileNamePattern))
        {
          stl.notice("found matching file:" + f.getAbsolutePath() + ", fileNamePattern :" + fileNamePattern);
          new STLJsonImporter().readFile(elastic, continueWithError, onlyTest, stl, f);
        }
        else
        {
          stl.notice("ignore not matching file:" + f.getAbsolutePath() + ", fileNamePattern :" + fileNamePattern);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
  }

  
  //------------------------------------------------------------------------------
  private void readFile(String      pElastic, 
                        boolean     pContinueWithError, 
                        boolean     pOnlyTest, 
                        STL         pSTL, 
                        File        pF) throws IOException, JSONException, SException
  //------------------------------------------------------------------------------
  {
    BufferedReader  reader = null;
    WSEImpl         wse = new WSEImpl(pElastic);
    // One endpoint and client serve every line of this file, and the client's debug output follows
    // the logger's debug setting.
    SusiHttpClient  client = new SusiHttpClient(wse, pSTL, "STLJsonImporter", null, pSTL.shouldLog().debug());
    String          line = null;

    try
    {
      reader = new BufferedReader(new FileReader(pF));
      line = reader.readLine();
      int fileLineCnt = 0;
      while (line != null)
      {
        try
        {
          fileLineCnt++;
          if (pSTL.shouldLog().trace()) pSTL.trace("line to read [" + fileLineCnt + "]: " + line) ;
          // drop the log prefix in front of the JSON payload
          line = line.substring(line.indexOf("{")).trim();
          if (pSTL.shouldLog().debug()) pSTL.debug("import line  [" + fileLineCnt + "]: " + line);
          // Info and notice progress are logged only when the finer level is off, so a line is
          // reported once; at notice level that is every 1000th line, such as 1000 or 2000.
          if (pSTL.shouldLog().info() && !pSTL.shouldLog().debug()) pSTL.info("import line  [" + fileLineCnt + "]");
          if (pSTL.shouldLog().notice() && !pSTL.shouldLog().info() && fileLineCnt % 1000 == 0) pSTL.notice("imported [" + fileLineCnt + "]");
          JSONObject json = new JSONObject(line);
          if (!pOnlyTest)
          {
            // connect must run before the header is set, because the header goes on the connection
            // it opens; each line gets its own POST.
            client.connect(SusiHttpClient.HttpMethod.POST);
            client.lastURLConnection().setRequestProperty( "content-type", "application/json" ); 
            client.processJson(json != null ? json : line.getBytes("UTF-8"));
          }
          line = reader.readLine();
        }
        catch(Exception e)
        {
          pSTL.error("error line :" + line);
          if (pContinueWithError)
          {
            pSTL.error(e);
            // Reading the next line here is what moves the loop on; without it the same failing
            // line would be retried endlessly.
            line = reader.readLine();
          }
          else throw e;
        }
      }
    }
    finally
    {
      // Closes the file also when a line error is rethrown.
      if (reader != null) reader.close();
    }
  }
}
