/*
 * Empty abstract base type that declares no fields or methods of its own.
 */
package com.telsara.app.ui;

public abstract class AbstractUiStateBase {}
