/*
 * Gson deserializer that reads a JSON value as a Boolean. It accepts "true" and "false" in any
 * letter case, and the exact strings "0" and "1". Every other value yields false.
 */
package org.zaldeno.evillage.social.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {

    public Boolean deserialize(JsonElement jsonElement, Type typeOF,
                               JsonDeserializationContext context) {

        String jsonString = jsonElement.getAsString();
        Boolean toRet = false;
        if(jsonString != null){
            if(jsonString.equalsIgnoreCase("true")){
                toRet = true;
            }
            else if (jsonString.equalsIgnoreCase("false")){
                toRet = false;
            }
        }
        // Only the exact strings "0" and "1" reach getAsInt, so a value such as "2" skips this
        // block and stays false.
        if(jsonString.equalsIgnoreCase("0") || jsonString.equalsIgnoreCase("1")){
            int jsonInt = jsonElement.getAsInt();
            if(jsonInt == 0){
                toRet = false;
            }
            else if(jsonInt == 1){
                toRet = true;
            }

        }
        return toRet;

    }

}
