package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.google.gson.JsonObject;

/**
 * Provides helper methods to easily log checkpoints from IonApp lib services.
 */
public final class IonAuthnCheckpointLogger extends CheckpointLogger {
	
	private static final String TAG = IonAuthnCheckpointLogger.class.getSimpleName();
	
	public static final String UNKNOWN_EVENT_NAME = "UNKNOWN_EVENT_NAME";
	
	public static final String USER_ID = "UserId";
	public static final String TENANT_ID = "TenantId";
	public static final String DEVICE_ID = "DeviceId";

	public static final String SESSION_ID = "SessionId";
	
	/**
	 * Creates a Json object with the meta data provided and the time stamp
	 * @param checkpoint checkpoint to build
	 * @param context the context we're in
	 * @return the new checkpoint json
	 */
	private static JsonObject buildCheckpoint(Checkpoint checkpoint,
			Context context, String userId) {
		// A null userId falls back to the session user's name, or "" with no user. Tenant, device
		// and session IDs default to "" too, so all four keys are always present.
		JsonObject json = CheckpointLogger.buildCheckpoint(checkpoint, context);
		
		//Add the user ID
		if (userId == null) {
			User user = IonAuthnSessionUtils.getUser();
			userId = user != null ? user.getUsername() : "";
		}
		
		json.addProperty(IonAuthnCheckpointLogger.USER_ID, userId);
		
		String tenantId = "";
		String deviceId = "";
		
		//Add tenant and device ID
		ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
		if (tenant != null) {
			// The device ID is the certificate serial number for the tenant's prod flag and
			// region.
			deviceId = CertUtil.getCertificateSerialNumber(
					tenant.prod, tenant.regionId);
			tenantId = tenant.tenantId;
		}
		
		json.addProperty(IonAuthnCheckpointLogger.TENANT_ID, tenantId);
		json.addProperty(IonAuthnCheckpointLogger.DEVICE_ID, deviceId);
		
		//Add session ID
		String sessionId = IonSecurityRequestHelper.getSessionId();
		json.addProperty(IonAuthnCheckpointLogger.SESSION_ID, 
				sessionId != null ? sessionId : "");
		
		return json;
	}
	
	/**
	 * The short overloads leave sub-event and metadata null.
	 */
	public static void logEvent(Context context, String eventName) {
		Checkpoint checkpoint = new Checkpoint(eventName, (String) null, (String) null);
		logEvent(context, checkpoint);
	}
	
	public static void logEvent(Context context, String eventName, 
			String subEventName) {
		Checkpoint checkpoint = new Checkpoint(eventName, subEventName, (String) null);
		logEvent(context, checkpoint);
	}
	
	public static void logEvent(Context context, String eventName, 
			JsonObject metadata) {
		Checkpoint checkpoint = new Checkpoint(eventName, null, metadata);
		logEvent(context, checkpoint);
	}
	
	/**
	 * Provide helper method to queue the the create event and start the 
	 * CheckpointService
	 * @param context the context
	 * @param checkpoint the checkpoint to log
	 * @param username the user name
	 */
	public static void logEvent(Context context, Checkpoint checkpoint,
			String username) {
		// A null context falls back to the application instance.
		if (context == null) {
			context = IonApplication.getInstance();
		}
		
		//Create a new checkpoint if this one hasn't been setup yet
		Checkpoint fullCheckpoint = checkpoint;
		// A null or empty event name becomes UNKNOWN_EVENT_NAME, keeping sub-event and metadata.
		// The caller's checkpoint is left as it is.
		if (TextUtils.isEmpty(checkpoint.getEventName())) {
			fullCheckpoint = new Checkpoint(
					IonAuthnCheckpointLogger.UNKNOWN_EVENT_NAME,
					checkpoint.getSubEventName(),
					checkpoint.getMetadata());
		}
		//Create our service intent
		Intent intent = new Intent(CheckpointService.CHECKPOINT_INTENT);
		// Limits the intent to this app's own package.
		intent.setPackage(context.getPackageName());
		
		JsonObject checkpointJson = buildCheckpoint(fullCheckpoint, context, 
				username);
		// The checkpoint is queued before the service start, so a failed start below still leaves
		// it queued.
		CheckpointService.addCheckpoint(checkpointJson);
		try {
			context.startService(intent);
		} catch (IllegalStateException e) {
			Logger.d(TAG, "Service start failed, however the "
					+ "checkpoints are queued.");
		}
	}
	
	/*
	 * Provide helper method to queue the the create event and start 
	 * the CheckpointService
	 */
	public static void logEvent(Context context, Checkpoint checkpoint) {
		// A null username makes buildCheckpoint use the session user.
		logEvent(context, checkpoint, null);
	}
}
