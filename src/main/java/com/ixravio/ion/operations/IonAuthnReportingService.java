package com.ixravio.ion.operations;

/**
 * The error reporting service component of an IonAuthn app (declared in the manifest); IonAuthnApplication
 * enables or disables it from the debug settings.
 */
public class IonAuthnReportingService extends ReportingService {
}
