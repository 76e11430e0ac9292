package emds.epi.impl.processengine.execute;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.JarFile;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.Activity;
import emds.epi.decl.modell.process.FlowObject;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.modell.process.ScriptLoop;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.expression.PropertyAccessor;
import emds.epi.decl.server.expression.ScriptCompiler;
import emds.epi.decl.server.processengine.EventActionsProcess;
import emds.epi.decl.server.processengine.ProcessObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.impl.processengine.core.ProcessEventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;
import emds.util.type.TypeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This wrapper wraps a activity flow object and provides best effort loop support to any activity.
 * The activity will directly transition into itself if the loop condition matches the state of the proces
 * and the next activity when the loop is canceled.
 *
 */
public class LoopActivityHandler extends BaseProcessObject {
    /**
     * Token-internal flag that marks the loop as running between enter and the final check.
     */
    final static String INT_LOOP_IS_ACTIVE_FLAG = "_LOOP_IS_ACTIVE_";
    private final ProcessObject inner;
    private FlowObject flowObject;
    private Class<? extends PropertyAccessor> initScript;
    private Class<? extends PropertyAccessor> incrementScript;
    private ExpressionEvaluator checkExpression;
    private List<Parameter> processParameters;
    private boolean hasErrorLoopBack = true;

    public LoopActivityHandler(final ProcessObject inner) {
        this.inner = inner;
    }

    @Override
    public void configure(FlowObject flowObject) throws EpiBaseException {
        this.flowObject = flowObject;
        // The parameters are cloned, so changing the usage pattern does not alter the model's own
        // parameter list.
        this.processParameters = TypeHelper.cloneParameterList(this.flowObject.getProcessModell().getProperties());
        for (Parameter param : this.processParameters) {
            // Set usage pattern to in out to allow initialization and increment scripts
            // to modify parameters on process level
            param.setUsagePattern(Parameter.UsagePattern.IN_OUT);
        }
        // Both casts assume the flow object is an Activity whose loop is a ScriptLoop, otherwise
        // ClassCastException is thrown.
        prepareLoop(flowObject.getProcessModell(), ((Activity) this.flowObject).getLoop(), this.flowObject.getNamespaceContext());
    }

    /**
     * This helper method will compile calculation scripts.
     * 
     * @param script
     *            The script that shall be compiled
     * @param importDecl
     *            Optional import declaration
     * @param archive
     *            Optional archive reference
     * @return Compiled class containing the script in the <i>execute</i> method of the result.
     * @throws EpiBaseException
     *             On any error during compilation.
     */
    private Class<? extends PropertyAccessor> compileScript(final String script, List<Parameter> parameter, final String importDecl, final Reference<JarFile> archive) throws EpiBaseException {
        ScriptCompiler<PropertyAccessor> compiler = new ScriptCompiler<PropertyAccessor>(this.flowObject.getProcessModell(), archive, importDecl, parameter, PropertyAccessor.class, script, PropertyTypes.defaultImports());
        return compiler.compile();
    }

    public void prepareLoop(final ProcessModell processModell, final ScriptLoop scriptLoop, final List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {
        this.initScript = compileScript(scriptLoop.getInitExpression(), this.processParameters, scriptLoop.getImportStatement(), scriptLoop.getJarFile());
        this.incrementScript = compileScript(scriptLoop.getIncrementExpression(), this.processParameters, scriptLoop.getImportStatement(), scriptLoop.getJarFile());
        // Create expression evaluator
        ExpressionEvaluatorService expressionService = ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
        ExpressionFactory expressionFactory = expressionService.getExpressionFactory("Java");
        this.checkExpression = expressionFactory.compileExpression(processModell, scriptLoop.getCheckExpression(), this.processParameters, SimpleTypes.BOOLEAN, namespaceContext);
    }

    @Override
    public void activate() throws EpiBaseException {
        this.inner.activate();
        // Check if there is a loop back connection from the error path of this activity
        // We need to check this in order to correctly reset the loop active parameter
        int counter = 250;
        if (hasTransition(ProcessSignal.ERROR.getOutgoingEdge())) {
            ProcessObject follower = getAnchestorNode(ProcessSignal.ERROR.getOutgoingEdge());
            // Must follow the success path until we find a loop hit to this activity on the error path
            while (follower != null && follower != this && counter > 0) {
                follower = follower.getAnchestorNode(ProcessSignal.SUCCESS.getOutgoingEdge());
                counter--;
            }
            // The flag is reset on error only when the error edge leads back to this activity
            // within the step bound. Otherwise the loop would stay flagged active.
            if (follower == null || follower != this) {
                // Error branch is not a loop back - so we better set this internal
                // variable when we leave on the regular path
                this.hasErrorLoopBack = false;
            }
        }
    }

    @Override
    public void deActivate() throws EpiBaseException {
        this.inner.deActivate();
    }

    @Override
    public FlowObject getFlowObject() {
        return this.flowObject;
    }

    @Override
    public void unInstall() throws EpiBaseException {
        this.inner.unInstall();
    }

    /**
     * Checks if the associated internal loop is active.
     * 
     * @param token
     *            The token to check.
     * @return <code>true</code> if the loop is still running, <code>false</code> if the loop has finished or is not active at all.
     */
    private boolean isLoopActive(final ProcessToken token) {
        Boolean boolVal = (Boolean) token.getInternalVariable(INT_LOOP_IS_ACTIVE_FLAG);
        if (boolVal ==null) {
            return false;
        }
        else {
            return boolVal.booleanValue();
        }
    }

    /**
     * Executes the initialization or increment script and copies the result back to the process token.
     * 
     * @param token
     *            The token to execute against.
     * @param accessor
     *            The accessor to use.
     * @throws EpiBaseException
     *             e.g. For any error during execution.
     */
    private void executeScript(final ProcessToken token, final Class<? extends PropertyAccessor> accessor) throws EpiBaseException {
        // Set up
        PropertyAccessor scriptExec;
        try {
            scriptExec = accessor.newInstance();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_execute_script"), e, true);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        scriptExec.configure(this.flowObject.getProcessModell(), this.flowObject.getUniqueName(), this.processParameters, null, false, this.flowObject.getNamespaceContext());
        // Script inputs come from the token properties, and outputs are collected into result for
        // write-back.
        scriptExec.onEnterScript(accessor, token.getProperties());
        scriptExec.execute();
        scriptExec.onLeaveScript(accessor, result);
        // Copy changed values to the process token
        for (  Map.Entry<String, Object> entry : result.entrySet()) {
            // Values are compared by reference, so equal but distinct objects are still written
            // back.
            if (token.getVariable(entry.getKey()) != entry.getValue()) {
                token.setVariable(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void onEnterActivity(final ProcessToken token) throws EpiBaseException {
        ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_ENTER_ACTIVITY, token, this.inner.getFlowObject().getID(), null, "Entering loop");
        // We should notice the contained activity when a loop is active
        // This will indicate the contained activity that it should not show a
        // process token in the monitoring database
        // We indicate the currently active loop with an internal variable
        token.setInternalVariable(INT_LOOP_IS_ACTIVE_FLAG, true);
    }

    @Override
    public void onLeaveActivity(final ProcessToken token, final String transition) throws EpiBaseException {
        // We are only allow to add the contained activity to the monitoring
        // database when the loop has finished, indicated by the INT_LOOP_IS_ACTIVE_FLAG
        if (!isLoopActive(token)) {
            ProcessEventHelper.publishProcessTokenEvent(EventType.INFO, EventSource.PROCESS_ENGINE, EventActionsProcess.ON_LEAVE_ACTIVITY, token, this.inner.getFlowObject().getID(), null, "Leaving loop");
        }
    }

    @Override
    public void enter(final ProcessToken token) throws EpiBaseException {
        if (!isLoopActive(token)) {
            // On first time execution we execute the initialization script
            executeScript(token, this.initScript);
            // Set before onEnterActivity, which sets it again. The init script therefore runs only
            // once per loop pass until a check fails.
            token.setInternalVariable(INT_LOOP_IS_ACTIVE_FLAG, true);
            // Notice that we also call the on enter event
            // Since otherwise an external check on token state will indicate
            // it is in a entered state without ever telling the monitoring the same
            onEnterActivity(token);
        }
        execute(token);
    }

    @Override
    public void execute(final ProcessToken token) throws EpiBaseException {
        // Now check the loop condition
        Boolean result = (Boolean) this.checkExpression.evaluateExpression(token);
        // A null or false check result ends the loop.
        if ((result != null && result.booleanValue()) == true) {
            // Condition holds true so we continue with the inner activity
            this.inner.enter(token);
        } else {
            // The work is done. We just execute the on leave activity event
            // depending on the setting either the internal flag has been set and
            // the event should have been handled or the event handling should be triggered
            // manually
            token.setInternalVariable(INT_LOOP_IS_ACTIVE_FLAG, false);
            // Continue on success
            super.leave(token, ProcessSignal.SUCCESS.getOutgoingEdge());
        }
    }

    @Override
    public void leave(final ProcessToken token, final String transition) throws EpiBaseException {
        // This  is a only used upon callback from the contained activity.
        // However this must be handled special if the activity is not yet initialized
        // as the loop construct does not execute the enter activity. That means it is
        // not called and calling the contained leave event would result into an internal
        // error. This could occur if the loop body activity is a subprocess node and
        // the subprocess node tries to set the terminate event on the subprocess. This
        // results into an immediate leave upon subprocess on enter.
        if (!isLoopActive(token)) {
            // Reached when the inner activity leaves before the loop was started, for example a
            // subprocess that terminates on enter. The loop then exits on success.
            super.leave(token, ProcessSignal.SUCCESS.getOutgoingEdge());
        }
        else {
            // A successful body iteration runs increment and then check. Any other transition
            // leaves the loop on that edge.
            if (DEFAULT_TRANSITION.equals(transition)) {
                //Success
                this.inner.onLeaveActivity(token, transition);
                // Execute increment script
                executeScript(token, this.incrementScript);
                // Execute loop check again
                execute(token);
            } else {
                // Standard error leave
                if (!this.hasErrorLoopBack) {
                    // If the error path does not loop back, the loop is reset so that re-entry
                    // runs the init script again.
                    token.setInternalVariable(INT_LOOP_IS_ACTIVE_FLAG, false);
                } else {
                    // Execute increment script
                    executeScript(token, this.incrementScript);
                }
                this.inner.onLeaveActivity(token, transition);
                super.leave(token, transition);
            }
        }
    }
}
