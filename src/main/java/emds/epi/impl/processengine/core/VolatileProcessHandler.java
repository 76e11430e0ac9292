/*
 * Keeps volatile process instances in two concurrent maps keyed by process identifier. The live
 * map holds the working instance, and the image map holds a deep copy used to restore it on
 * rollback. Mutating calls register a TransactionAdapter on the current RuntimeContext: attach,
 * lookup, save and cleanup undo their own effect on rollback, while finish removes entries only
 * after commit. Identifiers come from the IdentityService "LOCALIDENT" strategy with a fixed
 * category and a "V:" prefix. Java object streams turn instances into bytes and back.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.MessageLock;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.Duration;
import emds.util.LocalizedStringRepository;
import emds.util.TimeUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process handler keeping volatile process instances in memory.
 */
public class VolatileProcessHandler extends BaseProcessHandler {

	/**
	 * Lock namespace given to LockingRequisition; the process identifier serves as the lock name
	 * within it.
	 */
	private static String LOCK_NAMESPACE = "urn:emds:process";

	private static String IDENTIFIER_CATEGORY = "PROCESS_ID_VOLATILE";
	/**
	 * Marks identifiers as belonging to this handler. createProcessInstance discards supplied
	 * identifiers that lack this prefix.
	 */
	private static String STANDARD_PREFIX = "V:";

	private Map<String, ProcessInstance> volatileProcessMap;
	/**
	 * The image is written at attach and refreshed by each later save. Rollback of a lookup copies
	 * from it.
	 */
	private Map<String, ProcessInstance> processImageMap;

	// prefix for new process identifiers
	private String handlerPrefix;

	public VolatileProcessHandler() {
		volatileProcessMap = new ConcurrentHashMap<String, ProcessInstance>();

		// used for rollback operations
		processImageMap = new ConcurrentHashMap<String, ProcessInstance>();
		
		// preCreateProcessIdentifier and createProcessInstance pass handlerPrefix. The static
		// createNewProcessIdentifier always uses STANDARD_PREFIX instead.
		handlerPrefix = STANDARD_PREFIX;
	}
	
	public static String createNewProcessIdentifier() throws EpiBaseException{
			IdentityService sequenceService = (IdentityService) ServiceRegistry.getServiceInstance(
			    "IdentityService", IdentityService.class);
			IdentifierStrategy stringStrategy = sequenceService.getStrategy("LOCALIDENT");
			return stringStrategy.getStringIdentifier(IDENTIFIER_CATEGORY, STANDARD_PREFIX);
	}

	@Override
	public String preCreateProcessIdentifier(ProcessModell processModellName) throws EpiBaseException {
		IdentityService sequenceService = (IdentityService) ServiceRegistry.getServiceInstance(
				"IdentityService", IdentityService.class);
		IdentifierStrategy stringStrategy = sequenceService.getStrategy("LOCALIDENT");
		return stringStrategy.getStringIdentifier(IDENTIFIER_CATEGORY , handlerPrefix);
	}
	
	@Override
	public ProcessInstance createProcessInstance(String creator, ProcessModell processModell, 
			int startEvent, OrchestraLink processOwner, final String processIdentifier, boolean isStandalone,
			String versionTag) throws EpiBaseException {
		// A supplied identifier is kept only if it starts with "V:". For example, "V:17" is
		// reused, while "P:17" or null leads to a new identifier from the LOCALIDENT strategy.
		String processIdentifierLocal = processIdentifier;
		if(processIdentifierLocal != null){
			if(processIdentifierLocal.startsWith(STANDARD_PREFIX) == false){
				processIdentifierLocal = null;
			}
		}
		if(processIdentifierLocal == null){
			IdentityService sequenceService = (IdentityService) ServiceRegistry.getServiceInstance(
					"IdentityService", IdentityService.class);
			IdentifierStrategy stringStrategy = sequenceService.getStrategy("LOCALIDENT");
			processIdentifierLocal = stringStrategy.getStringIdentifier(IDENTIFIER_CATEGORY , handlerPrefix);
		}

		// The instance is not put into the map here; attachToMemory does that, which
		// onProcessStart calls.
		return new ProcessInstanceImpl(processModell, QualityOfService.VOLATILE, processIdentifierLocal, startEvent, processOwner, isStandalone, versionTag);
	}

	@Override
	public List<String> getActiveProcessWithCallback(Reference<ProcessModell> processModell) throws EpiBaseException,
			RuntimeException {
      List<String> result = new ArrayList<String>();
      for (Map.Entry<String, ProcessInstance> entry : volatileProcessMap.entrySet()) {
          // Keeps only identifiers of instances of this model that registered callbacks for
          // redeploy or undeploy operations.
          if (entry.getValue().getProcessModell().equals(processModell)) {
              if (entry.getValue().hasCallbacksForReUnDeploymentOperation()) {
                  result.add(entry.getKey());
              }
          }
      }
      return result;
	}

	@Override
	public void onProcessStart(String processIdentifier, ProcessInstance processInstance) throws TechnicalException {
		attachToMemory(processIdentifier, processInstance);
	}
	
	public void freeMessageLockBulkMode(String processModell, boolean isAborted) throws EpiBaseException{
		// no usage in standard process handling
	}

	/**
	 * attach a given process instance to the in-memory process map, <br>
	 * keeping a deep copy as image for rollback - the rollback is registered
	 * at the current transaction
	 */
	public void attachToMemory(final String processIdentifier, ProcessInstance processInstance)
			throws TechnicalException {
		// The live instance and its image are stored together, and rollback removes both, so an
		// aborted start leaves nothing in memory. Because the image is a deep copy, later in-place
		// changes to the live instance do not reach it.
		volatileProcessMap.put(processIdentifier, processInstance);

		processImageMap.put(processIdentifier, processInstance.makeDeepCopy());

		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			@Override
			public void rollback() {
				volatileProcessMap.remove(processIdentifier);
				processImageMap.remove(processIdentifier);
			}
		});
	}

	protected boolean isAttached(String processIdentifier) {
		if (volatileProcessMap.containsKey(processIdentifier))
			return true;
		return false;
	}

	protected boolean isCachedExternal(ProcessInstance processInstance) {
		// The cast means only ProcessInstanceImpl instances are accepted here.
		return ((ProcessInstanceImpl) processInstance).isForcePersistence();
	}

	/**
	 * process was finished internally and can be removed from progress list <br>
	 */
	@Override
	public void onProcessFinish(final String processIdentifier, ProcessInstance processInstance,
			ProcessModell processModell) throws EpiBaseException {

		MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance(
	    "MessageStore", MessageStore.class);

		// The message lock is freed at once within the transaction. The map entries are removed
		// only after commit, so a rollback keeps the instance and its image in memory.
		MessageLock messageLock = messageStore.getMessageLock();
		// The lease time passed on depends on whether the instance was aborted.
		messageLock.unlockMessage(2, processIdentifier, processEngine
		    .getLeaseTime(processInstance.isAborted()));
	      RuntimeContext runtimeContext = RuntimeContext.obtainContext();
	      runtimeContext.registerMember(new TransactionAdapter() {

	          @Override
	          public void close() {
	              if (getProtocollState() != STATE_COMMITTED) return;

	              volatileProcessMap.remove(processIdentifier);
	              processImageMap.remove(processIdentifier);
	          }
	      });

	}

	@Override
	public ProcessInstance getProcessInstanceByExtID(String externalIdentifier) throws EpiBaseException {
		ProcessInstanceImpl processInstance = (ProcessInstanceImpl) volatileProcessMap.get(externalIdentifier);
		if (processInstance == null)
			return null;

		// No copy is made: the caller gets the live instance and may change it in place.
		ProcessInstanceImpl processInstanceValid = processInstance;

		// On rollback, the live entry is replaced by a fresh deep copy of the stored image, so the
		// image stays unchanged and serves later rollbacks too.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
			public void rollback() {
				// rollback on this node with changed process
				ProcessInstance original = (ProcessInstance) processImageMap.get(externalIdentifier);
				volatileProcessMap.put(externalIdentifier, original.makeDeepCopy());
			}
		});

		return processInstanceValid;

	}

	@Override
	public void onCleanupInteralStructures(ProcessModell processModell, DeploymentManager deploymentManager)
			throws EpiBaseException {
      // Matches are collected first and removed afterwards. Rollback puts back the live
      // instances and their images.
      List<ProcessInstance> idsToRemove = new ArrayList<ProcessInstance>();
      for (ProcessInstance instance : volatileProcessMap.values()) {
          // Matches each instance's model against the reference of the given model.
          if (instance.getProcessModell().equals(processModell.getReference())) {
              idsToRemove.add(instance);
          }
      }
      Map<String, ProcessInstance> imagesRemoved = new HashMap<String, ProcessInstance>();
      for (ProcessInstance instance : idsToRemove) {
          volatileProcessMap.remove(instance.getProcessIdentifier());
          ProcessInstance image = processImageMap.remove(instance.getProcessIdentifier());
          // Only instances that had an image get one back on rollback.
          if (image != null) {
              imagesRemoved.put(instance.getProcessIdentifier(), image);
          }
      }
      
	  RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
	    @Override
	    public void rollback() {
	      for (ProcessInstance instance : idsToRemove) {
	          volatileProcessMap.put(instance.getProcessIdentifier(), instance);
	      }
	      processImageMap.putAll(imagesRemoved);
	    }
	  });
	}

	@Override
	public void onInstallProcessModell(ProcessModell processModell) throws EpiBaseException {
		
	}

	@Override
	public void onUnInstallProcessModell(Reference<ProcessModell> processModell) throws EpiBaseException {
	}

	@Override
	public void onStartup() throws EpiBaseException {
	}

	@Override
	public void onShutdown() {
        // Only the live map is cleared, and images in processImageMap remain.
        volatileProcessMap.clear();
	}

	@Override
	public void onClusterSwitchOccured(String clusterNode) throws EpiBaseException {
	}
	
	@Override
	public void onEnsureAccessPolicyProcessInstance(ProcessReference reference) throws EpiBaseException {
		LockingRequisition lockingReq = (LockingRequisition) RuntimeContext.obtainContext().
				getContextObject(LockingRequisition.class);

		// lockTimeout comes from the base handler and is read as seconds. The LockingRequisition
		// is taken from the current context, so that context object has to be present.
		lockingReq.aquireLock(LOCK_NAMESPACE, reference.getProcessIdentifier(), new Duration(lockTimeout, TimeUnit.SECOND),
				true, false);
	}

	// number of processes held in memory
	protected int internalGetActiveProcesses() {
		return volatileProcessMap.size();
	}	

	@Override
	public int getActiveProcessesCount(Reference<ProcessModell> processModell) throws EpiBaseException {
      int count = 0;
      for (Map.Entry<String, ProcessInstance> entry : volatileProcessMap.entrySet()) {
          // Counts attached instances of the model; images are not counted.
          if (entry.getValue().getProcessModell().equals(processModell)) {
              count++;
          }
      }
      return count;
	}

	@Override
	public void onActivate(ProcessEngine processEngine, DeploymentManager deploymentManager,
	    ProcessModell processModell) throws EpiBaseException {
	}

	@Override
	public void onDeActivate(ProcessEngine processEngine, DeploymentManager deploymentManager,
		ProcessModell processModell) throws EpiBaseException {
	}

	public byte[] makeSnapshot(ProcessInstance instance) throws TechnicalException {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Writes the whole instance graph with Java serialization. Any failure, including a
			// member that cannot be serialized, is wrapped in a TechnicalException.
			ObjectOutputStream oOut = new ObjectOutputStream(out);
			oOut.writeObject(instance);
			oOut.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new TechnicalException(e, true);
		}
	}

	public ProcessInstance convertFromBinary(byte[] snapshot) throws TechnicalException {
		ByteArrayInputStream bIn = null;
		ObjectInputStream oIn = null;
		try {
			bIn = new ByteArrayInputStream(snapshot);
			oIn = new ObjectInputStream(bIn);
			// Rebuilds an instance from bytes produced by makeSnapshot. Closing the object stream
			// in finally also closes the byte stream it wraps.
			return (ProcessInstance) oIn.readObject();
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_processinstance"), e, false);
		} finally {
			ResourceHelper.close(oIn);
		}
	}

	@Override
	public void onProcessSave(ProcessInstance processInstance, boolean firstTime) throws EpiBaseException {
		
		// The first save stores no image here. For instances attached through attachToMemory, the
		// image was already taken at attach time.
		if (firstTime) {
			return;
		}
		// Only instances in the live map get their image refreshed; saves of unknown identifiers
		// change nothing.
		if (volatileProcessMap.containsKey(processInstance.getProcessIdentifier())) {
			
			ProcessInstance imageBefore = null;
            imageBefore = (ProcessInstance) processImageMap.get(processInstance.getProcessIdentifier());

			// Each later save refreshes the rollback image. Rollback restores the previous image,
			// or removes the image if none was stored.
			processImageMap.put(processInstance.getProcessIdentifier(), processInstance.makeDeepCopy());
			
			final ProcessInstance imageBeforeFinal = imageBefore;
			RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
				@Override
				public void rollback() {
					if (imageBeforeFinal == null) {
						processImageMap.remove(processInstance.getProcessIdentifier());
					} else {
						processImageMap.put(processInstance.getProcessIdentifier(), imageBeforeFinal);
					}
				}
			});			
		}
	}

	@Override
	public void freeProcessInformationForRestart(String processIdentifier) throws EpiBaseException{
		// nothing to do
	}
	
	@Override
	public void invalidate(String processIndentifier) {
		// only persistent handler need to be invalidated
		
	}
}
