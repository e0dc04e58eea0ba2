/*
 * Converts one update category between a JSON object and SelfUpdateInfo.UpdateCategory, using
 * Jackson's streaming parser and generator. parse walks the object's fields and passes each one to
 * parseField, which assigns by field name and ignores names it does not know. serialize writes the
 * same names back.
 */
package com.renvorix.bolidproductcatalogue;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SelfUpdateInfo$UpdateCategory$$JsonObjectMapper extends JsonMapper<SelfUpdateInfo.UpdateCategory> {
  @Override
  public SelfUpdateInfo.UpdateCategory parse(JsonParser jsonParser) throws IOException {
    SelfUpdateInfo.UpdateCategory instance = new SelfUpdateInfo.UpdateCategory();
    // A fresh parser has no current token yet. When an enclosing mapper calls this, the parser
    // already sits on the START_OBJECT, so it does not advance.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that is not an object, such as JSON null, yields null instead of a category.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // If an unknown field's value is an object or array, this skips all of it so the loop
      // resumes at the next field name. On a scalar it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SelfUpdateInfo.UpdateCategory instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("checked".equals(fieldName)) {
      // This goes through setChecked, so the result depends on field order. If required or hidden
      // was already read as true, checked is forced to true whatever the JSON says.
      instance.setChecked(jsonParser.getValueAsBoolean());
    } else if ("hidden".equals(fieldName)) {
      instance.hidden = jsonParser.getValueAsBoolean();
    } else if ("id".equals(fieldName)) {
      instance.id = jsonParser.getValueAsInt();
    } else if ("name".equals(fieldName)) {
      instance.name = jsonParser.getValueAsString(null);
    } else if ("required".equals(fieldName)) {
      instance.required = jsonParser.getValueAsBoolean();
    } else if ("set".equals(fieldName)) {
      instance.setSet(jsonParser.getValueAsInt());
    }
  }

  @Override
  public void serialize(SelfUpdateInfo.UpdateCategory object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // This writes isChecked(), which is also true for a required category, so a required category
    // always serializes as checked.
    jsonGenerator.writeBooleanField("checked", object.isChecked());
    jsonGenerator.writeBooleanField("hidden", object.hidden);
    jsonGenerator.writeNumberField("id", object.id);
    if (object.name != null) {
      jsonGenerator.writeStringField("name", object.name);
    }
    jsonGenerator.writeBooleanField("required", object.required);
    jsonGenerator.writeNumberField("set", object.getSet());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
