/*
 * Builds a lookup from each ReturnCode's code string to its constant and publishes it in a static
 * map. That map stays empty until getReturnCodeTable first runs.
 */
package com.dranovik.esb.utils;

import com.dranovik.esb.common.simple.constant.enums.ReturnCode;

import java.util.HashMap;
import java.util.Map;

public class ReturnCodeTable {

    public static Map<String,ReturnCode> Return_Code_Table  =  new HashMap<>(100);

    public static Map<String,ReturnCode> getReturnCodeTable(){
        Map<String,ReturnCode> table =  new HashMap<>(100);
        ReturnCode[] returnCodes= ReturnCode.values();

        for(ReturnCode returnCode:returnCodes){
            table.put(returnCode.getCode(),returnCode);
        }

        Return_Code_Table=table;

        return table;
    }
}
