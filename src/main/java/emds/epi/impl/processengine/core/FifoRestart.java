/*
 * Public class with no members.
 */
package emds.epi.impl.processengine.core;

public class FifoRestart
{
}
