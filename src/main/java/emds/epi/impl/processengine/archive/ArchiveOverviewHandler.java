/*
 * Batches scenario state updates and writes them to the archive overview on one background thread.
 * Callers merge ScenarioStateInfo records under a shared lock into a map keyed by scenario
 * identifier. Every waitTime milliseconds the thread drains the map, writes each record through
 * MetaDataArchive.writeProcessOverview and bumps a sync counter after a fully successful pass.
 * waitForSynchronize polls that counter. A thread starts only once, so restartProcessing shuts
 * down the current instance and starts a new one.
 */
package emds.epi.impl.processengine.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ArchiveOverviewHandler extends Thread {
   //10 sec default
   private static final long DEFAULT_WAITTIME = 10000L;

   private Map<String, ScenarioStateInfo> pendingWrites = new HashMap<String, ScenarioStateInfo>();

   private transient boolean running = false;

   private ReentrantLock reentrantLock = new ReentrantLock();

   private MetaDataArchive metaData = null;
   private long syncCounter = 0;
   private long waitTime = DEFAULT_WAITTIME;
   private static ArchiveOverviewHandler instance = null;
   
   static final long SLEEP_TIME = 50; //50 millisecs
   static final long OVERALL_WAIT_TIME_MILLIS = 20000; //20 sek. wait

   private ArchiveOverviewHandler() {
   }

   public static ArchiveOverviewHandler getInstance() {
      if(instance == null){
         synchronized (ArchiveOverviewHandler.class) {
            if (instance == null) {
               instance = new ArchiveOverviewHandler();
            }
         }
      }
      return instance;
   }
   
   public void setWaitTime(long newTime){
      // Values up to 250 ms (five times SLEEP_TIME) are ignored: 200 keeps the current wait, 300
      // replaces it.
      if(newTime <= SLEEP_TIME * 5){
         // ignore too short wait times
         return;
      }
      this.waitTime = newTime;
   }

   public void initAndStart(MetaDataArchive metaData) {
      this.metaData = metaData;
      this.running = true;
      start();
   }

   public static void restartProcessing(MetaDataArchive metaData) {
      if (ArchiveOverviewHandler.instance != null) {
         instance.shutdown(false);
      }
      ArchiveOverviewHandler.getInstance().initAndStart(metaData);
   }

   /**
    * Caller must hold the lock; repeated updates for one scenario are mixed into a single pending
    * record.
    */
   private ScenarioStateInfo getOrCreate(String scenarioIdentifier) {
      if (!pendingWrites.containsKey(scenarioIdentifier)) {
         pendingWrites.put(scenarioIdentifier, new ScenarioStateInfo(scenarioIdentifier));
      }
      return pendingWrites.get(scenarioIdentifier);
   }

   public void updateArchiveOverview(ScenarioStateInfo scenarioInfo) {
      this.reentrantLock.lock();
      ScenarioStateInfo internalRecord = getOrCreate(scenarioInfo.getScenarioIdentifier());
      internalRecord.mixIn(scenarioInfo);
      this.reentrantLock.unlock();
   }

   public void updateArchiveOverview(List<ScenarioStateInfo> scenarioInfos) {

      this.reentrantLock.lock();
      for (ScenarioStateInfo scenarioInfo : scenarioInfos) {
         ScenarioStateInfo internalRecord = getOrCreate(scenarioInfo.getScenarioIdentifier());
         internalRecord.mixIn(scenarioInfo);
      }
      this.reentrantLock.unlock();
   }

   private void updatePendingRecords() {

      List<ScenarioStateInfo> toDoList = new ArrayList<ScenarioStateInfo>();

      // The map is swapped out under the lock so the slow writes do not block callers adding
      // updates.
      this.reentrantLock.lock();
      toDoList.addAll(pendingWrites.values());
      pendingWrites.clear();
      this.reentrantLock.unlock();

      if (toDoList.size() == 0) {
         return;
      }

      try {
         while (toDoList.size() > 0) {
            ScenarioStateInfo entry = toDoList.get(0);
            this.metaData.writeProcessOverview(entry);
            toDoList.remove(0);
         }
         this.reentrantLock.lock();
         this.syncCounter++;
         this.reentrantLock.unlock();
      } catch (Exception e) {
         // The list still holds the failed entry and every unwritten one, since entries are
         // removed only after a successful write. They are merged back with newer updates for the
         // next pass, and the counter does not advance.
         updateArchiveOverview(toDoList);
      }
   }

   @Override
   public void run() {
      while (this.running) {
         try {
            Thread.sleep(waitTime);
         } catch (InterruptedException e) {
         }
         // An interrupt from shutdown ends the sleep early and still leads to one more drain
         // before running is checked.
         updatePendingRecords();
      }
   }

   public void shutdown(boolean forceUpdate) {
      if (this.running) {
         this.running = false;
         interrupt();
         try {
            join();
         } catch (InterruptedException e) {
         }
         if (forceUpdate) {
            updatePendingRecords();
         }
      }
      instance = null;
   }

   public long getLastSyncPoint() {
      long result = 0;
      this.reentrantLock.lock();
      result = this.syncCounter;
      this.reentrantLock.unlock();
      return result;
   }

   public void waitForSynchronize(long referenceSyncPoint) {
      // Without a positive reference the current counter is used, so the caller waits for the next
      // completed pass. Polling runs every 50 ms for at most 20000 ms and returns at once if the
      // counter already differs from the reference.
      long lastValidSync = referenceSyncPoint > 0 ? referenceSyncPoint : getLastSyncPoint();

      long waitedTime = 0;
      
      while (lastValidSync == getLastSyncPoint() && waitedTime < OVERALL_WAIT_TIME_MILLIS) {
         try {
            Thread.sleep(SLEEP_TIME);
            waitedTime += SLEEP_TIME;
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   public void forceUpdate() {
      updatePendingRecords();
   }
}
