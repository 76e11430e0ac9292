/*
 * Holds the scenario, node id and cache key for one overview computation queued for the background
 * worker. equals compares all three fields, and hashCode combines all three.
 */
package emds.epi.impl.processengine.core.cluster;

import emds.epi.decl.modell.ScenarioInfo;

public class OverviewJob
{
    private ScenarioInfo scenario;
    private String nodeIdentifier;
    private String scenarioKey;

    public OverviewJob(String nodeIdentifier, ScenarioInfo scenario, String scenarioKey)
    {
        super();
        this.scenario = scenario;
        this.nodeIdentifier = nodeIdentifier;
        this.scenarioKey = scenarioKey;
    }

    @Override
    public boolean equals(Object arg0)
    {
        if (!(arg0 instanceof OverviewJob))
        {
            return false;
        }
        OverviewJob other = (OverviewJob)arg0;

        // Assumes all three fields are non-null; a null field in this object raises a
        // NullPointerException.
        return other.scenario.equals(scenario) && other.nodeIdentifier.equals(nodeIdentifier) && other.scenarioKey.equals(scenarioKey);
    }

    @Override
    public int hashCode()
    {
        // In Java, + binds tighter than <<, so this evaluates as scenario.hashCode() << (10 +
        // nodeIdentifier.hashCode()) << (5 + scenarioKey.hashCode()). Each shift distance uses
        // only its low five bits.
        return scenario.hashCode() << 10 + nodeIdentifier.hashCode() << 5 + scenarioKey.hashCode();
    }

    /**
     * @return the scenario
     */
    public ScenarioInfo getScenario()
    {
        return scenario;
    }
    /**
     * @return the nodeIdentifier
     */
    public String getNodeIdentifier()
    {
        return nodeIdentifier;
    }
    /**
     * @return the scenarioKey
     */
    public String getScenarioKey()
    {
        return scenarioKey;
    }
}
