/*
 * Builds runtime process objects from a ProcessModell's flow objects and drives their lifecycle.
 * initializeModell must run first. It creates one object per flow object whose class has a
 * registered type, keys it by flow object ID, and only then lets each object wire its transitions
 * against the complete map. activate, deActivate and unInstall visit every object, log an
 * EpiBaseException and go on, so one failure does not stop the rest.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.impl.processengine.execute.LoopActivityHandler;
import emds.epi.impl.processengine.type.ProcessObjectType;
import emds.epi.impl.processengine.type.ProcessObjectTypeFinder;
import emds.util.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ExecutableProcessModell
{

    public static Logger logger = Logger.getLogger("emds.runtime");

    ProcessModell processModell;

    /**
     * Keyed by flow object ID; two flow objects with the same ID leave only the later one in the
     * map.
     */
    Map<Integer, ProcessObject> processObjects = new HashMap<Integer, ProcessObject>();

    public ExecutableProcessModell(ProcessModell processModell)
    {
        this.processModell = processModell;
    }

    public void initializeModell() throws EpiBaseException
    {
        for (FlowObject obj : processModell.getFlowObjects())
        {
            initializeFlowObject(obj);
        }

        // Transitions are wired in a second pass because an object may refer to any other ID,
        // which exists only after the first loop has finished.
        for (ProcessObject processObj : processObjects.values())
        {
            processObj.initTransitions(processObjects);
        }

    }

    public void initializeFlowObject(FlowObject obj) throws EpiBaseException
    {
        // The lookup key is the flow object's simple class name; when no type is registered for
        // it, the object is skipped and gets no runtime object.
        String nameOfHandler = obj.getClass().getSimpleName();

        logger.info("Deploying Object: " + obj.getDisplayText() + "-" + obj.getProcessModell().getName());
        
        // lookup object handler
        ProcessObjectType type = ProcessObjectTypeFinder.getInstance()
                .lookupProcessObjectDescriptor(nameOfHandler);

        if (type != null)
        {
            try
            {
                // The runtime class is loaded by name and created through newInstance, so it needs
                // an accessible no-argument constructor.
                Class<?> runtimeClass = ExecutableProcessModell.class.getClassLoader()
                        .loadClass(type.getRuntimeClass());
                ProcessObject processObject = (ProcessObject)runtimeClass.newInstance();

                // configure it

                processObject.configure(obj);

                // wrap up with loop handler if needed 

                if (obj instanceof Activity)
                {
                    Activity act = (Activity)obj;

                    // For a looping activity the inner object is configured first, then wrapped,
                    // and the wrapper is configured again with the same flow object.
                    if (act.getLoop() != null)
                    {
                        // wrap up with loop handler
                        processObject = new LoopActivityHandler(processObject);

                        // reconfigure
                        processObject.configure(obj);
                    }
                }

                // put on map
                processObjects.put(new Integer(obj.getID()), processObject);
            }
            catch (Exception e)
            {

                // Any exception here, from loading, casting or configure, becomes a
                // ConfigurationException naming the model, object and reason, one per line;
                // initializeModell stops at the first failure, and objects already built stay in
                // the map.
                String errormessage = "";

                errormessage += "ProcessModel: " + obj.getProcessModell().getName() + '\n';
                errormessage += "Process object: " + obj.getDisplayText() + '\n';
                errormessage += "Reason: " + e.getLocalizedMessage() + '\n';
                
                throw new ConfigurationException(errormessage, e);
            }
        }
    }

    public ProcessObject getProcessObject(int ID)
    {
        // Returns null for an unknown ID or for a flow object that had no registered type.
        return processObjects.get(new Integer(ID));
    }

    public void unInstall()
    {
        for (ProcessObject processObject : processObjects.values())
        {
            try
            {
                processObject.unInstall();
            }
            catch (EpiBaseException e)
            {

                LogHelper.logError("DeployedProcessModell: unInstall ", e);
            }
        }
    }

    public void activate()
    {
        for (ProcessObject processObject : processObjects.values())
        {
            try
            {
                processObject.activate();
            }
            catch (EpiBaseException e)
            {

                LogHelper.logError("DeployedProcessModell: activate ", e);
            }
        }
    }

    public void deActivate()
    {
        for (ProcessObject processObject : processObjects.values())
        {
            try
            {
                processObject.deActivate();
            }
            catch (EpiBaseException e)
            {

                LogHelper.logError("DeployedProcessModell: deActivate ", e);
            }
        }
    }

    public void unDeploy()
    {
        // Undeploying does no more than uninstalling; the map is not cleared.
        unInstall();
    }

}
