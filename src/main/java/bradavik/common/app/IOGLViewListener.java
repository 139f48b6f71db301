/*
 * Callback with no arguments, passed to IOGLMap.initView, that signals the renderer is ready.
 */
package bradavik.common.app;

public interface IOGLViewListener {
	public void rendererIsReady();
}
