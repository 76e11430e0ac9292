/*
 * Serializable holder for one archived process instance: its monitor process info, process tokens,
 * business keys, start state, references to event variables and business events. Values come from
 * the all-arguments constructor or the setters. The no-argument constructor leaves every list null
 * and startState at 0. Getters return the stored lists themselves.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.server.processengine.monitor.data.BusinessEventEntry;
import emds.epi.decl.server.processengine.monitor.data.BusinessKeyEntry;
import emds.epi.decl.server.processengine.monitor.data.MonitorProcessInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;

import java.io.Serializable;
import java.util.List;

public class ArchiveRecord implements Serializable {

    /**
     * Fixed at 1, so serialized records stay readable by this class as long as the field types
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private MonitorProcessInfo processMetaData;
    private List<ProcessTokenInfo> processToken;
    private List<BusinessKeyEntry> businessKeys;
    private int startState;
    private List<ArchiveVariableReference> eventVariables;
    private List<BusinessEventEntry> busEvent;

    public ArchiveRecord() {
    }

    /**
     * The lists are stored as given, without copying, so later changes by the caller show through
     * the getters.
     */
    public ArchiveRecord(MonitorProcessInfo processMetaData, List<ProcessTokenInfo> processToken, List<BusinessKeyEntry> businessKeys, int startState,
            List<ArchiveVariableReference> eventVariables, List<BusinessEventEntry> busEvent) {
        this.processMetaData = processMetaData;
        this.processToken = processToken;
        this.businessKeys = businessKeys;
        this.eventVariables = eventVariables;
        this.startState = startState;
        this.busEvent = busEvent;
    }

    public MonitorProcessInfo getProcessMetaData() {
        return processMetaData;
    }

    public void setProcessMetaData(MonitorProcessInfo processMetaData) {
        this.processMetaData = processMetaData;
    }

    public List<ProcessTokenInfo> getProcessToken() {
        return processToken;
    }

    public void setProcessToken(List<ProcessTokenInfo> processToken) {
        this.processToken = processToken;
    }

    public List<BusinessKeyEntry> getBusinessKeys() {
        return businessKeys;
    }

    public void setBusinessKeys(List<BusinessKeyEntry> businessKeys) {
        this.businessKeys = businessKeys;
    }

    public int getStartState() {
        return startState;
    }

    public void setStartState(int startState) {
        this.startState = startState;
    }

    public List<ArchiveVariableReference> getEventVariables() {
        return eventVariables;
    }

    public void setEventVariables(List<ArchiveVariableReference> eventVariables) {
        this.eventVariables = eventVariables;
    }

    public List<BusinessEventEntry> getBusEvent() {
        return busEvent;
    }

    public void setBusEvent(List<BusinessEventEntry> busEvent) {
        this.busEvent = busEvent;
    }
    
    
 }
