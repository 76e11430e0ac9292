/*
 * Stores, deletes and loads a process model's runtime mode as a HibernateProcessMode row keyed by
 * the model's qualified name string. It uses the Hibernate Session that the current RuntimeContext
 * holds under "HIBERNATE". Each operation flushes and then evicts the entity, so the session keeps
 * no attached copy. Any exception becomes a TechnicalException.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessMode;
import emds.epi.decl.server.processengine.ProcessStatePersistence;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.core.HibernateProcessMode;

import java.util.Date;

import org.hibernate.Session;

public class HibernateProcessStatePersistence implements ProcessStatePersistence
{

    public void storeRuntimeState(Reference<ProcessModell> processModell, ProcessMode processState) throws EpiBaseException
    {
        
        // store in database!!
        HibernateProcessMode hprocessState = new HibernateProcessMode();
        
        try
        {
            // The qualified name's string form is the row key, and deleteRuntimeState and
            // loadProcessState build the same key.
            hprocessState.setID(processModell
                    .getQualifiedName().toString());
            hprocessState.setChangedAt(new Date());
            // Only the trace mode is copied from the given ProcessMode, together with the change
            // time.
            hprocessState.setTraceMode(processState.getTraceMode());
            
            Session session = (Session) RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
            
            // saveOrUpdate inserts a new row or updates the one with this ID, so storing twice
            // keeps one row per model.
            session.saveOrUpdate(hprocessState);
            session.flush();
            session.evict(hprocessState);
        }
        catch (Exception e)
        {
            throw new TechnicalException(e, false);
        }
    }

    public void deleteRuntimeState(Reference<ProcessModell> processModell) throws EpiBaseException
    {
        // delete in database!!
        HibernateProcessMode processState = new HibernateProcessMode();
        // Deletion uses a fresh object carrying only the ID, so nothing needs to be loaded first.
        processState.setID(processModell.getQualifiedName().toString());
        try
        {
            Session session = (Session) RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
            
            session.delete(processState);
            session.flush();
            session.evict(processState);
        }
        catch (Exception e)
        {
            throw new TechnicalException(e, false);
        }
    }

    public ProcessMode loadProcessState(Reference<ProcessModell> processModell) throws EpiBaseException
    {
        Session session = null;
        HibernateProcessMode prcessState = null;
        
        try
        {
            session = (Session) RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);

            // session.get returns null when no row exists, and that null is passed back to the
            // caller.
            prcessState = (HibernateProcessMode) session.get(HibernateProcessMode.class,
                    processModell.getQualifiedName().toString());
            session.flush();
            if (prcessState != null)
            {
                // Eviction is skipped for null, since there is no entity to detach.
                session.evict(prcessState);
            }
        }
        catch (Exception e)
        {
            throw new TechnicalException(e, false);
        }
        
        return prcessState;
        
    }

}
