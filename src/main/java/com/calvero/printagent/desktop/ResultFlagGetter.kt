/*
 * Wraps an AtomicBoolean so that each call returns its current value.
 */
package com.calvero.printagent.desktop

import java.util.concurrent.atomic.AtomicBoolean

internal class ResultFlagGetter(flag: AtomicBoolean) : () -> Boolean by flag::get
