package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Stamps user, tenant, device, region and session IDs into error reports, and hands reports to
 * ReportingService.
 */
@Instrumented
public class IonAuthnRemoteErrorLog extends RemoteErrorLog {

	private static final String TAG = IonAuthnRemoteErrorLog.class.getSimpleName();
	
	private final Gson gson;

	/**
	 * Instantiates a new ion authn remote error log.
	 */
	public IonAuthnRemoteErrorLog() {
		super();
		// This Gson is used only to serialize reports for archiving.
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		builder.disableHtmlEscaping();
		this.gson = builder.create();
	}
	
	/* (non-Javadoc)
	 * @see com.ixravio.ion.operations.RemoteErrorLog#createReport(android.
	 * content.Context, java.lang.String, java.lang.Thread, java.lang.Throwable,
	 * boolean)
	 */
	@Override
	public JsonArray createReport(final Context context, final String packageName, 
			final Thread thread, final Throwable t, final boolean isCrash) {
		Logger.i(IonAuthnRemoteErrorLog.TAG, "createReport");
		
		JsonArray reports = super.createReport(
				context, packageName, thread, t, isCrash);
		
		//get the first error log and edit it to send IDs modifications
		JsonObject generalValues = 
				reports.get(0).getAsJsonArray().get(0).getAsJsonObject();
		
		//Add the user ID
		User user = IonAuthnSessionUtils.getUser();
		// Each ID falls back to "" when there is no user, tenant or session. The IDs go into a
		// single object inside the report returned by the superclass.
		String userId = user != null ? user.getUsername() : "";
		generalValues.addProperty(IonAuthnCheckpointLogger.USER_ID, userId);
		
		String tenantId = "";
		String deviceId = "";
		String regionId = "";
		
		//Add tenant and device ID
		ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
		if (tenant != null) {
			tenantId = tenant.tenantId;
			deviceId = CertUtil.getCertificateSerialNumber(
					tenant.prod, tenant.regionId);
			regionId = tenant.regionId;
		}
		generalValues.addProperty(IonAuthnCheckpointLogger.TENANT_ID, tenantId);
		generalValues.addProperty(IonAuthnCheckpointLogger.DEVICE_ID, deviceId);
		generalValues.addProperty("RegionId", regionId);
		
		String sessionId = IonSecurityRequestHelper.getSessionId();
		generalValues.addProperty(IonAuthnCheckpointLogger.SESSION_ID, 
				sessionId != null ? sessionId : "");

		
		return reports;
	
	}
	
	/* (non-Javadoc)
	 * @see com.ixravio.ion.operations.RemoteErrorLog#reportData(android.content.Context, com.google.gson.JsonArray)
	 */
	@Override
	public void reportData(final Context context, final JsonArray reportData) {
		Logger.i(IonAuthnRemoteErrorLog.TAG, "reportData start");
		
		//Notify the reporting service since we're done logging
		Intent intent = new Intent(ReportingService.REPORT_INTENT);
		
		//If the report has content send it on
		if (reportData != null && reportData.size() != 0) {
			// A null or empty report is not archived, but the service is still started below.
			ReportingService.archiveReport(context, this.gson.toJson(reportData));
		}
		
		String baseUrl = IonApplication.getInstance().getBaseUrl();
		String sessionId = IonSecurityRequestHelper.getSessionId();
		
		// The extra is the base URL, ';', then the session ID. A null session ID becomes the text
		// "null".
		intent.putExtra(ReportingService.SESSION_EXTRA,
				baseUrl + ';' + sessionId);
		intent.setPackage(context.getPackageName());
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			//Starting the service can fail while the app is in the
			//background; the report has already been archived above,
			//so the failure is only logged here.
			Logger.d(IonAuthnRemoteErrorLog.TAG, 
					"Reporting service called from backgrounded app.");
		}

		Logger.i(IonAuthnRemoteErrorLog.TAG, "reportData finish");

	}
	
	
	

}
