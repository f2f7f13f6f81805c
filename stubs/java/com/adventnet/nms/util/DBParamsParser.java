/*
 * Stand-in for the server framework's DBParamsParser, which can't be had: it reads
 * conf/database_params.conf, lines "name value" with "#" starting a comment.
 */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DBParamsParser {

    private Properties params = new Properties();

    public static DBParamsParser getInstance(File file) throws IOException
    {
        DBParamsParser parser = new DBParamsParser();
        try (FileInputStream in = new FileInputStream(file)) {
            parser.params.load(in);
        }
        return parser;
    }

    public String getURL()
    {
        return params.getProperty("url");
    }
}
