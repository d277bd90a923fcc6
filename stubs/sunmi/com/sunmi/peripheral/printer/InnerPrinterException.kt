// Stand-in for the Sunmi printer library (the built-in printer service of Sunmi devices), which
// no package registry serves. Only the members SunmiDrucker calls; see README, "stubs/".
package com.sunmi.peripheral.printer

/** Der Druckdienst liess sich nicht binden. */
class InnerPrinterException(nachricht: String) : Exception(nachricht)
