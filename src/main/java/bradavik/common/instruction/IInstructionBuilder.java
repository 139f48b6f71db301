/*
 * Contract for the component that fills Instruction objects from a location-corrector result and
 * decides which of their actions are due. init receives the repository, a language code, app
 * services and a sound-timing value.
 */
package bradavik.common.instruction;

import bradavik.common.app.IAppServices;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;

public interface IInstructionBuilder
{
	/**
	 * Fills instruction, with prevInstruction as context, using metric or other units, composite
	 * junctions allowed or not, and actions filtered by actionMask; returns an int.
	 */
	public abstract int buildInstruction(LCResult lcResult, Instruction prevInstruction, Instruction instruction, boolean isMetric,
											boolean allowComposite, int actionMask, boolean pedestrian);

	public abstract int[] evaluateAction(Action action, LCResult lcResult, int speed, boolean isPedestrian);

	public abstract void checkNextSoundActions(Instruction instruction, Action actionToPlay, LCResult lcResult, int speed, boolean isPedestrian);

	public abstract boolean isInstructionValid(LCResult lcResult, Instruction instruction);

	public abstract void init(IRepository repository, boolean useRollingRoute, String langCode, IAppServices appServices, int soundTimingZeroLine);
}
