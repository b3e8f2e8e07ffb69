// Plain stand-in for the MSA OAID SDK (com.bun.miitmdid.*): the listener that receives the device
// identifiers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
  void onSupport(IdSupplier supplier);
}
