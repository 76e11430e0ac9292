/*
 * Serves an HTTP GET that returns a PNG picture of a process model from the ProcessMonitoring
 * service of a chosen node. Requests without a scenario identifier or model name are rejected with
 * 400. Otherwise a runtime context is opened, the image bytes are written with no-cache headers
 * and the context is committed. On an EpiBaseException the context is rolled back and a 500 error
 * is sent; the finally block closes the context on every path once it exists.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.processengine.monitor.ProcessMonitoring;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation to register under the server and to show the process model including the token states via he browser.
 *
 */

public class ProcessDiagrammMonitor
    extends HttpServlet{

    private static final long serialVersionUID = 1L;
  
    // Parameter identifiers 
    private static final String SCENARIOID  = "SCENARIOID";
    private static final String NODEID  = "NODEID";
    private static final String MODELLID  = "PROCESSMODELL";
    private static final String VERSIONTAG  = "VERSIONTAG";
    

    /**
     * SCENARIOID and PROCESSMODELL are required; VERSIONTAG is optional and is passed on
     * unchanged, even when it is null.
     */
    protected void doGet(
    		HttpServletRequest req,
    		HttpServletResponse resp
    		) throws ServletException, IOException {
        String scenarioIdentifier = req.getParameter( SCENARIOID );
        String nodeID = req.getParameter( NODEID );
        String processModell = req.getParameter( MODELLID );
        String versionTag = req.getParameter( VERSIONTAG );

        // check parameter
        if(scenarioIdentifier == null ) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                    "Parameter SCENARIOID not set");
            return; // Bad Request
        }
        
        // NODEID selects the node whose monitoring service draws the image; without it, the local
        // node answers.
        if(nodeID == null ) {
            // set as default the local node
            nodeID = BaseNodeData.getNodeId();
        }
        
        if(processModell == null ) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                    "Parameter PROCESSMODELL not set");
            return; // Bad Request
        }
        
        
        ContentRepresentation contentRepresentation = null;
        // Created before the try so that the finally block can close it whether the request
        // succeeds or fails.
        RuntimeContextHandle contexHandler = RuntimeContext.createContext(false);
        try {
            ProcessMonitoring processMonitor = (ProcessMonitoring)ServiceRegistry.getDistributedService(
                    nodeID, 
                    "ProcessMonitoring", 
                    ProcessMonitoring.class); 
            
            byte[] picture = processMonitor.getProcessImage(
                    new ScenarioIdentifier(scenarioIdentifier),
                    processModell,
                    versionTag);    
            resp.setContentType("image/png");
            resp.setContentLength( picture.length);
            // These headers stop browsers and proxies from caching, so each request shows the
            // current token states.
            resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setDateHeader("Expires", -1L);
            resp.setDateHeader("Max-Age", 0L);
            resp.getOutputStream().write(picture); 
            // The commit happens only after the image has been written to the response.
            contexHandler.commit();
            resp.setStatus( HttpServletResponse.SC_OK );
        }	catch(EpiBaseException e ) {
        	// The work done in this context is rolled back, and the exception's localized message
        	// goes to the client with the 500 status.
        	contexHandler.rollback();
            resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
            return;
        } finally {
        	contexHandler.close();
            ResourceHelper.close(contentRepresentation);
        }        
    }
}
