package emds.epi.impl.processengine.core.monitor;

import emds.epi.decl.server.processengine.monitor.data.ProcessVariables;

import java.util.Comparator;

/**
 * Comparator ordering process variables by key; a missing key sorts as an empty string.
 */
class ProcessVariableComparator implements Comparator<ProcessVariables>
   {
   @Override
   public int compare(ProcessVariables first, ProcessVariables second)
      {
      String firstKey = first.getKey();
      String secondKey = second.getKey();
      
      // Treating a null key as empty makes it sort before every non-empty key and equal to an
      // empty one.
      if (firstKey == null) firstKey = "";
      
      if (secondKey == null) secondKey = "";
      
      return firstKey.compareTo(secondKey);
      }
   }
