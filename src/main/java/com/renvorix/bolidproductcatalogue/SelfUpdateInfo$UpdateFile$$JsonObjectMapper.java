/*
 * Converts one update file record between JSON and SelfUpdateInfo.UpdateFile. The length of the
 * categories array is unknown until END_ARRAY, so the ids are first collected in a growable list
 * and then copied into an int array. serialize writes categories and the strings only when they
 * are non-null, and always writes size and version.
 */
package com.renvorix.bolidproductcatalogue;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class SelfUpdateInfo$UpdateFile$$JsonObjectMapper extends JsonMapper<SelfUpdateInfo.UpdateFile> {
  @Override
  public SelfUpdateInfo.UpdateFile parse(JsonParser jsonParser) throws IOException {
    SelfUpdateInfo.UpdateFile instance = new SelfUpdateInfo.UpdateFile();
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
  public void parseField(SelfUpdateInfo.UpdateFile instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("categories".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Integer> collection = new ArrayList<Integer>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each element is read with getValueAsInt, so a non-numeric element becomes 0 instead of
          // failing the parse.
          collection.add(jsonParser.getValueAsInt());
        }
        int[] array = new int[collection.size()];
        int i = 0;
        for (Integer element : collection) {
          array[i++] = element;
        }
        instance.categories = array;
      } else {
        // A value that is not an array, such as JSON null, replaces the empty default array with
        // null.
        instance.categories = null;
      }
    } else if ("clientpath".equals(fieldName)) {
      // The JSON key is the lowercase clientpath. When the record sits in an UpdateData files map,
      // UpdateData.fillFilePaths later overwrites this value with the map key.
      instance.clientPath = jsonParser.getValueAsString(null);
    } else if ("filename".equals(fieldName)) {
      instance.filename = jsonParser.getValueAsString(null);
    } else if ("md5".equals(fieldName)) {
      instance.md5 = jsonParser.getValueAsString(null);
    } else if ("size".equals(fieldName)) {
      instance.size = jsonParser.getValueAsInt();
    } else if ("version".equals(fieldName)) {
      instance.version = jsonParser.getValueAsInt();
    }
  }

  @Override
  public void serialize(SelfUpdateInfo.UpdateFile object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null array is left out entirely. Parsing that output gives back the empty default array,
    // not null.
    int[] array = object.categories;
    if (array != null) {
      jsonGenerator.writeFieldName("categories");
      jsonGenerator.writeStartArray();
      for (int parasiteType : array) {
        jsonGenerator.writeNumber(parasiteType);
      }
      jsonGenerator.writeEndArray();
    }
    if (object.clientPath != null) {
      jsonGenerator.writeStringField("clientpath", object.clientPath);
    }
    if (object.filename != null) {
      jsonGenerator.writeStringField("filename", object.filename);
    }
    if (object.md5 != null) {
      jsonGenerator.writeStringField("md5", object.md5);
    }
    jsonGenerator.writeNumberField("size", object.size);
    jsonGenerator.writeNumberField("version", object.version);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
