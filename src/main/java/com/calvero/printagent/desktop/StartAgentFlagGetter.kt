/*
 * Exposes an AtomicBoolean's live value as a function that returns a Boolean.
 */
package com.calvero.printagent.desktop

import java.util.concurrent.atomic.AtomicBoolean

internal class StartAgentFlagGetter(flag: AtomicBoolean) : () -> Boolean by flag::get
