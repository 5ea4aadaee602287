/*
 * Transports a model may support; these gate the USB and LAN tests.
 */
package com.calvero.printagent.desktop

enum class PrinterConnection { BLUETOOTH, USB, LAN, SERIAL }
