package bradavik.common.instruction;

import bradavik.common.app.IAppServices;
import bradavik.common.lc.LCResult;
import bradavik.common.repository.IRepository;

/**
 * Builds, evaluates and validates instructions from a location corrector result.
 */
public interface IInstructionBuilder
{
	public abstract int buildInstruction(LCResult lcResult, Instruction prevInstruction, Instruction instruction, boolean forceRecalculate,
											boolean isFirstInstruction, int distToDest, boolean isSelfGuidedTrailer);

	public abstract int[] evaluateAction(Action action, LCResult lcResult, int distance, boolean forceEvaluate);

	/**
	 * The LCResult argument is named fonManager; it is the same result type used by the other
	 * methods.
	 */
	public abstract void checkNextSoundActions(Instruction instruction, Action actionToPlay, LCResult fonManager, int distToDest, boolean isFirstAction);

	public abstract boolean isInstructionValid(LCResult lcResult, Instruction instruction);

	public abstract void init(IRepository repository, boolean isDamyEnabled, String navirgulDir, IAppServices appServices, int javaTZinSeconds);
}
