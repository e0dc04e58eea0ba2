/*
 * Converts the root of the update manifest between JSON and UpdateData and hands each nested
 * object to the mapper for its type. parse reads all fields through parseField and only then calls
 * fillFilePaths. That method prunes file entries and copies each map key into clientPath, so it
 * must run after the files map is complete. serialize writes categories, files, info and sets, and
 * leaves out any of them that is null.
 */
package com.renvorix.bolidproductcatalogue;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SelfUpdateInfo$UpdateData$$JsonObjectMapper extends JsonMapper<SelfUpdateInfo.UpdateData> {
  /**
   * These mappers are looked up once when the class loads and are shared by every call. Each one
   * expects the parser to already be on the nested object's first token.
   */
  private static final JsonMapper<SelfUpdateInfo.UpdateFile> UPDATE_FILE_MAPPER = LoganSquare.mapperFor(SelfUpdateInfo.UpdateFile.class);
  private static final JsonMapper<SelfUpdateInfo.UpdateCategory> UPDATE_CATEGORY_MAPPER = LoganSquare.mapperFor(SelfUpdateInfo.UpdateCategory.class);
  private static final JsonMapper<SelfUpdateInfo.UpdateInfo> UPDATE_INFO_MAPPER = LoganSquare.mapperFor(SelfUpdateInfo.UpdateInfo.class);
  private static final JsonMapper<SelfUpdateInfo.UpdateCategorySet> UPDATE_CATEGORY_SET_MAPPER = LoganSquare.mapperFor(SelfUpdateInfo.UpdateCategorySet.class);

  public SelfUpdateInfo.UpdateData parse(JsonParser jsonParser) throws IOException {
    SelfUpdateInfo.UpdateData instance = new SelfUpdateInfo.UpdateData();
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
    // This runs after the loop so that every file entry exists before the paths are checked and
    // clientPath is set from the keys.
    instance.fillFilePaths();
    return instance;
  }

  public void parseField(SelfUpdateInfo.UpdateData instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("categories".equals(fieldName)) {
      // Anything other than an array, such as JSON null, sets the field to null and replaces the
      // empty default from the UpdateData constructor.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<SelfUpdateInfo.UpdateCategory> collection1 = new ArrayList<SelfUpdateInfo.UpdateCategory>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // The array loop's nextToken has already moved onto the element's START_OBJECT, so the
          // nested parse starts without advancing. A null element parses to null and stays in the
          // list.
          SelfUpdateInfo.UpdateCategory simpleType1 = UPDATE_CATEGORY_MAPPER.parse(jsonParser);
          collection1.add(simpleType1);
        }
        instance.categories = collection1.toArray(new SelfUpdateInfo.UpdateCategory[collection1.size()]);
      } else {
        instance.categories = null;
      }
    } else if ("files".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
        HashMap<String, SelfUpdateInfo.UpdateFile> map1 = new HashMap<String, SelfUpdateInfo.UpdateFile>();
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          // On a field-name token, getText returns the name, which becomes the map key. If a key
          // repeats, the last value wins.
          String key = jsonParser.getText();
          jsonParser.nextToken();
          if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            map1.put(key, null);
          } else {
            SelfUpdateInfo.UpdateFile simpleType2 = UPDATE_FILE_MAPPER.parse(jsonParser);
            map1.put(key, simpleType2);
          }
        }
        instance.files = map1;
      } else {
        instance.files = null;
      }
    } else if ("info".equals(fieldName)) {
      // If info is not an object, the nested mapper returns null, which replaces the default
      // UpdateInfo.
      instance.info = UPDATE_INFO_MAPPER.parse(jsonParser);
    } else if ("sets".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<SelfUpdateInfo.UpdateCategorySet> collection2 = new ArrayList<SelfUpdateInfo.UpdateCategorySet>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          SelfUpdateInfo.UpdateCategorySet simpleType3 = UPDATE_CATEGORY_SET_MAPPER.parse(jsonParser);
          collection2.add(simpleType3);
        }
        instance.sets = collection2.toArray(new SelfUpdateInfo.UpdateCategorySet[collection2.size()]);
      } else {
        instance.sets = null;
      }
    }
  }

  public void serialize(SelfUpdateInfo.UpdateData object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.categories != null) {
      jsonGenerator.writeFieldName("categories");
      jsonGenerator.writeStartArray();
      // Null elements are skipped. A parsed array that contained nulls therefore comes back
      // shorter when it is written out again.
      for (SelfUpdateInfo.UpdateCategory parasiteType : object.categories) {
        if (parasiteType != null) {
          UPDATE_CATEGORY_MAPPER.serialize(parasiteType, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    HashMap<String, SelfUpdateInfo.UpdateFile> map1 = object.files;
    if (map1 != null) {
      jsonGenerator.writeFieldName("files");
      jsonGenerator.writeStartObject();
      for (Map.Entry<String, SelfUpdateInfo.UpdateFile> entry : map1.entrySet()) {
        // A null map value is written as JSON null, and parse turns it back into a null entry. Map
        // entries keep their nulls on a round trip, unlike array elements.
        jsonGenerator.writeFieldName(entry.getKey().toString());
        if (entry.getValue() != null) {
            UPDATE_FILE_MAPPER.serialize(entry.getValue(), jsonGenerator, true);
        } else {
            jsonGenerator.writeNull();
        }
      }
      jsonGenerator.writeEndObject();
    }
    if (object.info != null) {
      jsonGenerator.writeFieldName("info");
      UPDATE_INFO_MAPPER.serialize(object.info, jsonGenerator, true);
    }
    if (object.sets != null) {
      jsonGenerator.writeFieldName("sets");
      jsonGenerator.writeStartArray();
      for (SelfUpdateInfo.UpdateCategorySet parasiteType1 : object.sets) {
        if (parasiteType1 != null) {
          UPDATE_CATEGORY_SET_MAPPER.serialize(parasiteType1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
