/*
 * Runs an alive check on each WSE child of this service by opening an HTTP connection to it and
 * requiring status 200. alive first defers to the base class and stops early when that returns
 * NOT_REPEATED. Otherwise it calls checkWSE for each child, and a single ERROR makes the whole
 * result ERROR. checkWSE records each outcome through addCheck and turns any exception into ERROR.
 * Each check runs in its own log part, which is closed in a finally block.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.StatusCheckRsp;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import java.net.HttpURLConnection;

/**
 *
 * Check for alive of a WSE
 *
 * If one WSE fails, the whole alive check is considered as failed
 *
 */
public class WSECheck extends SusiBaseServiceImpl {
    private static final long serialVersionUID = 1L;

    protected void serviceStart(STL l) throws Throwable {
    }

    protected void serviceStop(STL l) throws Throwable {
    }

    @Override
    public StatusAliveRsp alive(STL l, SusiService rqService) throws SException {
        l.startPart(this.getClass(), "WSECheckAlive");

        try {

            l.debug("received alive trigger for :" + buildCfgHierarchyInfo());

            final StatusAliveRsp success = super.alive(l, rqService);

            // Only NOT_REPEATED skips the endpoint checks; any other base result, ERROR included,
            // is ignored, and the outcome then depends on the endpoints alone.
            if(success.equals(StatusAliveRsp.NOT_REPEATED)) {
                return StatusAliveRsp.NOT_REPEATED;
            }

            final IteratorCOB<WSE> wses = new IteratorCOBImpl<WSE>(WSE.class, getChilds());

            boolean failed = false;

            // There is no break on failure, so every endpoint is contacted and gets its own check
            // entry.
            for (WSE wse: wses) {
                StatusAliveRsp s = checkWSE(l, this, wse);

                if(s.equals(StatusAliveRsp.ERROR)) {
                    failed = true;
                }
            }

            if(failed) {
                return StatusAliveRsp.ERROR;
            } else {
                return StatusAliveRsp.SUCCESS;
            }

        } finally {
            l.stopActPart();
        }
    }


    private StatusAliveRsp checkWSE(STL l, SusiBaseServiceImpl service, WSE wse) throws SException {

        WSE used = wse;
        l.startPart(this.getClass(), wse.url());
        l.getActPart().setIsCommunicationPart();
        HttpURLConnection huc = null;

        try {

            // When the endpoint has a probe, the connection is set up from a WSEWrapped of the
            // endpoint and that probe rather than from the endpoint itself.
            if(wse.probe() != null) {
                used = new WSEWrapped(wse, wse.probe());
            }

            huc = (HttpURLConnection) new URLConnectionSetup().setup(used, l, null).openConnection();

            huc.connect();

            if(huc.getResponseCode() != 200) {
                l.error("alive check failed for WSE :" + used + " with HTTP status :" + huc.getResponseCode() + " / " + huc.getResponseMessage());
                // This is thrown only to reach the catch below, so a non-200 status is recorded
                // the same way as a connection error.
                throw new Exception("HTTP status :" + huc.getResponseCode() + " / " + huc.getResponseMessage());
            }

            l.debug("alive check success for WSE :" + used);
            service.addCheck(new StatusCheckRsp(service, true, STLLevel.INFO,
                    " [" + used.cfgKey() + "] URLConnectionSetup " + used + " successfully verified"));

            return StatusAliveRsp.SUCCESS;

        } catch (Exception e) {
            l.error(e);

            service.addCheck(new StatusCheckRsp(service, false, STLLevel.ERROR,
                    "Error checking '" + used + "' " + e.getClass().getName() + " [" + e.getMessage() + "]",
                    new SException(SExceptionInfoSoap.WSECheckFailed, used.cfgKey(), e)));

            return StatusAliveRsp.ERROR;

        } finally {
            // huc is still null if setup or openConnection threw, so there is nothing to
            // disconnect.
            if (huc != null) huc.disconnect();
            l.stopActPart();
        }

    }

}
