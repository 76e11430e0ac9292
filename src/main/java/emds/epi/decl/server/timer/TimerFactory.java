package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The timer service of the server ("TimerService"): holds the timings registered by name, which
 * may be paused and resumed, and the timer services for each quality of service.
 */
public interface TimerFactory {

	/**
	 * One service per quality of service, so persistent and volatile jobs stay apart.
	 */
	public TimerService lookupService(QualityOfService qualityOfService) throws EpiBaseException;


	/**
	 * Registers the timing under the identifier of its description; a timing registered before
	 * under that identifier is replaced.
	 */
	public void registerTiming(TimingDesc description, Timing timing) throws EpiBaseException;


	public void removeTiming(QName identifier) throws EpiBaseException;


	/**
	 * Stops the timing from firing until it is resumed.
	 */
	public void pauseTiming(QName identifier) throws EpiBaseException;


	/**
	 * Lets a paused timing fire again.
	 */
	public void resumeTiming(QName identifier) throws EpiBaseException;


	/**
	 * Returns the descriptions of all registered timings.
	 */
	public List<TimingDesc> getTimingDescriptions() throws EpiBaseException;


	/**
	 * Returns the timing registered under the identifier, or null.
	 */
	public Timing getTiming(QName identifier) throws EpiBaseException;


	/**
	 * True between pauseTiming and resumeTiming of the identifier.
	 */
	public boolean isPaused(QName identifier) throws EpiBaseException;
}
