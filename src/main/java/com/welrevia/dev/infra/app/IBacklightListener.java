package com.welrevia.dev.infra.app;

/**
 * This interface notifies about backlight events.
 *
 */
public interface IBacklightListener {
}
