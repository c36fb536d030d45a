package com.ixravio.ion.operations;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * A checkpoint is an event that should be logged. It must contain the name of the event, and may contain the name of a
 * sub event. A checkpoint may also contain metadata. A string for this metadata, or a {@link JsonObject} may be passed
 * in, but not both.
 */
public class Checkpoint {
    private final String eventName;
    private JsonObject metadataJson;
    private String metadata;
    /**
     * Wall-clock time at construction, which may be well before the checkpoint is queued.
     */
    private long dateTime = System.currentTimeMillis();
    private final String subEventName;
    /**
     * Read when the checkpoint is constructed; it is subtracted from elapsedRealtime, so it must
     * be on that clock.
     */
    private final long launchMarker = CheckpointService.APPLICATION_LAUNCH_TIME_MARKER;
    /**
     * The difference in milliseconds is converted to nanoseconds. For example, 1500 ms after the
     * marker gives 1,500,000,000.
     */
    private long offSet = TimeUnit.NANOSECONDS.convert(SystemClock.elapsedRealtime() - launchMarker, TimeUnit.MILLISECONDS);

    /**
     * Each constructor sets only one metadata form and leaves the other null.
     */
    public Checkpoint(final String eventName, final String subEventName, final String metadata) {
        this.eventName = eventName;
        this.subEventName = subEventName;
        this.metadata = metadata;

    }

    /**
     * Gets the dateTime of this checkpoint.
     */
    public long getDateTime() {
        return this.dateTime;
    }

    public String getEventName() {
        return this.eventName;
    }

    /**
     * Gets the metadata associated with the checkpoint as a JsonObject
     */
    public JsonObject getJsonMetadata() {
        return this.metadataJson;
    }

    /**
     * Gets the metadata associated with the checkpoint.
     */
    public String getMetadata() {
        return this.metadata;
    }

    /**
     * Gets the offset value, in nanoseconds, representing the time elapsed since the application launch marker.
     */
    public long getOffSet() {
        return this.offSet;
    }

    public String getSubEventName() {
        return this.subEventName;
    }

    /**
     * Sets the dateTime of this checkpoint
     */
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Sets the offset value of this checkpoint.
     */
    public void setOffSet(long offSet) {
        this.offSet = offSet;
    }

    public Checkpoint(final String eventName, final String subEventName, final JsonObject metadataJson) {
        this.eventName = eventName;
        this.subEventName = subEventName;
        this.metadataJson = metadataJson;
    }

}
