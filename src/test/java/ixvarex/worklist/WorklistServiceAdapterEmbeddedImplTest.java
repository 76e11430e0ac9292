/*
 * Exercises the worklist through the WorklistScenario helpers. It deploys a scenario, inspects the
 * entry types and resource bundles created, attaches a handling permission and an escalation rule
 * to one type, redeploys a changed scenario, and undeploys it. Entry types are matched to the
 * scenario by a group id equal to the scenario id.
 */
package ixvarex.worklist;

import static ixvarex.worklist.WorklistScenario.deploy;
import static ixvarex.worklist.WorklistScenario.deployment;
import static ixvarex.worklist.WorklistScenario.scenario;
import static ixvarex.worklist.WorklistScenario.type;
import static ixvarex.worklist.WorklistScenario.worklist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * Deploying a scenario installs its human interactions as entry types with their resource
 * bundles; redeploying keeps the handling permissions and escalation rules of the types;
 * undeploying removes the types with them.
 */
public class WorklistServiceAdapterEmbeddedImplTest {

	@Test
	public void deploymentInstallsAndRemovesTheEntryTypes() throws Exception {
		deploy("worklist-types");
		// Four entry types are expected in the scenario's group, and the bundle of the form type
		// holds two resources.
		assertEquals(4, types("worklist-types"));
		ResourceBundle form = worklist().getResourceBundles().stream()
				.filter(bundle -> bundle.getName().equals(type("worklist-types", "form"))).findFirst().get();
		assertEquals(2, form.getResources().size());

		String approve = type("worklist-types", "approve");
		// The permission and the rule are attached before the redeploy so the test can check
		// afterwards that they survive it.
		worklist().addHandlingPermission(new HandlingPermission("worklist-types-anna", approve, "anna"));
		worklist().createEscalationRule(new EscalationRule("worklist-types-rule", "to the team lead"));
		worklist().registerEscalationRuleForWorklistType("worklist-types-rule", approve);
		// a parameter of a type the worklist does not know is shown as a string
		deployment().deploy(scenario("worklist-types").replace("Approve the order", "Approve").replace("<parameter name=\"customer\"",
				"<parameter name=\"amount\" type=\"long\" usage=\"INPUT\"/><parameter name=\"customer\"").getBytes(StandardCharsets.UTF_8));
		// The added parameter must appear in the entry type's text, which shows that the redeploy
		// updated the type definition.
		assertTrue(worklist().getEntryTypes().stream().anyMatch(type -> type.toString().contains("amount (String, shown)")));
		// The permission and the escalation rule attached before the redeploy are still on the
		// approve type.
		assertEquals("worklist-types-anna", worklist().obtainAllHandlingPermissions(approve).get(0).getIdentifier());
		assertEquals(List.of("worklist-types-rule"), worklist().obtainAllEscalationRules(approve));

		deployment().undeploy("worklist-types");
		// Undeploy leaves no types in the group and drops the permissions of the removed approve
		// type.
		assertEquals(0, types("worklist-types"));
		assertTrue(worklist().obtainAllHandlingPermissions(approve).isEmpty());
	}

	static long types(String id) throws Exception {
		// Only entry types whose group id equals the scenario id are counted, so types of other
		// deployed scenarios are left out.
		return worklist().getEntryTypes().stream().map(WorkListEntryType::getGroupID).filter(id::equals).count();
	}
}
