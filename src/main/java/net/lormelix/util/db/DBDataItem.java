/*
 * Holds one table row as an integer id plus a column-name-to-value map. The map is created on the
 * first set call, so until then get returns null for every column.
 */
package net.lormelix.util.db;

import java.util.HashMap;

/**
 * SQLite DB data item
 */

public class DBDataItem{
    private static final String TAG = "DBDataItem";
    private int dataId;
    private HashMap<String, Object> data;

    public int getId(){
        return dataId;
    }

    public void setId(int id){
        dataId = id;
    }

    public Object get(String colName){
        return (data==null ? null : data.get(colName));
    }

    public void set(String colName, Object value){
        if(data==null)
            data = new HashMap<>();
        data.put(colName, value);
    }

    public HashMap<String, Object> getData(){
        // Returns null, not an empty map, when set was never called.
        return data;
    }

    @Override
    public String toString(){
        return "ID: "+dataId+", data: "+data;
    }
}
