package edu.byu.lib.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JSR310Module;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.File;
import java.io.IOException;

/**
 * Centralize JSON configuration
 *
 */
public class JsonUtil {
   protected final static ObjectMapper mapper = new ObjectMapper();

   // Setup the json configuration
   static {
      // Null and empty values, such as empty collections and strings, are left out of the output.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
      mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
      // Unknown JSON fields are ignored rather than failing deserialization.
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      JaxbAnnotationModule module = new JaxbAnnotationModule();
      // Jackson annotations take precedence and JAXB annotations are only consulted as a fallback.
      module.setPriority(JaxbAnnotationModule.Priority.SECONDARY);
      mapper.registerModule(module);
      mapper.enable(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME);
      // Dates are written as ISO text rather than numeric timestamps; this needs the JSR-310
      // module registered below for java.time types.
      mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
      mapper.registerModule(new JSR310Module());
   }


   /**
    * Convert a value to JSON
    *
    * @param value the value to be converted
    * @return JSON
    * @throws IOException if the value cannot be converted
    */
   public static String toJson(Object value) throws IOException {
      return mapper.writeValueAsString(value);
   }


   /**
    * Exception message in a JSON structure
    *
    * @param message the message
    * @return JSON
    */
   public static String toJsonError(String message) {
      // The message is escaped for a JSON string, and null becomes the text "null".
      return "{\"error\":\""+new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(message)))+"\"}";
   }


   /**
    * Deserialize a JsonNode from JSON
    *
    * @param content the content to be converted
    * @return the de-serialized JsonNode
    * @throws IOException if the string cannot be de-serialized
    */
   public static JsonNode fromJson(String content) throws IOException {
      return mapper.readTree(content);
   }


   /**
    * Deserialize a JsonNode from JSON
    *
    * @param src the file containing JSON
    * @return the de-serialized JsonNode
    * @throws IOException if the string cannot be de-serialized
    */
   public static JsonNode fromJson(File src) throws IOException {
      return mapper.readTree(src);
   }


   /**
    * Convert JSON to an object
    *
    * @param content the content to be converted
    * @param valueType the type which JSON will be converted to
    * @return the de-serialized JSON
    * @throws IOException if the string cannot be de-serialized
    */
   public static <T> T fromJson(String content, Class<T> valueType) throws IOException {
      return mapper.readValue(content, valueType);
   }


   /**
    * Convert JSON to an object
    *
    * @param src the file containing JSON
    * @param valueType the type which JSON will be converted to
    * @return the de-serialized JSON
    * @throws IOException if the string cannot be de-serialized
    */
   public static <T> T fromJson(File src, Class<T> valueType) throws IOException {
      return mapper.readValue(src, valueType);
   }


   /**
    * Convert JSON to an object
    *
    * @param fromValue the object from which JSON will be converted
    * @param toValueType the type which JSON will be converted to
    * @return the de-serialized JSON
    */
   public static <T> T fromJson(Object fromValue, Class<T> toValueType) {
      return mapper.convertValue(fromValue, toValueType);
   }
}
