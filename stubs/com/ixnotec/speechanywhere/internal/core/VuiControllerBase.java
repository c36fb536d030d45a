// Stand-in for the speech SDK's VUI controller base class (com.ixnotec.speechanywhere.internal.core.
// VuiControllerBase, part of the vendor's native core, which is not bundled): the correction popup hands it the
// chosen item.
package com.ixnotec.speechanywhere.internal.core;

/**
 * Receives the id of the correction item the user chose ("" for the default choice).
 */
public abstract class VuiControllerBase {
    public abstract void choose(String id);
}
