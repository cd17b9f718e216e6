/*
 * Converts POJOs to and from JSON through one shared Jackson ObjectMapper, reading from strings or
 * file readers and writing to strings or file writers. Writing goes through a JsonGenerator made
 * by a separate JsonFactory, so pretty printing is switched on per call without changing the
 * shared mapper's settings.
 */
package com.jaltatia.cas.drs.dao.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

public final class DRSPojoMapper {
   private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
   private static final JsonFactory JSON_FACTORY = new JsonFactory();
   

   private DRSPojoMapper() {
   }
   
   public static <T> T fromJson(String jsonAsString, Class<T> pojoClass) throws IOException {
       return OBJECT_MAPPER.readValue(jsonAsString, pojoClass);
   }
   
   /**
    * The TypeReference form keeps generic type arguments, such as the element type of a List, that
    * a plain Class cannot carry.
    */
   public static <T> T fromJson(String jsonAsString, TypeReference<T> typeRef) throws IOException {
       return OBJECT_MAPPER.readValue(jsonAsString, typeRef);
   }
   
   public static <T> T fromJson(FileReader fr, Class<T> pojoClass) throws IOException {
       return OBJECT_MAPPER.readValue(fr, pojoClass);
   }

   /**
    * Convert the given POJO into JSON using the ObjectMapper.
    * The output is indented when prettyPrint is set.
    * @param pojo
    * @param prettyPrint
    * @throws IOException
    */  
   public static String toJson(Object pojo, boolean prettyPrint) throws IOException {
       StringWriter sw = new StringWriter();       
       JsonGenerator jg = JSON_FACTORY.createJsonGenerator(sw);
       if (prettyPrint) {
           jg.useDefaultPrettyPrinter();
       }
        
        // The string is read back only after writeValue returns, once the generator has written
        // the whole value into sw.
        OBJECT_MAPPER.writeValue(jg, pojo);
        return sw.toString();
   }
   public static void toJson(Object pojo, FileWriter fw, boolean prettyPrint) throws IOException {
       JsonGenerator jg = JSON_FACTORY.createJsonGenerator(fw);
       if (prettyPrint) {
           jg.useDefaultPrettyPrinter();
       }
       // Neither the generator nor fw is closed here, so the caller keeps ownership of fw and must
       // close it.
       OBJECT_MAPPER.writeValue(jg, pojo);
   } 
}
