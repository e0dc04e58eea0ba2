/*
 * Converts the manifest's info block (a version number, a date string and change notes) between
 * JSON and SelfUpdateInfo.UpdateInfo. parse reads the fields through parseField and ignores
 * unknown ones. serialize writes them back, leaving out null strings.
 */
package com.renvorix.bolidproductcatalogue;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SelfUpdateInfo$UpdateInfo$$JsonObjectMapper extends JsonMapper<SelfUpdateInfo.UpdateInfo> {
  @Override
  public SelfUpdateInfo.UpdateInfo parse(JsonParser jsonParser) throws IOException {
    SelfUpdateInfo.UpdateInfo instance = new SelfUpdateInfo.UpdateInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SelfUpdateInfo.UpdateInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("changes".equals(fieldName)) {
      // JSON null sets changes to null rather than keeping the empty-string default.
      instance.changes = jsonParser.getValueAsString(null);
    } else if ("date".equals(fieldName)) {
      instance.date = jsonParser.getValueAsString(null);
    } else if ("version".equals(fieldName)) {
      instance.version = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(SelfUpdateInfo.UpdateInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.changes != null) {
      jsonGenerator.writeStringField("changes", object.changes);
    }
    if (object.date != null) {
      jsonGenerator.writeStringField("date", object.date);
    }
    // version is a primitive and is always written. If version is missing from the input, it
    // parses back as the default 0.
    jsonGenerator.writeNumberField("version", object.version);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
