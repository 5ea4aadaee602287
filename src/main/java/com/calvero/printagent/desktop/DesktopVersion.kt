package com.calvero.printagent.desktop

object DesktopVersion {
    const val value = "1.0.0"
}
