/*
 * Holds a process instance in Java-serialized form together with its identifier, model name,
 * owning node and an int mode, as a bean with plain getters and setters. The second constructor
 * serializes a live instance at once and keeps the reference. The no-argument constructor plus
 * setters fill the fields from a store, and getInstance then deserializes data on first use and
 * caches the result. Each getInstance call stamps the stored node onto the instance.
 */
package emds.epi.impl.processengine;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PersistentProcessState implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String ID; // identifier of the process instance

    private String processModell;

    private byte[] data;

    /**
     * Null until set by the constructor or by deserialization; volatile makes that assignment
     * visible to other threads.
     */
    private volatile ProcessInstance instance;
    
    private int mode;
    
    private String node;

    public PersistentProcessState()
    {
    }

    public PersistentProcessState(ProcessInstance instance, int mode) throws TechnicalException
    {
        // data is a snapshot taken here; getInstance returns this live object, so changes made to
        // it later are not in data.
        data = convertToBinary(instance);
        this.ID = instance.getProcessIdentifier();
        this.processModell = instance.getProcessModell().getQualifiedName().toString();
        this.instance = instance;
        // Records the node that built this state, and getInstance later copies it onto the
        // instance as owner.
        this.node = BaseNodeData.getNodeId();
        this.mode = mode;
    }
    
    /**
     * Restores the process instance from the serialized data.
     * 
     * @throws TechnicalException
     */
    public void convertFromBinary() throws TechnicalException
    {
        ByteArrayInputStream bIn = null;
        ObjectInputStream oIn = null;

        try
        {
            // deserialize data   
            bIn = new ByteArrayInputStream(data);
            oIn = new ObjectInputStream(bIn);
            // Deserialization needs the instance's classes on the classpath; any failure,
            // including a null or corrupt data array, becomes a TechnicalException with the
            // localized message.
            instance = (ProcessInstance)oIn.readObject();
        }
        catch (Exception e)
        {
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_load_processinstance"), e,
                    false);
        }
        finally
        { // clean-up
            // Closing the ObjectInputStream also closes the underlying byte stream.
            ResourceHelper.close(oIn);
        }
    }
    
    public ProcessInstance getInstance() throws TechnicalException
    {
        if (instance == null)
        {
            convertFromBinary();
        }
        // The node is applied on every call, so a setNode after loading takes effect on the next
        // getInstance.
        instance.setOwnerNode(node);
        return instance;
    }

    public byte[] convertToBinary(ProcessInstance instance) throws TechnicalException
    {
        try
        {
            ByteArrayOutputStream out;
            out = new ByteArrayOutputStream();

            ObjectOutputStream oOut = new ObjectOutputStream(out);

            oOut.writeObject(instance);
            // Closing before toByteArray flushes bytes that ObjectOutputStream still buffers;
            // reading the array first could return truncated data.
            oOut.close();

            return out.toByteArray();
        }
        catch (Exception e)
        {
            throw new TechnicalException(e, true);
        }
    }
    
    public String getID()
    {
        return ID;
    }

    public void setID(String id)
    {
        this.ID = id;
    }

    public String getProcessModell()
    {
        return processModell;
    }

    public void setProcessModell(String processModell)
    {
        this.processModell = processModell;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }
}
