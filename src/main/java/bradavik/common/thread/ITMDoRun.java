/*
 * Callback that receives an ID and reference data when a TMRunnable runs.
 */
package bradavik.common.thread;

public interface ITMDoRun {
    void doRun(int aID, Object aRefData);
}
