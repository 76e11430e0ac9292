/*
 * Builds a serializable log record from a ProcessTokenEvent. The constructor copies the event's
 * fields and packs the local and process variables into one GZIP-compressed byte array. That array
 * holds two blocks, locals first and then process variables. Each block is a count followed by,
 * for every variable, its name, a present flag with an optional string value, and a message flag.
 * The static loadVariablesFromStream reads the same layout back into ProcessVariables collections
 * in that order. The rest is plain accessors over the copied fields.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.server.event.BusinessEvent;
import emds.epi.decl.server.event.ProcessTokenEvent;
import emds.epi.decl.server.processengine.ProcessVariable;
import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ProcessTokenEventLog implements Serializable{

    private static final long serialVersionUID = 1L;
    
    /**
     * Not set by the constructor; it is only assigned through setID.
     */
    private Long ID;
    private Date date;
    private long orderCol;    
    private int eventType;
    private int eventSource;
    private int eventAction;
    private String ownerNode;
    protected String processID;
    private int activity;
    private String tokenID;
    private String processModell;
    private String infoField;
    private OrchestraLink orchestraLink;
    private BusinessEvent businessEvent;
    private short completeShapshot;
    /**
     * The compressed variable log from convertVariablesToLog. It is null if writing failed, which
     * loadVariablesFromStream treats as having nothing to load.
     */
    private byte[] varLog;
    private short useVarLog;

    public ProcessTokenEventLog(ProcessTokenEvent processTokenEvent, Set<ProcessVariable> localVars,
            Set<ProcessVariable> processVar) {
        this.date = processTokenEvent.getDate();
        this.orderCol = processTokenEvent.getOrderCol();
        this.eventType = processTokenEvent.getEventType();
        this.eventSource = processTokenEvent.getEventSource();
        this.eventAction = processTokenEvent.getEventAction();
        this.ownerNode = processTokenEvent.getOwnerNode();
        this.processID = processTokenEvent.getProcessID();
        this.activity = processTokenEvent.getActivity();
        this.tokenID = processTokenEvent.getTokenID();
        this.processModell = processTokenEvent.getProcessModell();
        this.infoField = processTokenEvent.getInfoField();
        this.orchestraLink = processTokenEvent.getOrchestraLink();
        this.businessEvent = processTokenEvent.getBusinessEvent();
        this.completeShapshot = processTokenEvent.getCompleteShapshot();
        // The variables are snapshotted here. Later changes to the passed sets do not reach the
        // log.
        this.varLog = convertVariablesToLog(localVars, processVar);
        // Every record built by this constructor is marked with 1. Other values can only arrive
        // through setUseVarLog.
        this.useVarLog = 1;
    }

    @SuppressWarnings("resource")
    public static void loadVariablesFromStream(byte[] dataStream, List<ProcessVariables> localVaribles, 
            Set<ProcessVariables> processVaribles) {
    
        // A null array, as stored after a failed write, leaves both collections unchanged.
        if (dataStream == null) {
            return;
        }
        ByteArrayInputStream bIn = null;
        GZIPInputStream gZip = null;
        ObjectInputStream oIn = null;
        try {
            bIn = new ByteArrayInputStream(dataStream);
            gZip = new GZIPInputStream(bIn);
            // The streams are layered so that bytes are decompressed before object-stream parsing.
            // The order of the two reads must match the write order in convertVariablesToLog.
            oIn = new ObjectInputStream(gZip);
            readVariableContainer(oIn, localVaribles);
            readVariableContainer(oIn, processVaribles);
        } catch (Exception e) {
            // Any read error is logged and swallowed. Variables read before the error stay in the
            // collections.
            LogHelper.logError("failed to load variables from stream", e);
            return;
        } finally {
            // Closing the outermost stream also closes the GZIP and byte streams beneath it.
            ResourceHelper.close(oIn);
        }
    }

    
    private static void readVariableContainer(ObjectInputStream oIn, Collection<ProcessVariables> variableContainer) throws IOException, ClassNotFoundException {
        ProcessVariables var;
        int localsSize = oIn.readInt();
        for (int i=0; i<localsSize; i++) {
            var = new ProcessVariables();

            var.setKey(oIn.readUTF());
            // The boolean written by writeVariableContainer says whether a value follows. When it
            // is false, the value is left unset.
            if (oIn.readBoolean()) {
                var.setValue(oIn.readUTF());
            }
            var.setMessageReference(oIn.readBoolean());
            // When a set already holds an equal variable, the old one is removed and the new one
            // added, so the last occurrence wins. A list accepts every add, so this branch does
            // nothing there.
            if (variableContainer.add(var) == false) {
                variableContainer.remove(var);
                variableContainer.add(var);
            }
        }
    }
    
    private void writeVariableContainer(final ObjectOutputStream oOut, Set<ProcessVariable> variables) throws IOException {
        ProcessVariable var;
        Object obj;
        // A null set is written as count 0 with no entries, and it reads back as an empty block.
        oOut.writeInt(variables != null ? variables.size() : 0);
        if (variables != null && variables.size() > 0) {
            for (Iterator<ProcessVariable> iterVars = variables.iterator(); iterVars.hasNext();) {
                var = iterVars.next();
                oOut.writeUTF(var.getName());

                boolean isNull = false;
                obj = var.getData();
                
                if (obj == null) {
                    isNull = true;
                }
                
                oOut.writeBoolean(!isNull);
                if (!isNull) {
                    // Values are stored only as their toString text. The original objects cannot
                    // be rebuilt from the log.
                    String value = obj.toString();
                    String valueS = value;
                    // A value longer than 255 characters is cut to 239 characters plus the
                    // 13-character marker, 252 in all. This keeps it well within writeUTF's
                    // encoded-length limit.
                    if (valueS.length() > 255) {
                        valueS = valueS.substring(0, 255 - 16) + "..(truncated)";
                    }
                    oOut.writeUTF(valueS);
                }
                oOut.writeBoolean(var.isObjectIsMessage());
                
            }
        }
    }
    
    @SuppressWarnings("resource")
    private byte[] convertVariablesToLog(Set<ProcessVariable> localVariables, Set<ProcessVariable> processVariables) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ObjectOutputStream oOut = null;
        GZIPOutputStream gOut = null;
        try {
            // An instance initializer in an anonymous subclass sets the protected deflater to
            // BEST_SPEED before any data is written.
            gOut = new GZIPOutputStream(bOut) {
                { def.setLevel(Deflater.BEST_SPEED); }
            };
            oOut = new ObjectOutputStream(gOut);

            writeVariableContainer(oOut, localVariables);
            writeVariableContainer(oOut, processVariables);
            
            oOut.flush();
        } catch (IOException e) {
            LogHelper.logError("failed to convert variables to byte stream", e);
            return null;
        } finally {
            // Closing here also finishes the GZIP stream and writes its trailer. This happens
            // before toByteArray runs, so the returned bytes form a complete GZIP stream.
            ResourceHelper.close(oOut);
        }
        
        
        
        return bOut.toByteArray();
    }

    
    public Long getID() {
        return ID;
    }

    public void setID(Long iD) {
        ID = iD;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getOrderCol() {
        return orderCol;
    }

    public void setOrderCol(long orderCol) {
        this.orderCol = orderCol;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getEventSource() {
        return eventSource;
    }

    public void setEventSource(int eventSource) {
        this.eventSource = eventSource;
    }

    public int getEventAction() {
        return eventAction;
    }

    public void setEventAction(int eventAction) {
        this.eventAction = eventAction;
    }

    public String getOwnerNode() {
        return ownerNode;
    }

    public void setOwnerNode(String ownerNode) {
        this.ownerNode = ownerNode;
    }

    public short getCompleteShapshot() {
        return completeShapshot;
    }

    public void setCompleteShapshot(short shapshot) {
        this.completeShapshot = shapshot;
    }

    public String getProcessModell() {
        return processModell;
    }

    public void setProcessModell(String processModell) {
        this.processModell = processModell;
    }

    public String getEventTarget() {
        // Always returns the same constant. No field backs it.
        return "PROCESS_EVENT";
    }

    public OrchestraLink getOrchestraLink() {
        return orchestraLink;
    }

    public void setOrchestraLink(OrchestraLink orchestraLink) {
        this.orchestraLink = orchestraLink;
    }

    public BusinessEvent getBusinessEvent() {
        return businessEvent;
    }

    public void setBusinessEvent(BusinessEvent businessEvent) {
        this.businessEvent = businessEvent;
    }

    public byte[] getVarLog() {
        return varLog;
    }

    public void setVarLog(byte[] varLog) {
        this.varLog = varLog;
    }

    public short getUseVarLog() {
        return useVarLog;
    }

    public void setUseVarLog(short useVarLog) {
        this.useVarLog = useVarLog;
    }
    
    public String getProcessID() {
        return processID;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public int getActivity() {
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public String getInfoField() {
        return infoField;
    }

    public void setInfoField(String infoField) {
        this.infoField = infoField;
    }
}
