/*
 * Reads the wrapped AtomicBoolean's current value each time it is invoked.
 */
package com.calvero.printagent.desktop

import java.util.concurrent.atomic.AtomicBoolean

internal class StartAgentSecondFlagGetter(flag: AtomicBoolean) : () -> Boolean by flag::get
