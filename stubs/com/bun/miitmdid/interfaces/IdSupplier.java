// Plain stand-in for the MSA OAID SDK (com.bun.miitmdid.*): the device identifiers handed to
// IIdentifierListener.onSupport; a run supplies its own implementation.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
  boolean isSupported();

  String getOAID();
}
