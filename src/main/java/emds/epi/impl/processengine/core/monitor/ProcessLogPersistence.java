package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.ProcessTokenEventLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The class deals with the feature - which sets process logging threads, which are used for writing data to database.
 */
public class ProcessLogPersistence
   {
   
   /* the parameter defines the maximal time (msec) a bucket may wait before it is flushed */
   static final String PARAM_LOG_QUEUE_TIME = "ProcessEngine.process.log.queue.time";
   
   static final String PARAM_LOG_BACKLOG = "ProcessEngine.process.log.backlog";
   
   static final String PARAM_LOG_THRESHOLD = "ProcessEngine.process.log.threshold";
   
   static final String PARAM_LOG_THREADS = "ProcessEngine.process.log.threads";
   
   private LinkedBlockingQueue<ProcessLogBucket> blockingQueue = new LinkedBlockingQueue<ProcessLogBucket>();
   
   private ReentrantLock reentrantLock = new ReentrantLock();
   
   /**
    * The open bucket is static, so every instance shares it, yet each guards it with its own lock
    * and flushes it against its own threshold.
    */
   private static ProcessLogBucket currentBucket;
   
   private int logThreads = 0;
   
   /* defines how many entries should trigger the staring of the flush process) */
   private long queueThreshold = 250;
   
   /* defines the maximal time (msec) until flushing procedure should be initiated) */
   private long maxQueueTime = 2500;
   
   /* defines how many non processed buckets could exists in the queue - after this barrier new buckets are written synchronously */
   private long queueBacklog = 15;
   
   private ProcessEventWriter[] eventWriters = null;
   
   /**
    * Instantiates new ProcessLogPersistence object.
    */
   public ProcessLogPersistence()
      {
      
      }
   
   /**
    * Helper method to obtain all environment settings relevant for process logging.
    *
    * @throws EpiBaseException
    */
   public void configureLogPersistence() throws EpiBaseException
      {
      EnvironmentSettingsService environmentSettingService = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
            EnvironmentSettingsService.class);
      // The field defaults differ from these fallbacks (15 vs 150 backlog, 250 vs 500 threshold);
      // the field values hold only until this method runs.
      this.maxQueueTime = environmentSettingService.getLongParameterValueWithDefault(PARAM_LOG_QUEUE_TIME, 2500);
      this.queueBacklog = environmentSettingService.getLongParameterValueWithDefault(PARAM_LOG_BACKLOG, 150);
      this.queueThreshold = environmentSettingService.getLongParameterValueWithDefault(PARAM_LOG_THRESHOLD, 500);
      // Zero threads, the fallback, starts no writers and leaves eventWriters null, which the
      // shutdown methods treat as nothing to stop.
      this.logThreads = environmentSettingService.getIntParameterValueWithDefault(PARAM_LOG_THREADS, 0);
      
      // Writers are created only here, so calling this method again starts a further set and
      // replaces the array holding the earlier ones.
      if (this.logThreads > 0)
         {
         this.eventWriters = new ProcessEventWriter[this.logThreads]; // these writers will act like consumers in of Producer - Consumer pattern
         // and write buckets of entries to database
         for (int i = 0; i < this.eventWriters.length; i++)
            {
            this.eventWriters[i] = new ProcessEventWriter(this, this.blockingQueue);
            this.eventWriters[i].start();
            }
         }
      }
   
   /**
    * Helper method to determine whether process logging affected by changing some of settings.
    *
    * @param parameters - map with settings => values
    * @return true if process logging parameter was changed
    */
   public static boolean isProcessMonitoringAffected(Map<String, String> parameters)
      {
      // Only the presence of a key counts; a map carrying an unchanged value still reports an
      // effect.
      return parameters.containsKey(PARAM_LOG_QUEUE_TIME) || parameters.containsKey(PARAM_LOG_BACKLOG)
            || parameters.containsKey(PARAM_LOG_THRESHOLD) || parameters.containsKey(PARAM_LOG_THREADS);
      }
   
   /**
    * Helper method checks whether oldest message is older as user-defined parameter allows.<p>
    * if so - bucket pushed into blocking queue.
    */
   public void checkBucketOverTime()
      {
      this.reentrantLock.lock();
      try
         {
         if (currentBucket == null) return;
         
         // A bucket that stays under the threshold is still pushed once its age passes
         // maxQueueTime, so idle periods do not hold entries back indefinitely.
         if (currentBucket.isOverTime(this.maxQueueTime)) pushAndResetBucketToProcessingQueue();
         }
      finally
         {
         this.reentrantLock.unlock();
         }
      }
   
   /**
    * Method used for accumulating log entries in context member of RuntimeContext.
    *
    * @param logEntry - process engine  log entry
    * @throws EpiBaseException
    */
   public void addLogEntry(ProcessTokenEventLog logEntry) throws EpiBaseException
      {
      RuntimeContext context = RuntimeContext.obtainContext();
      ProcessLogContextMember member = null;
      // Entries are gathered per runtime context and only reach the shared bucket when the context
      // member hands them to flushEntries.
      if (context.containsContextObject(ProcessLogContextMember.NAME))
         {
         member = (ProcessLogContextMember)context.getContextObject(ProcessLogContextMember.NAME, ProcessLogContextMember.class);
         }
      else
         {
         member = new ProcessLogContextMember(this);
         context.addContextObject(ProcessLogContextMember.NAME, member);
         }
      
      member.add(logEntry);
      }
   
   /**
    * Method pushes accumulation of log entries into blocking queue, where it could be picked up by one of writers.
    *
    * @param logEntries
    */
   public void flushEntries(List<ProcessTokenEventLog> logEntries)
      {
      this.reentrantLock.lock();
      try
         {
         if (currentBucket == null) currentBucket = new ProcessLogBucket();

         currentBucket.addEntries(logEntries);
         
         // A bucket is pushed once it reaches the threshold; with the default of 500, a bucket
         // holding 480 entries that receives a batch of 30 is pushed with 510, since batches are
         // never split.
         if (currentBucket.size() >= this.queueThreshold) pushAndResetBucketToProcessingQueue();
         }
      finally
         {
         this.reentrantLock.unlock();
         }
      }
   
   /**
    * Shows whether asynchronous log processing possible.<p> The <code>queueBacklog</code> parameter shows, how many buckets of log entries
    * could be pushed into <code>blockingQueue</code> before this queue overflow occurs. When one of writers picks up and processes bucket, it
    * removes this bucket from <code>blockingQueue</code>
    *
    * @return true if asynchronous log processing possible.
    */
   public boolean isAsynchronousModePossible()
      {
      // Asynchronous writing needs at least one writer thread and fewer than queueBacklog buckets
      // waiting; with the default backlog of 150, the 150th waiting bucket makes this false.
      return this.logThreads != 0 && this.blockingQueue.size() < this.queueBacklog;
      }
   
   /**
    * This method does two things.
    * <p>
    * - pushes current bucket of accumulated entries into blocking queue &nbsp;&nbsp; - resets <code>currentBucket</code> only after pushing
    * was done (since all the time the lock is held)
    */
   private void pushAndResetBucketToProcessingQueue()
      {
      // The queue is unbounded, so add never blocks or fails here; the backlog limit is only
      // consulted through isAsynchronousModePossible.
      this.blockingQueue.add(currentBucket);
      // Clearing the reference makes the next flushEntries start a fresh bucket, so a pushed
      // bucket is never filled further while a writer holds it.
      currentBucket = null;
      }
   
   /**
    * This method marks for termination all writers.
    */
   public void terminateLogPersistence()
      {
      // Shutdown is only requested here; waitForShutdown is needed to observe that the threads
      // have actually ended.
      if (this.eventWriters == null) return;

      for (int i = 0; i < this.eventWriters.length; i++)
         this.eventWriters[i].shutdownThread();
      }
   
   /**
    * This method blocks until all writers threads finishes their operations or when the <code>delayTime</code> expires.
    *
    * @param delayTime - delay time in milliseconds
    * @return true if all writers running threads were finished
    */
   public boolean waitForShutdown(long delayTime)
      {
      if (this.eventWriters == null) return true;
      
      boolean isThreadAlive = true;
      // A delay of zero or less skips the loop and returns false, even when every writer has
      // already stopped.
      long timeOutForShutdown = java.lang.System.currentTimeMillis() + delayTime;

      // The loop polls without sleeping, so it keeps a core busy until all writers end or the
      // deadline passes.
      while (isThreadAlive && java.lang.System.currentTimeMillis() < timeOutForShutdown)
         {
         isThreadAlive = false;

         for (int i = 0; i < this.eventWriters.length; i++)
            {
            if (this.eventWriters[i].isAlive())
               {
               isThreadAlive = true;
               break;
               }
            }
         }

      return !isThreadAlive;
      }
   
   /**
    * Return true if asynchronous processing is enabled.
    *
    * @return return true if asynchronous processing is enabled
    */
   public boolean isAsyncEnabled()
      {
      return (this.logThreads != 0);
      }
   }
