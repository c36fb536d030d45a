// Stand-in for the speech SDK's recording event enum (com.ixnotec.speechanywhere.internal.core.RecordEventType,
// part of the vendor's native core, which is not bundled). Only the value the bundled code names is here.
package com.ixnotec.speechanywhere.internal.core;

/**
 * Why recording is toggled; the JS bridge only logs it.
 */
public enum RecordEventType {
    StartRecordingViaGui
}
