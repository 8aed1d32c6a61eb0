/*
 * Holds one request's inputs. The JSON constructor leaves the file, params and field name null,
 * and the multipart constructor leaves the JSON null. NetworkCall reads only the getters its call
 * needs, so the object must be built with the constructor that matches that call.
 */
package com.meldatix.volleyjolly;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * What one request sends: a JSON body to a URL, or a file with form fields (multipart) to a URL.
 */
public class DataInObject {

    private JSONObject jsonObject;
    private String url;
    private File file;
    private HashMap<String, String> params;
    private String fileFieldName;

    public DataInObject(JSONObject jsonObject, String url) {
        this.jsonObject = jsonObject;
        this.url = url;
    }

    public DataInObject(File file, String url, HashMap<String, String> params, String fileFieldName) {
        this.file = file;
        this.url = url;
        this.params = params;
        this.fileFieldName = fileFieldName;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public String getFileFieldName() {
        return fileFieldName;
    }
}
