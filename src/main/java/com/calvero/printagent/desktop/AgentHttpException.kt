package com.calvero.printagent.desktop

import java.io.IOException

/** A non-2xx answer from the POS server; [code] is the HTTP status. */
class AgentHttpException(val code: Int) : IOException("HTTP $code")
