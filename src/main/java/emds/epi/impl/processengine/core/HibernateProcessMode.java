/*
 * Process mode with a string ID and a change timestamp, both reached through plain getters and
 * setters, on top of the inherited ProcessMode state.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.server.processengine.ProcessMode;

import java.util.Date;

public class HibernateProcessMode extends ProcessMode
{

    private static final long serialVersionUID = 1L;

    private String ID;

    private java.util.Date changedAt;

    public HibernateProcessMode()
    {
        super();
    }

    public String getID()
    {
        return ID;
    }

    public void setID(String id)
    {
        ID = id;
    }

    public Date getChangedAt()
    {
        return changedAt;
    }

    public void setChangedAt(Date changedAt)
    {
        this.changedAt = changedAt;
    }

}
