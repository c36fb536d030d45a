package com.ixravio.ion.operations;

/**
 * The checkpoint service component of an IonAuthn app (declared in the manifest); IonAuthnApplication enables or
 * disables it from the debug settings.
 */
public class IonAuthnCheckpointService extends CheckpointService {
}
