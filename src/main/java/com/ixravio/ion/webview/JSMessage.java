/*
 * Holds one message passed between page JavaScript and native code: an id, a type, a metadata
 * object, a source and a success flag. Each field starts as an empty string, an empty JsonObject
 * or false, and the JsonObject constructor keeps that default for any key that is absent or JSON
 * null. Either constructor therefore leaves no getter returning null, though the setters can store
 * null.
 */
package com.ixravio.ion.webview;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public class JSMessage extends IonModel {

    private String messageId = "";
    private String messageType = "";
    private JsonObject metaData = new JsonObject();
    private String source = "";
    private boolean success = false;

    public JSMessage() {}

    /**
     * Present values are converted with Gson's getAs methods, which throw on a mismatched shape,
     * such as metaData given as a string; a numeric messageId 42 reads back as "42".
     */
    public JSMessage(JsonObject jsonObject) {
        JsonElement source = jsonObject.get("source");
        JsonElement messageType = jsonObject.get("messageType");
        JsonElement metaData = jsonObject.get("metaData");
        JsonElement messageId = jsonObject.get("messageId");
        JsonElement success = jsonObject.get("success");

        this.messageId = messageId instanceof JsonNull || messageId == null ? "" : messageId.getAsString();
        this.messageType = messageType instanceof JsonNull ||messageType == null ? "" : messageType.getAsString();
        this.metaData = metaData instanceof JsonNull || metaData == null ? new JsonObject() : metaData.getAsJsonObject();
        this.source = source instanceof JsonNull || source == null ? "" : source.getAsString();
        // A string value is parsed, so "true" gives true and "yes" gives false.
        this.success = success instanceof JsonNull || success == null ? false : success.getAsBoolean();
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getMessageType() {
        return this.messageType;
    }

    public JsonObject getMetaData() {
        return this.metaData;
    }

    public String getSource() {
        return this.source;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
