/*
 * Maps a model trigger to the handler that runs it and to the process signal its event fires.
 * createHandler picks the per-instance handler by trigger type and splits signal and message
 * triggers into throwing and catching handlers. createStaticHandler covers signal, timer, message
 * and human triggers. Both return null for any other trigger type.
 */
package emds.epi.impl.processengine.execute;

import emds.epi.decl.modell.process.ErrorResult;
import emds.epi.decl.modell.process.ErrorTrigger;
import emds.epi.decl.modell.process.Event;
import emds.epi.decl.modell.process.HumanTrigger;
import emds.epi.decl.modell.process.LogTrigger;
import emds.epi.decl.modell.process.ManualRecoveryTrigger;
import emds.epi.decl.modell.process.MessageTrigger;
import emds.epi.decl.modell.process.SignalTrigger;
import emds.epi.decl.modell.process.TimerTrigger;
import emds.epi.decl.modell.process.Trigger;
import emds.epi.decl.server.processengine.InstanceTriggerHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.StaticTriggerHandler;

public class TriggerFactory {
  
 
  /**
   * The type tests run in order, so a trigger matching several of these types gets the handler for
   * the first match.
   */
  public static InstanceTriggerHandler createHandler(Trigger trigger){
    if (trigger instanceof SignalTrigger){
      if(trigger.isThrowingEvent()){
        return  new TriggerThrowHandler();
      }else{
        return new TriggerCatchHandler();
      }
    }
    else if (trigger instanceof ErrorResult){
    	return new TriggerErrorHandler();
    }
    else if (trigger instanceof TimerTrigger){
    	return new TriggerTimerHandler();
    }
    else if (trigger instanceof ErrorTrigger){
    	return new TriggerIntermediateErrorHandler();
    }
    else if (trigger instanceof ManualRecoveryTrigger){
      return new TriggerManualRecoveryHandler();
    }
    
    else if (trigger instanceof MessageTrigger){
      if(trigger.isThrowingEvent()){
        return  new TriggerThrowIntermediateMessage();
      }else{
        return new TriggerCatchIntermediateMessage();
      }
    }
    else if(trigger instanceof LogTrigger){
      return new TriggerLogHandler();
    }
    else{
      return null;
    }
  }
  
  public static StaticTriggerHandler createStaticHandler(Trigger trigger){
    if(trigger instanceof SignalTrigger){
      return new SignalStaticTriggerHandler();
    }
    else if(trigger instanceof TimerTrigger){
      return new TimerStaticTriggerHandler();
    }
    else if(trigger instanceof MessageTrigger){
      return new MessageStaticTriggerHandler();
    }
    else if(trigger instanceof HumanTrigger){
      return new HumanStaticTriggerHandler();
    }else{
      return null;
    }
  }
  
  /**
   * Error results and error triggers give an ERROR signal without the event id. Timers give TIMER
   * and every other trigger SUCESS, both carrying the event id as a string; for example, event id
   * 12 becomes "12".
   */
  public static ProcessSignal getTriggerSignal(Trigger trigger, Event event){
  	ProcessSignal processSignal = null;
  	
  	if (trigger instanceof ErrorResult){
  		processSignal = new ProcessSignal(ProcessSignalType.ERROR);
  	}
  	else if (trigger instanceof ErrorTrigger){
  		processSignal = new ProcessSignal(ProcessSignalType.ERROR);
  	}
    else if (trigger instanceof TimerTrigger){
      processSignal = new ProcessSignal(ProcessSignalType.TIMER, ""+event.getID());
    }
  	else
  		processSignal = new ProcessSignal(ProcessSignalType.SUCESS, ""+event.getID());

  	return processSignal;
  }



}
