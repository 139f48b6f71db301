/*
 * Declares no methods; it is passed to getBBMProvider when getting an IBBMProvider.
 */
package com.welrevia.dev.infra.bbm;

public abstract interface IBBMCallback {
}
