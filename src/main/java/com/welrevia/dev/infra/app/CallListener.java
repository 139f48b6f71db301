/*
 * Declares no methods; an instance is passed to the platform's setCallListener.
 */
package com.welrevia.dev.infra.app;

public interface CallListener {
}
